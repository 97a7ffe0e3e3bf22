/*
 * Pages and sorts UI configuration entries, looks them up by key and category, and deletes them by
 * key.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.UiConfiguration;

@Repository
public interface UiConfigurationRepository extends PagingAndSortingRepository<UiConfiguration, Integer> {
	/**
	 * Narrows findAll to a List so callers need not convert an Iterable.
	 */
	@Override
	List<UiConfiguration> findAll();

	/**
	 * A derived delete that removes every entry with the key, whatever its category.
	 */
	@Modifying
	void deleteByKey(String key);

	List<UiConfiguration> findByKeyAndCategory(String key, String category);
	

}
