/*
 * Checked exception for database failures. Building it passes the entity manager up, so a
 * transaction active on that manager is marked rollback-only.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerDBException extends PricerTransactionStopperException {

	private static final long serialVersionUID = 1L;

	public PricerDBException(EntityManager manager, String message) {
		super(manager, message);
	}
	
	public PricerDBException(EntityManager manager, String message, Throwable cause) {
		super(manager, message, cause);
	}
}
