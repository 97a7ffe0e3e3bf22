package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * These lookups are used when routing print jobs. getPrintModel falls back from the host to the
 * default host and then to the default model. It can return null when none of these are
 * configured.
 */
public interface PrinterConfigurationServiceInternal extends PrinterConfigurationService {
	/**
	 * Get the print model configurations of the given host, falling back to the
	 * default host.
	 * 
	 * @param hostname
	 * @return list of print model configurations
	 */
	List<PrintModelConfiguration> getHostNameSetting(String hostname);

	/**
	 * This method get the print configuration of the model from the given host
	 * definition. If not exist, try to get it from the default host, if not exist
	 * again, The method will pick up the default model.
	 * 
	 * @param definition of specify hostname
	 * @param model
	 * @return the print model configuration, including the printer name and size
	 *         of the stickers
	 */
	PrintModelConfiguration getPrintModel(List<PrintModelConfiguration> definition, ESLModel model);
	
	/**
	 * This method remove the ESL model from all hosts
	 */
	void removeEslModel(ConfigId modelId);

	
}
