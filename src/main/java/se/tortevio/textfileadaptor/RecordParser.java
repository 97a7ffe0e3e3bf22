/*
 * Builds a DataRecord from one text line using the field properties of the current configuration;
 * subclasses supply getItemPropertyValue, which extracts one field from the line. Each value is
 * cut to its property's size, or to ItemProxy's item id length for the item id. SIC fields are
 * split into a separate list, and other fields are stored by property id. init, run through
 * @PostConstruct, must happen before parse so that itemIdLength is set.
 */
package se.tortevio.textfileadaptor;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.item.ItemProxy;

/**
 *
 * Parses a record according to the identified structure
 */
public abstract class RecordParser {
	private static final Logger log = LogManager.getLogger(RecordParser.class);

	@Autowired
	protected ItemPropertyServiceInternal itemPropertyService;
	
	@Autowired
	private ItemProxy itemProxy;

	private int itemIdLength;
	
	@PostConstruct
	public void init() {
		itemIdLength = itemProxy.getItemIdLength(); 
	}
	
	public DataRecord parse(String line) {
		// Null or blank lines yield null rather than a record.
		if (line == null || line.trim().equals("")) {
			return null;
		}
		DataRecord record = new DataRecord();
		
		List<FieldProperty> fields = Configuration.getCurrentConfigData().getFieldProperties();
		for (FieldProperty fieldProperty : fields) {
			
			String fieldValue = null;
			try {

				fieldValue = (String) getItemPropertyValue(fieldProperty.getFieldExpression(), fieldProperty.isNumeric(),
						fieldProperty.isIgnoreDotComma(), line);
			} catch (IllegalRecordFormatException e) {
				// Move to next record
				record.setStatusOK(false);
				// The first field that cannot be extracted ends parsing, and the partly filled
				// record is returned with status not OK.
				return record;
			}

			ItemPropertyId itemPropertyId = itemPropertyService.getProperty(fieldProperty.getItemProperty()).getId();
			int maxLength = itemPropertyId.getSize();
			// For the item id, the length limit comes from ItemProxy instead of the property's own
			// size.
			if (itemPropertyId.equals(SystemDefinedItemProperty.ITEMID.getDefaultItemPropertyId())) {
				maxLength = itemIdLength;
			}
	
			// Handle ItemProperties which exceeds the max length of the field
			if (fieldValue.length() > maxLength && !itemPropertyId.isDateTime()) {
				fieldValue = fieldValue.substring(0, maxLength);
				record.setStatusOK(true);
			}
			
			// Handle SIC case which can have more than one value in the field
			if (fieldProperty.getItemProperty().equals("SIC_#")) {
				record.createSicList();
				String[] sicArr;
				if (fieldProperty.getSicSeparator() == null || fieldProperty.getSicSeparator().isEmpty()) {
					sicArr = new String[] { fieldValue };
				} else {
					// The separator is quoted so it matches literally; "123;456;;789" with ";"
					// yields three SICs, and the empty piece is skipped.
					sicArr = fieldValue.split(Pattern.quote(fieldProperty.getSicSeparator()));
				}
				
				for (String sic : sicArr) {
					if(sic.isEmpty()) {
						continue;
					}
					// Each SIC is cut to the item id length.
					int maxSicLength = itemIdLength;
					if (sic.length() > maxSicLength) {
						sic = sic.substring(0, maxSicLength);
						record.setStatusOK(true);
					}
					record.addSic(sic);
				}
				
				continue;	
			}

			// store the value from field
			record.addItemPropertyValue(itemPropertyId, fieldValue);
		}

		return record;
	}

	protected abstract Object getItemPropertyValue(String fieldExpression, boolean isNumeric, boolean ignoreComma,
			String layout) throws IllegalRecordFormatException;
}
