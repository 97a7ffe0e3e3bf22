/*
 * Manages localized message resources stored per locale: it reads them by locale, lists the
 * locales in use, upserts single entries through native SQL and removes all entries of a locale.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.ResourceEntry;

@Repository
public interface ResourceEntryRepository extends CrudRepository<ResourceEntry, Long> {
	List<ResourceEntry> findAllByLocale(@Param("locale") String locale);

	/**
	 * Leaves out entries in locale 'C' and removes duplicates, so each other locale appears once.
	 */
	@Query("SELECT DISTINCT r.locale FROM ResourceEntry r WHERE r.locale != 'C'")
	List<String> getAvailableLocales();

	/**
	 * A MySQL upsert on message_resources: an existing key and language pair gets VALUE
	 * overwritten, and a new pair is inserted.
	 */
	@Query(nativeQuery = true, value = "INSERT INTO message_resources (KEY_NAME,LANG,VALUE) VALUES (:key,:lang,:value) ON DUPLICATE KEY UPDATE VALUE=:value")
	@Modifying
	void updateResource(@Param("key") String key, @Param("lang") String lang, @Param("value") String value);

	/**
	 * A derived delete that loads every entry of the locale and removes them one by one.
	 */
	@Modifying
	void deleteAllByLocale(@Param("locale") String lang);
}
