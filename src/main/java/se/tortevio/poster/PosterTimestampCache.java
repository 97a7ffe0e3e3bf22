/*
 * Holds process-wide, thread-safe maps of change timestamps per poster barcode and per template
 * id, plus each poster's last contact date. Change times are stored as current milliseconds, and
 * the is...Changed checks compare them with a given contact time.
 */
package se.tortevio.poster;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public class PosterTimestampCache
{

	private static final Map<ValidESLBarcode, Long> timestampConfigChange = new ConcurrentHashMap<>();
	private static final Map<ValidESLBarcode, Long> timestampItemChange = new ConcurrentHashMap<>();
	private static final Map<Integer, Long> timestampTemplateChange = new ConcurrentHashMap<>();
	private static final Map<ValidESLBarcode, Date> timestampLastContact = new ConcurrentHashMap<>();



	public static void updateConfigChangeTimestamp(ValidESLBarcode barcode)
	{
		timestampConfigChange.put(barcode, (new Date()).getTime());
	}



	public static void updateLastContact(ValidESLBarcode poster, Date lastContact)
	{
		timestampLastContact.put(poster, lastContact);
	}



	public static void updateItemChangeTimestamp(ValidESLBarcode barcode)
	{
		timestampItemChange.put(barcode, (new Date()).getTime());
	}



	public static void updateTemplateChangeTimestamp(Integer templateId)
	{
		timestampTemplateChange.put(templateId, (new Date()).getTime());
	}



	public static Date getLastContact(ValidESLBarcode poster)
	{
		// Unknown posters report the epoch, so the status check treats them as long silent.
		Date lastContact = timestampLastContact.get(poster);
		if (lastContact == null)
			return new Date(0);
		else
			return lastContact;
	}



	/**
	 * True only when a change was recorded strictly after lastContact. For example, a change at
	 * 1000 with lastContact 1000 gives false, and no recorded change gives false.
	 */
	public static boolean isConfigChanged(ValidESLBarcode barcode, long lastContact)
	{
		Long changespot = timestampConfigChange.get(barcode);
		if (changespot == null)
			return false;
		return changespot > lastContact;
	}



	public static boolean isItemsChanged(ValidESLBarcode barcode, long lastContact)
	{
		Long changespot = timestampItemChange.get(barcode);
		if (changespot == null)
			return false;
		return changespot > lastContact;
	}



	/**
	 * Template entries are keyed by the template id that was passed in when the change was
	 * stamped.
	 */
	public static boolean isTemplateChanged(Integer templateId, long lastContact)
	{
		Long changespot = timestampTemplateChange.get(templateId);
		if (changespot == null)
			return false;
		return changespot > lastContact;
	}

}
