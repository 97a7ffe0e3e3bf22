/*
 * Read access to an access code, either as a boxed Integer or as a primitive short.
 */
package se.tortevio.plframetransmission.eslinfo;

public interface AccessCodeAccess {

	Integer getAccessCode();

	short getAccessCodeShort();
}
