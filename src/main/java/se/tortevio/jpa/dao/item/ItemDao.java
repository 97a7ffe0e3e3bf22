/*
 * Writes and checks rows of the item table with native SQL built from an ItemUpdateRequest's
 * property map. Update and insert both copy the map entries into one list, derive the column names
 * from the property names, and bind the trimmed values in that same order, so placeholders and
 * values line up. itemExists binds the id into a single-row select and reports whether a row came
 * back. The entity manager is injected through the @PersistenceContext setter and must be set
 * before any method runs.
 */
package se.tortevio.jpa.dao.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.esl.item.ItemUpdateRequest;

@Repository("ItemDao")
public class ItemDao {

	private static final Logger log = LogManager.getLogger(ItemDao.class);
	
	private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

	/**
	 * Update an existing item.
	 * @param item
	 */
	public void updateItem(ItemUpdateRequest item) {
		// Copying into a list fixes one iteration order, used both for the SET clause and for the
		// parameter loop below.
		List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = 
				new ArrayList<>(item.getPropertyMap().entrySet());

		// Example: properties NAME and PRICE give UPDATE item SET NAME=?,PRICE=? WHERE ITEMID=?,
		// with the values bound at 1 and 2 and the item id at 3; the map must hold at least one
		// property for the SET clause to be valid SQL.
		String sql = "UPDATE item SET " + 
					 entries.stream()
							.map(e -> e.getKey().getName() + "=?")
							.collect(Collectors.joining(",")) +
					 " WHERE " + "ITEMID" + "=?";
		
		Query q = entityManager.createNativeQuery(sql);
		
		int index = 1;
		
		for (Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry: entries) {
			String sValue = entry.getValue().getValue();
			// Each value is trimmed before binding, so every property value must be non-null here.
			q.setParameter(index++, sValue.trim());
		}
		
		// Add item identifier
		q.setParameter(index, item.getItemId().getItemId());
		
		q.executeUpdate();
	}

	/**
	 * Create an item from item properties.
	 * @param item
	 */
	public void createItem(ItemUpdateRequest item) {
		List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = 
				new ArrayList<>(item.getPropertyMap().entrySet());

		// One placeholder per entry comes from nCopies; two properties NAME and PRICE give INSERT
		// INTO item (NAME,PRICE) VALUES (?,?), and no item id is bound separately.
		String sql = "INSERT INTO item (" + 
					 entries.stream()
							.map(e -> e.getKey().getName())
							.collect(Collectors.joining(",")) +
					") VALUES (" + 
					 String.join(",", Collections.<String>nCopies(entries.size(), "?")) + ")";

		Query q = entityManager.createNativeQuery(sql);

		int index = 1;
		for (Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry: entries) {
			String sValue = entry.getValue().getValue();
			q.setParameter(index++, sValue.trim());
		}
		
		q.executeUpdate();
	}

	/**
	 * Returns true if an item is found in the database, otherwise false.
	 * @param itemId - the identity (ITEMID) to check.
	 */
	public boolean itemExists(ItemId itemId) {
		String sql = "SELECT ITEMID FROM ITEM WHERE ITEM.ITEMID=?";
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(1, itemId.getItemId());
	    // Only the no-row case is mapped to false; any other exception from getSingleResult
	    // propagates to the caller.
	    try {
	    	query.getSingleResult();
	    	return true;
	    } catch (NoResultException noResult) {
	    	return false;
	    }
	}
	
}
