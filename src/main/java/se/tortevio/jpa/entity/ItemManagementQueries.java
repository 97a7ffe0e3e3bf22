/*
 * Names under which the item SIC queries are registered: find by SIC, list by item id, delete by
 * item id.
 */
package se.tortevio.jpa.entity;

public interface ItemManagementQueries {
	
	String FIND_ITEMSIC_FROM_SIC	= "ItemManagementQueries.FindItemSicFromSIC";
	
	String FIND_ALL_ITEMSICS_FROM_ITEMID = "ItemManagementQueries.FindAllItemSICsFromItemId";
	
	String DELETE_SICS_BY_ITEMID = "ItemManagementQueries.DeleteSicsByItemId";

}
