/*
 * Adds to the public statistics service an interval-checked send, item change tracking, and saving
 * of tracked changes.
 */
package se.tortevio.statistics;

import se.tortevio.basesupport.pojo.iteminfo.Item;

public interface StatisticsServiceInternal extends StatisticsService {
	
	public void sendStatisticsIfNeeded();
	
	public void trackItemChanges(Item oldItem, Item newItem);
	
	public void saveTrackedItemChanges();
}
