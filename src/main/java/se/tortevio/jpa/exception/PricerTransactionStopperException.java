package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

/**
 * Transaction stopper exception, use like this:
 * 		throw new PricerTransactionStopperException(<entitymanager>, <exception message>)
 * 
 * You could also wrap an existing exception to the PricerTransactionStopperException
 */
public class PricerTransactionStopperException extends Exception {

	private static final long serialVersionUID = 1L;

	public PricerTransactionStopperException(EntityManager manager, String message) {
		super(message);		
		setRollbackOnly(manager);
	}	
	
	public PricerTransactionStopperException(EntityManager manager, String message, Throwable cause) {
		super(message, cause);
		setRollbackOnly(manager);
	}	
	
	/**
	 * This runs in the constructor, so merely creating the exception dooms the transaction. A null
	 * manager or an inactive transaction is skipped.
	 */
	private void setRollbackOnly(EntityManager manager) {
		if(manager!=null && manager.getTransaction().isActive())
			manager.getTransaction().setRollbackOnly();
	}
}
