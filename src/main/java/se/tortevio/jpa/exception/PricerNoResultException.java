/*
 * Database exception with message-only and wrapping constructors. Constructing either sets an
 * active transaction on the manager to rollback-only, and a null manager is ignored.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerNoResultException extends PricerDBException {

	private static final long serialVersionUID = 1L;

	public PricerNoResultException(EntityManager manager, String message) {
		super(manager, message);
	}
	
	public PricerNoResultException(EntityManager manager, String message, Throwable cause) {
		super(manager, message, cause);
	}
}
