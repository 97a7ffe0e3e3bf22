package se.tortevio.jpa.dao.item;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

@Repository("ItemSicDao")
public class ItemSicDao
extends PricerSpringDAOBase<ItemSic>
{
    private static final Logger log = LogManager.getLogger(ItemSicDao.class);

    public ItemSicDao() {
        super(ItemSic.class);
    }

    /**
     * Returns null both when nothing matches and when several rows match; only the multiple case
     * is logged as an error.
     */
    public ItemSic findFromSicCode(String sic) {
        try {
            return getSingleResult("ItemManagementQueries.FindItemSicFromSIC", false, "sic", sic);
        }
        catch (PricerNoResultException e) {
            log.trace("T37079 : PricerNoResultException : sic=" + sic);
        }
        catch (PricerMultipleResultException e) {
            log.error("E37080 : PricerMultipleResultException : sic=" + sic, e);
        }
        return null;
    }

	public List<ItemSic> findAllFromItemId(String itemId)
	{
		return getAll("ItemManagementQueries.FindAllItemSICsFromItemId", "itemid", itemId); 
	}
    
	/**
	 * Given a list of sics, search through other items for the sic codes and return the conflicts.
	 * Items with the item identity of the first sic are excluded from the search.
	 *
	 * @param sics the list of item sics. The first sic object is required to have the item identity (itemid) set.
	 * @return conflict sics
	 */
	public List<String> findUsedSics(List<ItemSic> sics)
	{
		// Uses one placeholder per sic. For example, three sics give "itemid!=? AND sic IN
		// (?,?,?)". The list must be non-empty because its first element supplies the itemid.
		StringBuilder b = new StringBuilder();
		b.append("SELECT sic FROM item_sic WHERE itemid!=? AND sic IN (");
		
		// Dynamically added sics to query
		String[] params = new String[sics.size()];
		Arrays.fill(params, 0, params.length, "?");
		b.append(StringUtils.join(params, ","));
		
		b.append(");");

		Query query = getEntityManager().createNativeQuery(b.toString());
		
		// Pre-increment makes binding start at position 1, with the excluded itemid there and the
		// sics from 2 onward.
		int index = 0;
		
		query.setParameter(++index, sics.get(0).getItemid());
		
		for (ItemSic sic: sics) {
			query.setParameter(++index, sic.getSic());
		}
		
		@SuppressWarnings("unchecked")
		List<String> conflictSics = (List<String>) query.getResultList();
		
		return conflictSics;
	}

	/**
	 * Remove all sic associated to one item.
	 * @param itemId the item id
	 */
	public void removeByitemId(ItemId itemId) {
		// This is a bulk delete, so ItemSic entities for this item that are already loaded stay in
		// the persistence context.
		Query query = getEntityManager().createNamedQuery("ItemManagementQueries.DeleteSicsByItemId");
		query.setParameter("itemid", itemId.getItemId());
		query.executeUpdate();
	}
}
