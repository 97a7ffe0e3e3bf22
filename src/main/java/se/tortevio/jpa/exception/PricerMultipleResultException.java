/*
 * Database exception with a message-only and a cause-wrapping constructor. Either one marks an
 * active transaction on the given manager rollback-only, and a null manager skips that.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerMultipleResultException extends PricerDBException {

	private static final long serialVersionUID = 1L;

	public PricerMultipleResultException(EntityManager manager, String message) {
		super(manager, message);
	}
	
	public PricerMultipleResultException(EntityManager manager, String message, Throwable cause) {
		super(manager, message, cause);
	}
}
