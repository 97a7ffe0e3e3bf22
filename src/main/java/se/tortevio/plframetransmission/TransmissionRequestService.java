package se.tortevio.plframetransmission;

/**
 * This is the public interface to accessing the Transmission system <BR>
 * <BR>
 * 
 * 
 **/
public interface TransmissionRequestService 
{

	/**
	 * Kickstart all pending roam activities
	 */
	public void executeFullRoaming();

}
