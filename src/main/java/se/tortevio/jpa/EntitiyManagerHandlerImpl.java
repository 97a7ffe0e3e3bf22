package se.tortevio.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.settings.DatabaseParameters;

/**
 * Thread local entity manager handling for DAO objects and related.
 */
public class EntitiyManagerHandlerImpl implements EntityManagerHandler
{
	private static final Logger log = LogManager.getLogger(EntitiyManagerHandlerImpl.class);

	/**
	 * Both thread locals are static, so every handler instance, including the one forceCleanup
	 * creates, sees the same per-thread entity manager and stack trace.
	 */
	private static ThreadLocal<EntityManager> tlem = new ThreadLocal<>();
	private static ThreadLocal<StackTraceElement[]> stacktrace = new ThreadLocal<>();

	/**
	 * @return TRUE if entity manager is available.
	 */
	@Override
	public boolean hasEntityManager()
	{
		return tlem.get() != null;
	}

	/**
	 * Get entity manager of current thread. Creates entity manager if non-existing in current thread. The
	 * thread local setting is not cleared until cleanup has been called for this.
	 * 
	 * @return The entity manager of current thread.
	 */
	@Override
	public EntityManager getEntityManager()
	{
		EntityManager em = tlem.get();

		if (em == null)
		{
			em = PricerEntityManagerFactory.getSingleton().createEntityManager();
			tlem.set(em);

			// A very expensive check, only performed when connection tracking is enabled

			DatabaseParameters databaseParameters = DBConfigController.getSingleton().getDatabaseConfiguration()
					.getDatabaseParameters();

			// A missing connection tracking setting counts as disabled. The stack is captured only
			// when the manager is created, so forceCleanup can log where a leaked manager was
			// opened.
			if (databaseParameters.getConnectionTracking() == null ? false : databaseParameters.getConnectionTracking()
					.booleanValue())
			{
				stacktrace.set(Thread.currentThread().getStackTrace());
			}
		}

		return em;
	}

	/**
	 * Close entity manager of current thread. The entity manager is not closed until transaction of
	 * entity manager has been completed. The thread specific entity manager setting will be cleared even
	 * if closing the entity manager failed.
	 */
	protected void releaseEntityManager()
	{
		if (tlem.get() != null)
		{
			// While a transaction is active the manager is neither closed nor cleared.
			// endTransaction releases it once the outermost level has ended.
			if (getEntityManager().getTransaction().isActive() == true)
			{
				// Entity manager is cleared at proper transaction end call. Possibly this is a nested
				// transaction therefore the entity manager must remain available for final
				// transaction.

				log.debug("D52148 : Trying to close entitymanager with active transaction.");
			}
			else
			{
				// Normal handling.

				try
				{
					getEntityManager().close();
				}
				catch (IllegalStateException e)
				{
					log.warn("W52149 : The entity manager has already been closed", e);
				}
				// Cleared even when close failed, so the next getEntityManager call on this thread
				// creates a fresh manager.
				tlem.set(null);
			}
		}
	}

	/**
	 * Static cleanup method. Handles cleanup of a thread specific entity manager. This method is often
	 * used by framework classes in case the programmer have not performed the cleanup.
	 * 
	 * @return TRUE is a cleanup was needed.
	 */
	public static boolean forceCleanup()
	{
		boolean cleaned = false;

		if (tlem.get() != null)
		{
			cleaned = true;
			log.error("E52150 : The entity manager was not closed properly.");

			if (stacktrace.get() != null)
			{
				for (StackTraceElement frame : stacktrace.get())
				{
					log.error("L45003 : stack frame: " + frame.toString());
				}
			}

			EntitiyManagerHandlerImpl handler = new EntitiyManagerHandlerImpl();

			// tlem is known to be set here, so this returns the leaked manager and does not create
			// a new one.
			EntityTransaction transaction = handler.getEntityManager().getTransaction();

			if (transaction.isActive() == true)
			{
				log.error("E52151 : A transaction was left open.");
				transaction.rollback();
			}

			// In case the transaction reference count was not correctly decreased; forcing a release means
			// all nested transactions must also be released

			TransactionBaseImpl.resetTransactionReferenceCounter();

			// Runs after the rollback, so the transaction is inactive and the manager is actually
			// closed and cleared rather than kept.
			handler.releaseEntityManager();
		}

		// Cleared in every case, so an old trace is never logged for a later manager on this
		// thread.
		stacktrace.set(null);
		return cleaned;
	}

}
