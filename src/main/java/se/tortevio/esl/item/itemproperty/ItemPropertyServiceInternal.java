/*
 * Extends the public property contract with lookups by sub code, system-defined property and
 * source type, with configuration loading, with export to and import from streams or files, and
 * with checks that filter or validate lists of PropertyValue.
 */
package se.tortevio.esl.item.itemproperty;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

public interface ItemPropertyServiceInternal extends ItemPropertyService {

	/**
	 * Declared to throw the checked InitializationException, so callers must handle a failed
	 * configuration read.
	 */
	void readConfiguration() throws InitializationException;

	ItemProperty getProperty( int subCode );

	ItemProperty getProperty( SystemDefinedItemProperty systemProperty );

	void exportToFile( File file );

	void exportToOutputStream( OutputStream outputStream );

	void importFromInputStream( InputStream inputStream );

	List<ItemProperty> getProperties( ItemPropertyId.ItemPropertySourceType valueSearch );

	boolean isLabelColumnProperty( ItemPropertyId id );

	/**
	 * Both filters build a String-to-String map from the given PropertyValue list.
	 */
	Map<String, String> filterLinkProperties( List<PropertyValue> properties );

	Map<String, String> filterEslProperties( List<PropertyValue> properties );

	boolean validatePositionProperties( List<PropertyValue> updatedProperties );

}
