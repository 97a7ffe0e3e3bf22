/*
 * Contract for types that expose their key as a primitive int.
 */
package se.tortevio.jpa.entity;

public interface HasIntegerPK {
	int getId();
}
