package se.tortevio.jpa;

import javax.persistence.EntityManager;

/**
 * EntityManagerHandler class interface.
 */
public interface EntityManagerHandler
{
	/**
	 * @return TRUE if an entity manager is available.
	 */
	public boolean hasEntityManager();

	/**
	 * Returns or creates an entitymanager for current thread.
	 * 
	 * @return The entitymanager of current thread.
	 */
	public EntityManager getEntityManager();
}
