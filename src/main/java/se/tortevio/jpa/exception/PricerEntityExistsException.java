/*
 * Database exception whose only constructor wraps a cause. Like its parent, building it marks the
 * manager's active transaction rollback-only.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerEntityExistsException extends PricerDBException {

	private static final long serialVersionUID = 1L;

	public PricerEntityExistsException(EntityManager manager, String message, Throwable cause) {
		super(manager, message, cause);
	}
}
