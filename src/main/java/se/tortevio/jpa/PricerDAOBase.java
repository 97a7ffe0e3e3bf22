package se.tortevio.jpa;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * JPA Entity manager base, for entities.
 * 
 */
public class PricerDAOBase<T> extends EntitiyManagerHandlerImpl
{
	/**
	 * Base for DAOs that share the calling thread's entity manager from EntitiyManagerHandlerImpl.
	 * No method here begins or commits a transaction or releases the manager. That is left to
	 * TransactionBaseImpl or forceCleanup.
	 */
	private static final Logger log = LogManager.getLogger(PricerDAOBase.class);

	Class<T> clazz;

	public PricerDAOBase(final Class<T> clazz)
	{
		this.clazz = clazz;
	}

	/**
	 * Remove specified object from database.
	 * 
	 * @param t An object of type T that will be deleted.
	 * @throws PricerDBException in case removal failed.
	 */
	public void remove(final T t) throws PricerDBException
	{
		try
		{
			// The object must be managed by this thread's manager. A detached object or a
			// non-entity raises IllegalArgumentException, which is rethrown as PricerDBException.
			getEntityManager().remove(t);
		}
		catch (IllegalArgumentException e)
		{
			log.error("E37084 : The object is not an entity or is detached. Type: " + clazz.toString() + " Object: "
					+ t.toString());
			log.debug("D36543 : Stack trace: ", e);
			throw new PricerDBException(this.getEntityManager(), "The object is not an entity or is detached.", e);
		}
	}

	/**
	 * Persist an entity or do not handle the failure.
	 * 
	 * @param t The entity that shall be stored.
	 * @param throwOnDuplicate If TRUE then a failure in case of duplicate primary key will cause an
	 *        exception. If FALSE the exception will be ignored and FALSE returned.
	 * @return TRUE if store was performed.
	 * @throws PricerEntityExistsException in case object already exist.
	 */
	public boolean persist(final T t, final boolean throwOnDuplicate) throws PricerEntityExistsException
	{
		try
		{
			// Under JPA a duplicate key may also surface only at flush or commit, as
			// EntityExistsException or another PersistenceException. In that case false is never
			// returned and throwOnDuplicate has no effect.
			getEntityManager().persist(t);
			return true; // Object not previously saved in database
		}
		catch (EntityExistsException e)
		{
			// In case ID (PK) in database already exist.
			if (throwOnDuplicate == true)
			{
				log.error("E36544 : The object already exist. Duplicate Primary Type: " + clazz.toString()
						+ " Object: " + t.toString());
				log.debug("D36545 : Stack trace: ", e);
				throw new PricerEntityExistsException(this.getEntityManager(),
						"The object already exist. Duplicate Primary Key. ", e);
			}
			else
			{
				return false; // Object previously saved in database
			}
		}
	}

	/**
	 * Get all elements from database for specified entity. This function should only be used for
	 * caches as in all other cases queries (JPA Named Queries) are preferred.
	 * 
	 * @return All elements from database for this object type.
	 */
	public List<T> getAll()
	{
		// Unbounded load of every row, built from the fully qualified class name. An empty table
		// gives an empty list, not null.
		return (List<T>) getEntityManager().createQuery("Select x from " + clazz.getName() + " x").getResultList();
	}

	/**
	 * Handles merges of an entity. All changes made to an entity are set to the database entry.
	 * 
	 * @param t The entity that will be merged.
	 * @return The entity as saved in database.
	 */
	public T merge(final T t)
	{
		// The returned instance is the managed one. Later changes must be made on it, because
		// changes to the argument are not tracked.
		return getEntityManager().merge(t);
	}

	/**
	 * Check if specified id for an object exist in database.
	 * 
	 * @param id ID of the object.
	 * @return TRUE if object has been found otherwise FALSE.
	 */
	public boolean exists(final int id)
	{
		return getEntityManager().find(clazz, id) != null;
	}

	/**
	 * Finds persisted object or required data does not exist.
	 * 
	 * @param id Property to be used for finding object.
	 * @param required If TRUE then failure to find an object will cause an exception, otherwise null
	 *        will be returned. FALSE shall only be used in cases when unique id has not yet been created.
	 * @return The found object or null if not found.
	 * @throws PricerNoResultException in case there was no results and required was set to TRUE.
	 */
	public T find(final Object id, final boolean required) throws PricerNoResultException
	{
		// find yields null for an unknown id. With required FALSE that null is handed to the
		// caller.
		final Object dbObject = getEntityManager().find(clazz, id);

		if (dbObject == null && required == true)
		{
			log.error("E36546 : Required object does not exist in database. ID: " + id + " Type: " + clazz.toString());
			log.debug("D36547 : Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerNoResultException(getEntityManager(),
					"Required object does not exist in database. ID: " + id + " Type: " + clazz.toString());
		}

		return (T) dbObject;
	}

	/**
	 * @return A List of results from Jpa named query.
	 */
	protected List<T> getAll(final String query)
	{
		return getEntityManager().createNamedQuery(query).getResultList();
	}

	/**
	 * @return A List of results from Jpa named query.
	 */
	protected List<T> getAll(final String query, final String param_name, final Object param_value)
	{
		return getEntityManager().createNamedQuery(query).setParameter(param_name, param_value).getResultList();
	}

	/**
	 * Get a single result from supplied named query, with one parameter.
	 * 
	 * @param query Name of the query.
	 * @param param_name Name of the parameter.
	 * @param param_value Value for the parameter.
	 * @return The found object or null if not found.
	 * @throws PricerMultipleResultException in case of multiple results.
	 */
	protected T getSingleResult(final String query, String param_name, Object param_value)
			throws PricerMultipleResultException
	{
		// Binding is by name, so param_name must be declared in the named query.
		return getSingleResult(getEntityManager().createNamedQuery(query).setParameter(param_name, param_value));
	}

	/**
	 * Get a single result from supplied named query, with multiple parameters.
	 * 
	 * @param query Name of the query.
	 * @param param_names Name of the parameters.
	 * @param param_values Values for the parameters.
	 * @return The found object or null if not found.
	 * @throws PricerMultipleResultException in case of multiple results.
	 */
	protected T getSingleResult(final String query, String[] param_names, Object[] param_values)
			throws PricerMultipleResultException
	{
		// Names and values are paired by index. For example, {"a","b"} with {1,2} binds a=1 and
		// b=2. Differing lengths are rejected before any query is created.
		if (param_names.length != param_values.length)
		{
			log.error("E36548 : Internal error: Illegal call, array size missmatch.");
			throw new IllegalArgumentException("Internal error: Illegal call, array size missmatch.");
		}

		Query q = getEntityManager().createNamedQuery(query);

		for (int i = 0; i < param_names.length; i++)
		{
			q.setParameter(param_names[i], param_values[i]);
		}

		return getSingleResult(q);
	}

	/**
	 * Shared end of both public variants. No row gives null rather than an exception, and more
	 * than one row always throws. Unlike PricerSpringDAOBase there is no required flag.
	 */
	private T getSingleResult(final Query q) throws PricerMultipleResultException
	{
		try
		{
			return (T) q.getSingleResult();
		}
		catch (NoResultException e)
		{
			// If no object exist in database then null shall be returned
			return null;
		}
		catch (NonUniqueResultException e)
		{
			log.error("E36551 : Multiple results from database. Type: " + clazz.toString() + " Query: "
					+ q.toString());
			log.debug("D36552 : Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerMultipleResultException(getEntityManager(), "Multiple results from database.", e);
		}
	}

}
