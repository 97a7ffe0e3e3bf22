/*
 * Stores and looks up printer settings per client host. Each host entry holds per-model settings:
 * printer, sticker size and a default flag. A lookup matches a host by name ignoring case, or by
 * resolving the configured names through DNS. When that fails it falls back to the host named
 * "default", and then to that host's default model. Saving replaces every stored host and model
 * setting, and does so only while at least one ESL model has an overlay.
 */
package se.tortevio.printstickers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.dao.PrintHostConfigurationDAO;
import se.tortevio.jpa.dao.PrintModelConfigurationDAO;
import se.tortevio.jpa.dao.StickerSizeDAO;
import se.tortevio.jpa.entity.StickerSize;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;

@Service("PrinterConfigurationService")
public class PrinterConfigurationServiceImpl implements PrinterConfigurationServiceInternal {

	private static final Logger log = LogManager.getLogger(PrinterConfigurationServiceImpl.class);

	/**
	 * Matched ignoring case when the default host is looked up. getHostNameSetting maps empty and
	 * loopback names to it.
	 */
	final String DEFAULT_HOST = "default";
	
	private PrintHostConfigurationDAO hostDao;
	private PrintModelConfigurationDAO modelDao;
	private StickerSizeDAO stickerSizeDao;
	
	@Autowired
	public PrinterConfigurationServiceImpl(PrintHostConfigurationDAO hostDao, PrintModelConfigurationDAO modelDao, StickerSizeDAO stickerSizeDao){
		this.hostDao = hostDao;
		this.modelDao = modelDao;
		this.stickerSizeDao = stickerSizeDao;
	}

	@Override
	// Get printer hosts names
	@Transactional(readOnly = true)
	public List<? extends PrintHostConfiguration> getPrinterConfiguration() {
		return hostDao.getAll();
	}

	@Override
	// Save printer hosts names
	@Transactional
	public void savePrinterConfiguration(List<? extends PrintHostConfiguration> hosts) {
		// check if there is at least one model that has ESL overlay
		ESLConfigurationServiceInternal esclService = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);

		List<ESLModel> models = esclService.getAllModels();
		boolean isOverlaySet = false;
		for (ESLModel eslModel : models) {
			if (esclService.modelHasOverlay(eslModel.getId())) {
				isOverlaySet = true;
				break;
			}
		}

		// With no overlay model, the given hosts are dropped without any save or error.
		if (!isOverlaySet)
			return;
		
		try {
			
			// Full replace: anything not in hosts is gone. Model rows are deleted first because
			// each one points to its host.
			modelDao.deleteAll();
			hostDao.deleteAll();

			for (PrintHostConfiguration printHostConfig : hosts) {
				se.tortevio.jpa.entity.PrintHostConfiguration dbPrintHost = new se.tortevio.jpa.entity.PrintHostConfiguration(printHostConfig);
				hostDao.persist(dbPrintHost, false);

				// Each element of the new entity's list is cast to the entity type. If that fails,
				// the error is rethrown below as a RuntimeException.
				for (PrintModelConfiguration printModelConfig : dbPrintHost.getPrintModelConfigurations()) {
					((se.tortevio.jpa.entity.PrintModelConfiguration) printModelConfig).setPrintHostConfiguration(dbPrintHost);
					((se.tortevio.jpa.entity.PrintModelConfiguration) printModelConfig)
							.setStickerSize(new StickerSize(printModelConfig.getStickerSize()));
					modelDao.persist((se.tortevio.jpa.entity.PrintModelConfiguration) printModelConfig, false);
				}
			}
		} catch (Exception e) {
			log.debug("D70103 : Printer configuration save failed", e);			
			// Rethrowing a RuntimeException makes Spring's transaction roll back, so the deletes
			// above are undone.
			throw new RuntimeException("Printer configuration save failed", e);
		}
	}

	@Override
	// used in internal to get setting of spesific host name
	@Transactional(readOnly = true)
	public List<PrintModelConfiguration> getHostNameSetting(String hostname) {

		// Only the full IPv6 loopback form is mapped. hostname must not be null; the dispatcher
		// passes "" instead of null.
		if (hostname.isEmpty() || hostname.equals("127.0.0.1") || hostname.equals("0:0:0:0:0:0:0:1")) {
			hostname = DEFAULT_HOST;
		}

		List<PrintModelConfiguration> ret = getPrintHostConfiguration(hostname);
		if (ret != null) {
			return ret;
		}

		log.debug("D90072 : could not find configuration for host: " + hostname);
		// Can still return null when there is no default host either.
		return getPrintHostConfiguration(DEFAULT_HOST);

	}

	private List<PrintModelConfiguration> getPrintHostConfiguration(String host) {
		PrintHostConfiguration definition = getHostConfiguration(host);

		if (definition != null) {
			return definition.getPrintModelConfigurations();
		} else {
			return null;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public String getHostNameLinkDepartment(String hostname) {
		// The literal "default" name and loopback names give null here, so they never inherit a
		// department. The name is then resolved to its address string; if that fails, the raw
		// string is used.
		if (hostname == null || hostname.isEmpty() || hostname.equals("127.0.0.1") || hostname.equals(DEFAULT_HOST)) {
			return null;
		}

		String hostNameToFind = hostname;
		try {
			InetAddress inetAdd = InetAddress.getByName(hostname);
			hostNameToFind = inetAdd.getHostAddress();
		} catch (UnknownHostException e) {
			//Could not find IP address, so we check for the host string!
			log.warn("W52174 : Host lookup failed for host: {}", hostname, e);
		}
		
		PrintHostConfiguration hostConfig = getHostConfiguration(hostNameToFind);

		if (hostConfig != null) {
			return hostConfig.getLinkDepartment();
		}
		
		return null;
	}
	
	@Override
	// get print setting for specific model and specific host
	@Transactional(readOnly = true)
	public PrintModelConfiguration getPrintModel(List<PrintModelConfiguration> definition, ESLModel model) {

		if (model == null || model.getId() == null) {
			log.debug("D90068 : Model is not legal, will be replaced with default");
			return getDefaultPrintModel();
		}

		try {
			// A null definition throws inside the try, is logged, and the lookup continues on the
			// default host.
			for (PrintModelConfiguration printModel : definition) {
				if (printModel.getModel() == model.getId().getId()) {
					return printModel;
				}
			}
		} catch (Exception e) {
			log.error("E90024 : problem in getting print Model configuration", e);
		}

		// return print config from default host
		log.debug("D90069 : could not find model {} for the requested host", model.getName());

		// Tries the model on the default host, then the default host's default model. The result
		// can be null.
		return getModelfromDefault(model.getId());
	}

	@Override
	@Transactional(readOnly = true)
	public PrintModelConfiguration getDefaultPrintModel() {
		List<PrintModelConfiguration> definition = getDefaultHostConfiguration();
		if (definition == null)
			return null;

		// First entry flagged as default wins; null if no entry is flagged.
		for (PrintModelConfiguration printModel : definition) {
			if (printModel.isDefaultModel()) {
				return printModel;
			}
		}

		return null;
	}
	
	@Override
	public ESLModel getDefaultPrintEslModel(){	
		PrintModelConfiguration printModel = getDefaultPrintModel();
		if (printModel == null) {
			return null;
		}
		
		return PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class).getModel(new ConfigId(printModel.getModel()));
	}

	@Override
	public List<PrintModelConfiguration> getDefaultHostConfiguration() {
		List<? extends PrintHostConfiguration> listOfHosts = getPrinterConfiguration();
		for (PrintHostConfiguration host : listOfHosts) {
			if (host.getHostname().equalsIgnoreCase(DEFAULT_HOST)) {
				return host.getPrintModelConfigurations();
			}
		}

		log.warn("W90035 : print setting is not completed");
		return null;
	}

	// If the model is not found inside the host, get it from the default host
	private PrintModelConfiguration getModelfromDefault(ConfigId id) {

		// When there is no default host the list is null, the loop throws, the error is logged,
		// and getDefaultPrintModel then also returns null.
		try {
			for (PrintModelConfiguration printModel : getDefaultHostConfiguration()) {
				if (printModel.getModel() == id.getId()) {
					return printModel;
				}
			}
		} catch (Exception e) {
			log.error("E90034 : Problem in getting print Model configuration from default host", e);
		}

		// return default printer
		return getDefaultPrintModel();
	}

	@Override
	@Transactional(readOnly = true)
	// Use when display printer list to user
	public List<String> getPrinterNames() {

		List<String> printerNames = new ArrayList<>();

		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

		// Lists only services that can print Printable content. No attribute filter is given, and
		// an empty list is returned when none exist.
		PrintService printService[] = PrintServiceLookup.lookupPrintServices(flavor, null);
		for (PrintService service : printService) {
			printerNames.add(service.getName());
		}
		return printerNames;
	}

	private PrintHostConfiguration getHostConfiguration(String hostname) {
		PrintHostConfiguration configuration = null;
		// Entries are checked in stored order and the first match wins. A name matches ignoring
		// case. Otherwise every non-default entry is resolved through DNS, and its address string
		// or host name must equal the argument exactly. For example, an alias whose resolved
		// address equals the address passed by getHostNameLinkDepartment matches.
		for (PrintHostConfiguration hostConfig : getPrinterConfiguration()) {
			String configHostname = hostConfig.getHostname();
			if (configHostname.equalsIgnoreCase(hostname)) {
				configuration = hostConfig;
				break;
			} else if (!DEFAULT_HOST.equalsIgnoreCase(configHostname)) {
				// If the configuration for the current host does not match,
				// test if we can resolve the host to the string specified
				// in the configuration, ie. it can be an alias
				try {
					InetAddress configHost = InetAddress.getByName(configHostname);
					if (configHost.getHostAddress().equals(hostname)) {
						configuration = hostConfig;
						break;
					} else if (configHost.getHostName().equals(hostname)) {
						configuration = hostConfig;
						break;
					}
				} catch (UnknownHostException e) {
					// So we can't even resolve the host from the string in the
					// configuration, do nothing
					log.warn("W52175 : Host lookup failed for host: {}", configHostname, e);
				}
			}
		}
		return configuration;
	}

	/**
	 * This method remove the ESL model from all hosts
	 */
	@Override
	@Transactional
	public void removeEslModel(ConfigId modelId) {
		// The host lists are changed in place and then saved as a full replace, which is skipped
		// entirely when no model has an overlay.
		List<? extends PrintHostConfiguration> printHosts = getPrinterConfiguration();
		for (PrintHostConfiguration hostConfig : printHosts){
			List<PrintModelConfiguration> toRemove = hostConfig.getPrintModelConfigurations();
			// Example: removing model 7 keeps an entry for model 7 that is flagged as default, but
			// drops every other entry for model 7.
			toRemove.removeIf(p -> p.isDefaultModel()?false:p.getModel() == modelId.getId());
		}
		// save all hosts!!!
		this.savePrinterConfiguration(printHosts);
	}

	@Override
	@Transactional(readOnly = true)
	public List<StickerSize> getAllStickerSizes() {
		return stickerSizeDao.getAll();
	}
}
