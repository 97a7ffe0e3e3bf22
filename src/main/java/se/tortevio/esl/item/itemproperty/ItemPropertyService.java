/*
 * Contract for finding an item property by display name, listing all properties, and saving the
 * create, update and ois lists in one call that reports an ItemPropertyResponse or throws when
 * nothing is saved.
 */
package se.tortevio.esl.item.itemproperty;

import java.util.List;

import se.tortevio.basesupport.pojo.exception.ItemPropertyNotSavedException;
import se.tortevio.basesupport.pojo.globalenum.ItemPropertyResponse;
import se.tortevio.basesupport.pojo.prc.ItemProperty;

public interface ItemPropertyService {
	
	ItemProperty getProperty( String displayName );
	
	ItemPropertyResponse save( List<ItemProperty> create, List<ItemProperty> update, List<ItemProperty> ois ) throws ItemPropertyNotSavedException;
	
	List<ItemProperty> getProperties();

}
