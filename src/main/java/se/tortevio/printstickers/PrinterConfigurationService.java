package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.StickerSize;

/**
 * provide services to manage printes and their configurations
 *
 */
public interface PrinterConfigurationService {

	/**
	 * get all printer hosts names
	 * 
	 * @return - list of hosts
	 */
	List<? extends PrintHostConfiguration> getPrinterConfiguration();
	
	/**
	 * Save all printer hosts names
	 * 
	 * @param list - list of hosts
	 */
	void savePrinterConfiguration(List<? extends PrintHostConfiguration> list);

	/**
	 * use when display printer list to user
	 * 
	 * @return list of all printer names from the local printer drivers
	 */
	List<String> getPrinterNames();
	
	/**
	 * Returns every sticker size stored in the database.
	 */
	List<StickerSize> getAllStickerSizes();
	
	ESLModel getDefaultPrintEslModel();
	
	/**
	 * Returns the entry flagged as default in the host named "default". It is null when that host
	 * or flag is missing.
	 */
	PrintModelConfiguration getDefaultPrintModel();
	
	/**
	 * Returns null, not an empty list, when no host named "default" exists.
	 */
	List<PrintModelConfiguration> getDefaultHostConfiguration();

	/**
	 * Returns null for null, empty, loopback or "default" host names.
	 */
	String getHostNameLinkDepartment(String hostname);

	
}
