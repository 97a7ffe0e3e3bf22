/*
 * Manages text adapter configurations, found and deleted by alias or id, together with their child
 * property rows.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.TextAdapterConfiguration;

@Repository
public interface TextAdapterRepository extends JpaRepository<TextAdapterConfiguration, Long> {
	@Override
	List<TextAdapterConfiguration> findAll();
	
	@Modifying
	void deleteByAlias(String alias);
	
	/**
	 * A primitive long overload that sits beside the inherited deleteById, and it is treated as a
	 * derived delete.
	 */
	@Modifying
	void deleteById(long id);
	
	/**
	 * A bulk JPQL delete of every property row linked to the configuration id. It applies no
	 * cascades and skips the persistence context.
	 */
	@Modifying
	@Query("delete from TextAdapterConfigurationProperty where configuration.id = :id")
	public void removeFieldProperties(@Param("id") long id);
	
	/**
	 * Returns every configuration with the alias, or an empty list when there is none.
	 */
	public List<TextAdapterConfiguration> findByAlias(@Param("alias") String alias);
	
}
