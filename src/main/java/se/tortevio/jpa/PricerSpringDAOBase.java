package se.tortevio.jpa;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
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
public abstract class PricerSpringDAOBase<T>
{
	private static final Logger log = LogManager.getLogger(PricerSpringDAOBase.class);

	Class<T> clazz;

	/**
	 * Unlike PricerDAOBase, the manager is injected by the container through setEntityManager, not
	 * taken from the thread local handler. TransactionBaseImpl's counting and forceCleanup never
	 * touch it. It stays null until injection, and every method dereferences it.
	 */
	private EntityManager entityManager;

	public PricerSpringDAOBase(final Class<T> clazz)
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
			// The object must be managed by the injected manager. Detached objects and
			// non-entities raise IllegalArgumentException, which is rethrown as PricerDBException.
			getEntityManager().remove(t);
		}
		catch (IllegalArgumentException e)
		{
			log.error("L52600 : The object is not an entity or is detached. Type: " + clazz.toString() + " Object: "
					+ t.toString());
			log.debug("L52601 : Stack trace: ", e);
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
			// A duplicate key may instead surface at flush or commit time, as
			// EntityExistsException or another PersistenceException. Then this method has already
			// returned true and throwOnDuplicate is not consulted.
			getEntityManager().persist(t);
			return true; // Object not previously saved in database
		}
		catch (EntityExistsException e)
		{
			// In case ID (PK) in database already exist.
			if (throwOnDuplicate == true)
			{
				log.error("L52602 : The object already exist. Duplicate Primary Type: " + clazz.toString()
						+ " Object: " + t.toString());
				log.debug("L52603 : Stack trace: ", e);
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
	 * Handles merges of an entity. All changes made to an entity are set to the database entry.
	 * 
	 * @param t The entity that will be merged.
	 * @return The entity as saved in database.
	 */
	public T merge(final T t)
	{
		// Keep using the returned managed instance. The argument itself does not become managed.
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
	 * Find single object using its id.
	 * 
	 * @param id The id of the object to find.
	 * @return The found object.
	 */
	public T find(final Object id)
	{
		// null when no row has this id. There is no required flag here, so callers must check for
		// null themselves.
		final T dbObject = getEntityManager().find(clazz, id);
		return dbObject;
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
	 * Get a single result from supplied named query.
	 * 
	 * @param query Name of the query.
	 * @param required If TRUE then failure to find an object will cause an exception, otherwise null
	 *        will be returned. FALSE shall only be used in cases when unique id has not yet been created.
	 * @return The found object or null if not found.
	 * @throws PricerNoResultException in case there was no results and required was set to TRUE.
	 * @throws PricerMultipleResultException in case of multiple results.
	 */
	protected T getSingleResult(final String query, final boolean required) throws PricerNoResultException,
			PricerMultipleResultException
	{
		// required decides whether an empty result becomes null or PricerNoResultException. More
		// than one row always throws.
		return getSingleResult(getEntityManager().createNamedQuery(query), required);
	}

	/**
	 * Get a single result from supplied named query, with one parameter.
	 * 
	 * @param query Name of the query.
	 * @param required If TRUE then failure to find an object will cause an exception, otherwise null
	 *        will be returned.
	 * @param param_name Name of the parameter.
	 * @param param_value Value for the parameter.
	 * @return The found object or null if not found.
	 * @throws PricerNoResultException in case there was no results and required was set to TRUE.
	 * @throws PricerMultipleResultException in case of multiple results.
	 */
	protected T getSingleResult(final String query, final boolean required, final String param_name,
			final Object param_value) throws PricerNoResultException, PricerMultipleResultException
	{
		// Binding is by name, so param_name must be a parameter declared in the named query.
		return getSingleResult(getEntityManager().createNamedQuery(query).setParameter(param_name, param_value),
				required);
	}

	/**
	 * Get a single result from supplied named query, with multiple parameters.
	 * 
	 * @param query Name of the query.
	 * @param required If TRUE then failure to find an object will cause an exception, otherwise null
	 *        will be returned. FALSE shall only be used in cases when unique id has not yet been created.
	 * @param param_names Name of the parameters.
	 * @param param_values Values for the parameters.
	 * @return The found object or null if not found.
	 * @throws PricerNoResultException in case there was no results and required was set to TRUE.
	 * @throws PricerMultipleResultException in case of multiple results.
	 */
	protected T getSingleResult(final String query, final boolean required, final String[] param_names,
			final Object[] param_values) throws PricerNoResultException, PricerMultipleResultException
	{
		// Names and values are paired by index, for example {"id","type"} with {7,"X"} binds id=7
		// and type="X". Differing lengths are rejected before a query is created.
		if (param_names.length != param_values.length)
		{
			log.error("L52606 : Internal error: Illegal call, array size missmatch.");
			throw new IllegalArgumentException("Internal error: Illegal call, array size missmatch.");
		}

		Query q = getEntityManager().createNamedQuery(query);

		for (int i = 0; i < param_names.length; i++)
		{
			q.setParameter(param_names[i], param_values[i]);
		}

		return getSingleResult(q, required);
	}

	private T getSingleResult(final Query q, final boolean required) throws PricerNoResultException,
			PricerMultipleResultException
	{
		try
		{
			return (T) q.getSingleResult();
		}
		catch (NoResultException e)
		{
			// Absence is only an error when required is TRUE. Lookups made before a unique id
			// exists pass FALSE and get null.
			if (required == true)
			{
				log.error("L52607 : Required result not found. Type: " + clazz.toString() + " Query: " + q.toString());
				log.debug("L52608 : Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
				throw new PricerNoResultException(getEntityManager(), "Required result not found.", e);
			}
			else
			{
				return null;
			}
		}
		catch (NonUniqueResultException e)
		{
			// Multiple rows are an error whatever required says.
			log.error("L52609 : Multiple results from database. Type: " + clazz.toString() + " Query: " + q.toString());
			log.debug("L52610 : Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerMultipleResultException(getEntityManager(), "Multiple results from database.", e);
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
		// Unbounded load of every row, with the query built from the fully qualified class name.
		// An empty table gives an empty list.
		return (List<T>) getEntityManager().createQuery("Select x from " + clazz.getName() + " x").getResultList();
	}

	/**
	 * Sets the {@code EntityManager} for this DAO. Injected as persistence context.
	 * 
	 * @param entityManager The {@code EntityManager} to use.
	 */
	@PersistenceContext
	public void setEntityManager(final EntityManager entityManager)
	{
		// Set by container injection. All later calls on this DAO use whatever manager was set
		// last.
		this.entityManager = entityManager;
	}

	/**
	 * @return The {@code EntityManager}.
	 */
	protected EntityManager getEntityManager()
	{
		return entityManager;
	}
}
