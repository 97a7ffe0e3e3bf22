package se.tortevio.jpa;

/**
 * TransactionBase class interface, used by service classes.
 */
public interface TransactionBase extends EntityManagerHandler
{
	/**
	 * Start a transaction. Transactions are only started if an ongoing transaction do not already exist.
	 * In case there already is a transaction, the transaction will be handled as a nested transaction.
	 * Nested transactions must all complete for the final transaction to end.
	 */
	public void requireTransaction();
}
