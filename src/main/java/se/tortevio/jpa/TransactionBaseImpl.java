package se.tortevio.jpa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.ejb.AbstractEntityManagerImpl;
import org.hibernate.internal.SessionImpl;

/**
 * TransactionBase class implementation.
 */
public class TransactionBaseImpl extends EntitiyManagerHandlerImpl implements TransactionBase
{
	private static final Logger log = LogManager.getLogger(TransactionBaseImpl.class);

	/**
	 * Per-thread nesting depth of requireTransaction calls. null means nothing has been counted
	 * yet on this thread and is treated like 0.
	 */
	private static ThreadLocal<Integer> transactionReferenceCounter = new ThreadLocal<>();

	@Override
	public void requireTransaction()
	{
		// Only new transactions if no active transaction, keeps track of nested transactions
		if (getEntityManager().getTransaction().isActive() == false)
		{
			log.trace("T52152 : Transaction started.");
			getEntityManager().getTransaction().begin();
		}
		else
		{
			// Nested transaction. The issuing code do not have to handle this or care. It will be handled
			// when transaction ends.

			log.debug("D52153 : Nested transaction.");
		}

		// Counted for outer and nested calls alike, so each requireTransaction needs exactly one
		// endTransaction. For example, two calls give 2, and only the second endTransaction
		// commits.
		increaseTransactionReferenceCount();
	}

	/**
	 * Rollback transaction of entity manager.
	 */
	protected void rollbackTransaction()
	{
		log.trace("T52154 : Transaction rolled back.");

		if (hasEntityManager() == false)
		{
			// Transaction ended by previous rollback. Possibly multiple attempts to close an entity
			// manager was made
			log.debug("D52155 : No entity manager to rollback transaction on. Is it already closed?");
			return;
		}

		// Rolls back the whole transaction, enclosing levels included, so the count is reset to 0.
		// The manager stays open until the next endTransaction or forceCleanup releases it.
		getEntityManager().getTransaction().rollback();

		resetTransactionReferenceCounter();
	}

	/**
	 * End a transaction. Commits transaction in case it is the final. Otherwise just decrease
	 * referencecount.
	 */
	public void endTransaction()
	{
		if (hasEntityManager() == false)
		{
			// Transaction ended by previous rollback. Could also be a coding error where a transaction
			// end call has been issued multiple times.
			log.debug("D52156 : No entity manager to close transaction on. Is it already closed?");
			return;
		}

		EntityManager em = getEntityManager();
		EntityTransaction currentTransaction = em.getTransaction();
		// Jdbc connection and transaction handling
		Integer counter = transactionReferenceCounter.get();

		if (currentTransaction.isActive() == true)
		{
			// The count only moves while a transaction is active. A count already at 0 or null
			// still commits below.
			if (counter != null && counter > 0)
			{
				counter--;
				transactionReferenceCounter.set(counter);
			}

			if (counter == null || counter == 0)
			{
				// Committing is OK since it will only be completed for last transaction if nested transactions
				log.trace("T52157 : Transaction ended.");

				/* TRUE if autocommit is enabled for the connection */
				boolean isAutoCommit = false;

				// Autocommit is only read through a Hibernate session. For other managers, a
				// closed connection or an SQLException, it is assumed off.
				if (em instanceof AbstractEntityManagerImpl)
				{
					try
					{
						SessionImpl session = (SessionImpl) getEntityManager().unwrap(Session.class);

						Connection connection = session.connection();
						if (connection.isClosed() == false)
						{
							isAutoCommit = connection.getAutoCommit();
						}
					}
					catch (SQLException e)
					{
						// Failing this check is OK and will not affect the execution
					}
				}

				if (isAutoCommit == false)
				{
					// Rolled back instead of committed, because under JPA committing a
					// rollback-only transaction fails.
					if (currentTransaction.getRollbackOnly() == true)
					{
						currentTransaction.rollback();
					}
					else
					{
						currentTransaction.commit();
					}
				}
				else
				{
					// With autocommit enabled the entity manager is flushed instead of committing

					log.debug("L52186 : Autocommit was enabled while trying to handle a transaction. Using entity manager flush instead.");
					getEntityManager().flush();
				}
			}

			log.trace("T52158 : Transaction reference count for thread '" + Thread.currentThread().getName()
					+ "' decreased to " + counter);
		}

		// Also reached with an inactive transaction and a zero count, for example after
		// rollbackTransaction, so the manager is released even though nothing was committed.
		if (counter == null || counter == 0)
		{
			releaseEntityManager();
		}
	}

	private void increaseTransactionReferenceCount()
	{
		Integer counter = transactionReferenceCounter.get();

		if (counter == null)
		{
			counter = 0;
			transactionReferenceCounter.set(counter);
		}

		counter++;
		transactionReferenceCounter.set(counter);

		log.trace("T52159 : Transaction reference count for thread '" + Thread.currentThread().getName()
				+ "' increased to " + counter);
	}

	/**
	 * Package-private so forceCleanup can zero the count after discarding a leaked transaction.
	 */
	static void resetTransactionReferenceCounter()
	{
		Integer counter = 0;
		transactionReferenceCounter.set(counter);
	}
}
