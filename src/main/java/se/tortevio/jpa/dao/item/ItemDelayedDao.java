package se.tortevio.jpa.dao.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.ItemUpdateRequest;

@Repository("ItemDelayedDao")
public class ItemDelayedDao {

	private static final Logger log = LogManager.getLogger(ItemDelayedDao.class);
	
	private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

    /**
     * Add or update an entry for later processing. If the same entry already exists, then all its
     * values except the valid from date are updated.
     * If some value should be "nulled", then set value to null.
     * 
     * @param item
     * @param validFrom
     */
	public void addOrUpdateEntry(ItemUpdateRequest item, Date validFrom) {
		// A single list keeps the column order, the VALUES bindings and the UPDATE bindings
		// aligned.
		List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = 
				new ArrayList<>(item.getPropertyMap().entrySet());

		Query q = entityManager.createNativeQuery(createQueryString(entries));
		
		// The first pass binds every VALUES placeholder and the second binds the UPDATE
		// placeholders. For example, ITEMID, VALID_FROM, SUPPLIER bind 1 to 3, then ITEMID=4 and
		// SUPPLIER=5.
		int index = 1;
		for (Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry: entries) {
			// VALID_FROM is matched by name and gets the validFrom argument. If the map lacks that
			// property, validFrom is never bound.
			if (SystemDefinedItemProperty.VALID_FROM.getName().equals(entry.getKey().getName())) {
				q.setParameter(index++, validFrom);
			} else {
				// Values are bound untrimmed. A null value clears the column.
				q.setParameter(index++, entry.getValue().getValue());
			}
		}

		// This must skip exactly the entries that createQueryString filters out, or the
		// placeholders and bindings fall out of step.
		for (Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry: entries) {
			if (!SystemDefinedItemProperty.VALID_FROM.getName().equals(entry.getKey().getName())) {
				q.setParameter(index++, entry.getValue().getValue());
			}
		}
		
		q.executeUpdate();
	}

    /**
     * This method creates a query of the following form.
     * 
     * INSERT INTO item_delayed (ITEMID,VALID_FROM,SUPPLIER) VALUES (?,?,?) ON DUPLICATE 
     *    KEY UPDATE ITEMID=?,SUPPLIER=?
     *    
     * All columns except VALID_FROM are updated when the key already exists.
     * 
     * @param entries the entries
     * @return query string
     */
    protected String createQueryString(List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries) {
		StringBuilder b = new StringBuilder();
    	b.append("INSERT INTO item_delayed (");
		b.append(entries.stream()
				.map(e -> e.getKey().getName())
				.collect(Collectors.joining(",")));
		b.append(") VALUES (");
		b.append(String.join(",", Collections.<String>nCopies(entries.size(), "?")));
		b.append(")");
		// This is MySQL upsert syntax. On a key clash, the listed columns are overwritten and
		// VALID_FROM keeps its stored value.
		b.append(" ON DUPLICATE KEY UPDATE ");
		// Uses the same VALID_FROM filter as the second binding loop in addOrUpdateEntry; the two
		// must stay identical.
		b.append(entries.stream()
				.filter(e -> !SystemDefinedItemProperty.VALID_FROM.getName().equals(e.getKey().getName()))
				.map(e -> e.getKey().getName() + "=?").collect(Collectors.joining(",")));
		return b.toString();
	}

    /**
     * Retrieves all the distinct valid from dates
     * 
     * @return list of dates
     */
	@SuppressWarnings("unchecked")
	public List<Date> findAllDelayedUpdates() {
		return (List<Date>) entityManager.createNativeQuery("SELECT DISTINCT VALID_FROM FROM ITEM_DELAYED").getResultList();
	}
	
	/**
	 * Returns valid from + count
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getDelayedUpdatesGroupedByDate() {
		// Each row is {VALID_FROM, count}, ordered with the oldest date first.
		return (List<Object[]>) entityManager.createNativeQuery("SELECT VALID_FROM, count(*) FROM ITEM_DELAYED GROUP BY VALID_FROM ORDER BY VALID_FROM ASC").getResultList();
	}
	
}
