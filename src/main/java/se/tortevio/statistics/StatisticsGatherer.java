/*
 * Assembles one statistics snapshot of the running server from injected services, Spring beans and
 * singletons. The entry point, gatherStatistics, calls one private builder per section: version,
 * settings, infrastructure, configuration, updates, store information and licenses. Each builder
 * reads its sources, copies selected fields into plain statistics objects and returns them. The
 * updates section is cut off by the stored time of the last successful submit, so only history
 * newer than that instant is included. When that time is 0, longer history windows are requested
 * instead.
 */
package se.tortevio.statistics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.basesupport.pojo.report.EslStatusHistory;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.license.LicenseKey;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pda.PDAConfigurationServiceImpl;
import se.tortevio.pricerlabel.ESLSubsetServiceDBManagerImpl;
import se.tortevio.pricerlabel.ESLSubsetServiceImpl;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.statistics.data.StatisticsData;
import se.tortevio.statistics.data.StatisticsDataConfiguration;
import se.tortevio.statistics.data.StatisticsDataInfrastructure;
import se.tortevio.statistics.data.StatisticsDataSettings;
import se.tortevio.statistics.data.StatisticsDataStoreInformation;
import se.tortevio.statistics.data.StatisticsDataUpdates;
import se.tortevio.statistics.data.StatisticsDataVersion;
import se.tortevio.statistics.data.StatisticsLicenses;
import se.tortevio.storeinformation.StoreInformationServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webserver.UiConfigurationServiceInternal;

/**
 * Class to gather statistics data.
 */
public class StatisticsGatherer {

	/**
	 * Collaborators supplied once by the constructor; no method here reassigns them, and the
	 * builders below read from them alongside beans fetched from the application context.
	 */
	private InfrastructureServiceInternal infrastructureService;
	private PricerLabelServiceInternal pricerLabelService;
	private ESLConfigurationServiceInternal eslConfigurationService;
	private PLDBManager pldbManager;
	private StoreInformationServiceInternal storeInformationService;
	private LicenseServiceInternal licenseService;
	private PickListServiceInternal pickListService;
	private TaskToLightServiceInternal taskToLightService;
	private ItemPropertyServiceInternal itemPropertyService;
	private final SystemParameterInternal systemParameter;

	/**
	 * Package-private constructor that stores the ten collaborators exactly as given, without
	 * checking any of them for null.
	 */
	StatisticsGatherer(InfrastructureServiceInternal infrastructureService,
					   PricerLabelServiceInternal pricerLabelService, ESLConfigurationServiceInternal eslConfigurationService, PLDBManager pldbManager, StoreInformationServiceInternal storeInformationService, LicenseServiceInternal licenseService, PickListServiceInternal pickListService, TaskToLightServiceInternal taskToLightService, ItemPropertyServiceInternal itemPropertyService, SystemParameterInternal systemParameter) {
		this.infrastructureService = infrastructureService;
		this.pricerLabelService = pricerLabelService;
		this.eslConfigurationService = eslConfigurationService;
		this.pldbManager = pldbManager;
		this.storeInformationService = storeInformationService;
		this.licenseService = licenseService;
		this.pickListService = pickListService;
		this.taskToLightService = taskToLightService;
		this.itemPropertyService = itemPropertyService;
		this.systemParameter = systemParameter;
	}

	/**
	 * Gathers statistics data
	 *
	 * @return {@link StatisticsData} element - never null
	 */
	StatisticsData gatherStatistics(List<StatisticsData.ItemStatistics> items, List<StatisticsDataVersion.BrowserStatistics> browsers) throws ParseException {

		// The timestamp is taken before any section is gathered, so it marks when gathering
		// started rather than when it finished; items are stored as passed in and browsers are
		// forwarded into the version section.
		StatisticsData statisticsData = new StatisticsData();
		statisticsData.setServerId(getServerId());
		statisticsData.setTimestamp(new Date().getTime());
		statisticsData.setVersion(getVersion(browsers));
		statisticsData.setSettings(getSettings());
		statisticsData.setInfrastructure(getInfrastructure());
		statisticsData.setConfiguration(getConfiguration());
		statisticsData.setUpdates(getUpdates());
		statisticsData.setItems(items);
		statisticsData.setStoreInformation(getStoreInformation());
		statisticsData.setLicenses(getLicenses());
		return statisticsData;
	}

	/**
	 * The server id is the store UUID system parameter, returned as stored.
	 */
	private String getServerId() {
		return systemParameter.getString(SystemParameters.STORE_UUID);
	}

	/**
	 * Builds the version section from three sources: the JVM os.name property, the jar version
	 * list and the version map of the VersionUtilInternal bean.
	 */
	private StatisticsDataVersion getVersion(List<StatisticsDataVersion.BrowserStatistics> browsers) {

		StatisticsDataVersion version = new StatisticsDataVersion();

		version.setOs(System.getProperty("os.name"));
		// Only four module names are matched; any other jar entry is ignored, and a module that is
		// absent leaves its field unset.
		for (VersionEntry entry : JarVersionParser.getVersions()) {
			switch (entry.getModule()) {
				case "esl-eslconfig":
					version.setEslConfig(entry.getVersion());
					break;
				case "esl-r3server":
					version.setEslR3server(entry.getVersion());
					break;
				case "esl-serverapi":
					version.setEslServerApi(entry.getVersion());
					break;
				case "esl-type":
					version.setEslType(entry.getVersion());
					break;
				default:
					// skip
					break;
			}
		}
		// Map.get returns null for a missing key, so the database or Java version stays null if
		// the map lacks the "MySQL" or "Java" key.
		Map<String, String> allVersions = PricerApplicationContextHolder.getBean(VersionUtilInternal.class).getVersionInfo().getAllVersions();
		version.setDatabase(allVersions.get("MySQL"));
		version.setJava(allVersions.get("Java"));
		version.setBrowsers(browsers);

		return version;
	}

	/**
	 * Collects three configuration sets: PDA config from a freshly constructed
	 * PDAConfigurationServiceImpl, every system parameter, and the web UI configuration from the
	 * context bean.
	 */
	private StatisticsDataSettings getSettings() {

		StatisticsDataSettings settings = new StatisticsDataSettings();
		settings.setPdaConfiguration(new PDAConfigurationServiceImpl().getPDAConfig());
		settings.setSystemParameters(systemParameter.getSystemParameters());
		settings.setWebConfiguration(PricerApplicationContextHolder.getBean(UiConfigurationServiceInternal.class).getUiConfiguration());

		return settings;
	}

	/**
	 * Flattens base stations and their transceivers into two separate lists, then groups every
	 * linked label by its default driver type into per-type counters.
	 */
	private StatisticsDataInfrastructure getInfrastructure() {

		StatisticsDataInfrastructure infrastructure = new StatisticsDataInfrastructure();

		List<StatisticsDataInfrastructure.BasestationStatistics> basestations = new ArrayList<>();
		List<StatisticsDataInfrastructure.TransceiverStatistics> transceivers = new ArrayList<>();

		for (Basestation infBasestation : infrastructureService.getBasestations()) {

			StatisticsDataInfrastructure.BasestationStatistics basestation = new StatisticsDataInfrastructure.BasestationStatistics();

			basestation.setName(infBasestation.getName());
			basestation.setAddress(infBasestation.getAddress());
			basestation.setHardwareId(infBasestation.getHardwareId());
			basestation.setState(infBasestation.getState().toString());
			basestation.setType(infBasestation.getType().getBsType().toString());
			basestation.setTypeDescription(infBasestation.getType().getBsDescription());
			basestations.add(basestation);

			// Transceivers of all base stations go into one shared list, and the entries carry no
			// reference to the base station they came from.
			for (Transceiver infTransceiver : infBasestation.getIRTransmissionEngine().getTransceivers()) {

				StatisticsDataInfrastructure.TransceiverStatistics transceiver = new StatisticsDataInfrastructure.TransceiverStatistics();

				transceiver.setHardwareId(infTransceiver.getHardwareID());
				transceiver.setSoftwareId(infTransceiver.getSoftwareID());
				transceiver.setState(infTransceiver.getState().toString());
				transceiver.setType(infTransceiver.getInfo().getType());
				transceiver.setFamily(infTransceiver.getTransceverType());
				// The fail time is stored as epoch milliseconds.
				transceiver.setFailTime(infTransceiver.getFailTime().getTime());

				transceivers.add(transceiver);
			}
		}

		// The subset service and its DB manager are created fresh on each call rather than
		// injected.
		ESLSubsetServiceInternal eslSubsetService = new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl());
		// A TreeMap keyed by driver type makes the resulting ESL list come out sorted by ascending
		// type.
		Map<Integer, StatisticsDataInfrastructure.EslStatistics> esls = new TreeMap<>();
		for (ValidESLBarcode eslBarcode : eslSubsetService.getSubset(null, ESLSubset.ALL_LINKED, false)) {

			PricerLabel pricerLabel = pricerLabelService.getPricerLabel(eslBarcode);
			DeviceCapabilities deviceCapabilities = pricerLabel.getDeviceCapabilities();

			StatisticsDataInfrastructure.EslStatistics eslStatistics;
			// Reuses the counter object for a type already seen, so labels of the same type
			// accumulate into one entry; for example, three labels of type 5 give numLinked 3 on a
			// single entry.
			if (esls.containsKey(deviceCapabilities.getDefaultDriver().getType())) {
				eslStatistics = esls.get(deviceCapabilities.getDefaultDriver().getType());
			} else {
				eslStatistics = new StatisticsDataInfrastructure.EslStatistics();
				eslStatistics.setType(pricerLabel.getDeviceCapabilities().getDefaultDriver().getType());
				eslStatistics.setProductName(pricerLabel.getDeviceCapabilities().getDefaultDriver().getName());
			}
			// numLinked counts every linked label, whereas the state and battery counters below
			// count only the listed enum values, so their sums can be lower than numLinked.
			eslStatistics.setNumLinked(eslStatistics.getNumLinked() + 1);

			switch (pricerLabel.getState()) {
				case OK:
					eslStatistics.setNumStateOk(eslStatistics.getNumStateOk() + 1);
					break;
				case FAILED:
					eslStatistics.setNumStateFailed(eslStatistics.getNumStateFailed() + 1);
					break;
				case ROAMING:
					eslStatistics.setNumStateRomaing(eslStatistics.getNumStateRomaing() + 1);
					break;
				case WAITING_FOR_UPDATE:
					eslStatistics.setNumStateWaitingForUpdate(eslStatistics.getNumStateWaitingForUpdate() + 1);
					break;
				default:
					break;
			}

			switch (pricerLabel.getBatteryState()) {
				case OK:
					eslStatistics.setNumBatteryStateOk(eslStatistics.getNumBatteryStateOk() + 1);
					break;
				case LOW:
					eslStatistics.setNumBatteryStateLow(eslStatistics.getNumBatteryStateLow() + 1);
					break;
				case UNKNOWN:
					eslStatistics.setNumBatteryStateUnknown(eslStatistics.getNumBatteryStateUnknown() + 1);
					break;
				default:
					break;
			}

			// The put is what registers a newly created counter; for an existing type it simply
			// stores the same object again.
			esls.put(deviceCapabilities.getDefaultDriver().getType(), eslStatistics);
		}

		infrastructure.setBasestations(basestations);
		infrastructure.setTransceivers(transceivers);
		// Copies the map values into a new list, in key order.
		infrastructure.setEsls(new ArrayList<>(esls.values()));

		return infrastructure;
	}

	/**
	 * Builds the configuration section from three parts: visible item fields, every ESL model with
	 * view and link counts, and the scheduled jobs.
	 */
	private StatisticsDataConfiguration getConfiguration() {

		StatisticsDataConfiguration configuration = new StatisticsDataConfiguration();

		List<StatisticsDataConfiguration.ItemConfigurationStatistics> items = new ArrayList<>();
		Collection<ItemProperty> itemProperties = itemPropertyService.getProperties();
		Iterator<ItemProperty> iterator = itemProperties.iterator();
		while (iterator.hasNext()) {
			ItemProperty itemProperty = iterator.next();
			// Keeps a property only when its source type is ITEM and its visible flag is nonzero;
			// every other property is skipped.
			if (itemProperty.getId().getSourceType() == ItemPropertyId.ItemPropertySourceType.ITEM && itemProperty.getId().getVisible() != 0) {
				StatisticsDataConfiguration.ItemConfigurationStatistics item = new StatisticsDataConfiguration.ItemConfigurationStatistics();
				item.setFieldName(itemProperty.getName());
				item.setPriceField(itemProperty.isPriceField());
				items.add(item);
			}
		}

		List<StatisticsDataConfiguration.EslModelsStatistics> eslModels = new ArrayList<>();
		for (ESLModel eslModel : eslConfigurationService.getAllModels()) {
			StatisticsDataConfiguration.EslModelsStatistics eslModelsStatistics = new StatisticsDataConfiguration.EslModelsStatistics();
			eslModelsStatistics.setId(eslModel.getId().getId());
			eslModelsStatistics.setProductName(eslModel.getProduct().getName());
			eslModelsStatistics.setDefault(eslModel.isDefault());
			eslModelsStatistics.setFlashOnTime(eslModel.getFlashOnTime());
			eslModelsStatistics.setFlashOffTime(eslModel.getFlashOffTime());
			eslModelsStatistics.setScrollTime(eslModel.getScrollTime());
			eslModelsStatistics.setOrientation(eslModel.getOrientation().toString());
			eslModelsStatistics.setHorizontalSplits(eslModel.getHorizontalSplits());
			eslModelsStatistics.setVerticalSplits(eslModel.getVerticalSplits());
			eslModelsStatistics.setSplitLineWidth(eslModel.getSplitLineWidth());
			eslModelsStatistics.setDisabled(eslModel.isDisabled());
			// Views are tallied by type into three counters, and view types other than INFO,
			// OVERLAY and PRICE are not counted.
			for (ESLView eslView : eslModel.getAllViews()) {
				switch (eslView.getType()) {
					case INFO:
						eslModelsStatistics.setNumInfoViews(eslModelsStatistics.getNumInfoViews() + 1);
						break;
					case OVERLAY:
						eslModelsStatistics.setNumOverlayViews(eslModelsStatistics.getNumOverlayViews() + 1);
						break;
					case PRICE:
						eslModelsStatistics.setNumPriceViews(eslModelsStatistics.getNumPriceViews() + 1);
						break;
					default:
						break;
				}
			}
			// The linked count comes from a separate database query per model, so the cost grows
			// with the number of models.
			eslModelsStatistics.setNumLinked(pldbManager.countLinksForModel(eslModel.getId()));
			eslModels.add(eslModelsStatistics);
		}
		configuration.setItems(items);
		configuration.setEslModels(eslModels);
		// Jobs come from the scheduler singleton, not from an injected service.
		configuration.setJobs(JobSchedulerImpl.getSingleton().getAllScheduledJobs());

		return configuration;
	}

	/**
	 * Every history source is filtered against the last successful submit time, so each run
	 * reports only what happened after the previous successful upload.
	 */
	private StatisticsDataUpdates getUpdates() throws ParseException {

		StatisticsDataUpdates updates = new StatisticsDataUpdates();
		// When this parameter is 0, the time filters below let through every date from the epoch
		// on, and larger history windows are requested.
		long lastSuccessfulSubmitTimestamp = systemParameter.getLong(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT);
		int interval = systemParameter.getInt(SystemParameters.STATISTICS_INTERVAL);

		// Status and link history are merged into one map keyed by date, so both kinds of rows
		// with the same date fill the same entry, and the output is sorted by ascending date.
		Map<Date, StatisticsDataUpdates.EslUpdateStatistics> eslUpdates = new TreeMap<>();
		List<StatisticsDataUpdates.PfiUpdateStatistics> pfiUpdates;
		List<PickList> pickLists;
		List<TaskToLightList> taskToLightLists;

		// ESL Statistics

		int numberOfEntries = lastSuccessfulSubmitTimestamp == 0 ? 1460 : interval + 1; // larger history if last successful submit isn't set

		// For example, with a nonzero last submit time and an interval of 7, eight status rows are
		// requested; with a zero time, 1460 rows are requested.
		for (EslStatusHistory statusHistory : pldbManager.getStatusHistory(numberOfEntries)) {

			// Rows dated before the last successful submit are skipped; a row dated exactly at it
			// is kept.
			if (statusHistory.getDate().getTime() < lastSuccessfulSubmitTimestamp) {
				continue;
			}

			StatisticsDataUpdates.EslUpdateStatistics eslUpdateStatistics;
			if (eslUpdates.containsKey(statusHistory.getDate())) {
				eslUpdateStatistics = eslUpdates.get(statusHistory.getDate());
			} else {
				eslUpdateStatistics = new StatisticsDataUpdates.EslUpdateStatistics();
				// The id is the date in whole seconds, truncated and cast to int; for example,
				// 1500000000123 ms gives 1500000000.
				eslUpdateStatistics.setId((int) (statusHistory.getDate().getTime() / 1000));
				eslUpdateStatistics.setDate(statusHistory.getDate().getTime());
			}

			// state codes: 0 = ok, 1 = waiting for update, 6 = failed, 2 = roaming
			switch (statusHistory.getState()) {
				// Each matching row overwrites rather than adds, so if two rows share a date and
				// state, the later row's count is the one kept.
				case 0 : eslUpdateStatistics.setNumStateOk(statusHistory.getNoOfEsls()); break;
				case 1 : eslUpdateStatistics.setNumStateWaitingForUpdate(statusHistory.getNoOfEsls()); break;
				case 6 : eslUpdateStatistics.setNumStateFailed(statusHistory.getNoOfEsls()); break;
				case 2 : eslUpdateStatistics.setNumStateRoaming(statusHistory.getNoOfEsls()); break;
				default: break;
			}

			eslUpdates.put(statusHistory.getDate(), eslUpdateStatistics);
		}

		// Link history uses its own window: 48 rows when no submit time is stored, otherwise a
		// single row.
		numberOfEntries = lastSuccessfulSubmitTimestamp == 0 ? 48 : 1;

		for (EslHistory eslHistory : pldbManager.getEslHistory(numberOfEntries)) {

			if (eslHistory.getDate().getTime() < lastSuccessfulSubmitTimestamp) {
				continue;
			}

			StatisticsDataUpdates.EslUpdateStatistics eslUpdateStatistics;
			if (eslUpdates.containsKey(eslHistory.getDate())) {
				eslUpdateStatistics = eslUpdates.get(eslHistory.getDate());
			} else {
				eslUpdateStatistics = new StatisticsDataUpdates.EslUpdateStatistics();
				eslUpdateStatistics.setId((int) (eslHistory.getDate().getTime() / 1000));
				eslUpdateStatistics.setDate(eslHistory.getDate().getTime());
			}

			// Link, unlink and price-change counts overwrite whatever an earlier row with the same
			// date set.
			eslUpdateStatistics.setNumLinks(eslHistory.getLinks());
			eslUpdateStatistics.setNumUnlinks(eslHistory.getUnlinks());
			eslUpdateStatistics.setNumPriceChanges(eslHistory.getChanges());

			eslUpdates.put(eslHistory.getDate(), eslUpdateStatistics);

		}

		// PFI Statistics

		pfiUpdates = new ArrayList<>();
		// Command history is read page by page from the BackOfficeServiceInternal bean, starting
		// at page 0.
		BackOfficeServiceInternal backOfficeServiceInternal = PricerApplicationContextHolder.getBean(BackOfficeServiceInternal.class);
		int pageIndex = 0;

		outer: while (true) {

			Page<BackOfficeCommandHistory> page = backOfficeServiceInternal.getCommandHistory(pageIndex);

			boolean breakOuter = false;

			for (BackOfficeCommandHistory history : page) {

				// Commands whose back-office processing has not finished are skipped without
				// ending the paging.
				if (history.getBackOfficeProcessingDone() == null) {
					continue;
				}

				// An old entry stops the fetching of further pages, but the rest of the current
				// page is still scanned, so newer entries later on the same page are still
				// reported.
				if (history.getBackOfficeProcessingDone().getTime().getTime() < lastSuccessfulSubmitTimestamp) {
					breakOuter = true;
					continue;
				}

				long numberOfErrorRecords = 0;

				// Error records are the sum of counts whose result code is not a success; for
				// example, counts of 10 successes and 3 failures give 3.
				Map<ResultCode, Long> updateStatusCounts = backOfficeServiceInternal.getUpdateStatusCounts(history);
				for (Map.Entry<ResultCode, Long> entry : updateStatusCounts.entrySet()) {
					if (!entry.getKey().isSuccess()) {
						numberOfErrorRecords += entry.getValue();
					}
				}

				StatisticsDataUpdates.PfiUpdateStatistics pfiUpdateStatistics = new StatisticsDataUpdates.PfiUpdateStatistics();
				// The reported id is the history id plus 100000000, so id 42 is sent as 100000042.
				pfiUpdateStatistics.setId(history.getId() + 100000000L);
				pfiUpdateStatistics.setCommand(StringUtils.join(backOfficeServiceInternal.getCommandTypes(history), ','));
				pfiUpdateStatistics.setNumRecords(backOfficeServiceInternal.getNumberOfRecords(history));
				pfiUpdateStatistics.setNumErrorRecords(numberOfErrorRecords);
				pfiUpdateStatistics.setUpdateStartTime(history.getFileProcessingStarted().getTime());
				pfiUpdateStatistics.setUpdateEndTime(history.getBackOfficeProcessingDone().getTime().getTime());
				// The data file size is divided by 1024 and rounded half up before being turned
				// into text; for example, 1536 becomes "2" and 511 becomes "0".
				pfiUpdateStatistics.setFileSize(Long.toString(Math.round(history.getDataFileSize() / 1024d)));

				pfiUpdates.add(pfiUpdateStatistics);
			}

			// Paging ends either when there are no further pages or when the current page held an
			// entry older than the last submit.
			if (page.hasNext() && !breakOuter) {
				pageIndex = page.nextPageable().getPageNumber();
			} else {
				break outer;
			}

		}

		// PickLists

		pickLists = new ArrayList<>();
		pageIndex = 0;

		outer: while (true) {

			// Pick lists are requested 100 per page, newest "changed" first, so once one older
			// than the last submit appears, the rest are older too.
			Page<PickList> page = pickListService.getPickLists(new PageRequest(pageIndex, 100, new Sort(Sort.Direction.DESC, "changed")), null);

			boolean breakOuter = false;

			for (PickList pickList : page) {

				if (pickList.getChanged().getTime() < lastSuccessfulSubmitTimestamp) {
					breakOuter = true;
					continue;
				}

				// Clears each item's reference back to its pick list; this changes the loaded
				// entities themselves, not copies of them.
				for (PickListItem pickListItem : pickList.getItems()) {
					pickListItem.setPickList(null);
				}

				pickLists.add(pickList);
			}

			if (page.hasNext() && !breakOuter) {
				pageIndex = page.nextPageable().getPageNumber();
			} else {
				break outer;
			}

		}

		// Task 2 Light Lists

		taskToLightLists = new ArrayList<>();
		pageIndex = 0;

		outer: while (true) {

			// Same paging and cutoff scheme as the pick lists: 100 per page, newest "changed"
			// first.
			Page<TaskToLightList> page = taskToLightService.getTaskToLightLists(new PageRequest(pageIndex, 100, new Sort(Sort.Direction.DESC, "changed")), null);

			boolean breakOuter = false;

			for (TaskToLightList list : page) {

				if (list.getChanged().getTime() < lastSuccessfulSubmitTimestamp) {
					breakOuter = true;
					continue;
				}

				// Both items and tasks lose their reference back to the parent list before the
				// list is added, again on the loaded entities.
				for (TaskToLightListItem item : list.getItems()) {
					item.setTaskToLightList(null);
				}
				for (TaskToLightListTask task : list.getTasks()) {
					task.setTaskToLightList(null);
				}

				taskToLightLists.add(list);
			}

			if (page.hasNext() && !breakOuter) {
				pageIndex = page.nextPageable().getPageNumber();
			} else {
				break outer;
			}

		}

		// The ESL entries are copied out of the date-sorted map, so the list runs from oldest to
		// newest date.
		updates.setEslUpdates(new ArrayList<>(eslUpdates.values()));
		updates.setPfiUpdates(pfiUpdates);
		updates.setPickLists(pickLists);
		updates.setTaskToLightLists(taskToLightLists);

		return updates;
	}

	/**
	 * Copies the store record field by field and adds the JVM's default time zone and the list of
	 * business hours.
	 */
	private StatisticsDataStoreInformation getStoreInformation() {

		StatisticsDataStoreInformation statisticsStoreInformation = new StatisticsDataStoreInformation();
		// The service result is dereferenced directly, so this method needs a store information
		// record to exist.
		StoreInformation storeInformation = storeInformationService.getStoreInformation();
		statisticsStoreInformation.setId(storeInformation.getId());
		statisticsStoreInformation.setStoreName(storeInformation.getStoreName());
		statisticsStoreInformation.setStoreChain(storeInformation.getStoreChain());
		statisticsStoreInformation.setAddress1(storeInformation.getAddress1());
		statisticsStoreInformation.setAddress2(storeInformation.getAddress2());
		statisticsStoreInformation.setAddress3(storeInformation.getAddress3());
		statisticsStoreInformation.setZipCode(storeInformation.getZipCode());
		statisticsStoreInformation.setCountry(storeInformation.getCountry());
		statisticsStoreInformation.setStatisticsEnabled(storeInformation.isStatisticsEnabled());
		TimeZone timeZone = TimeZone.getDefault();
		// The offset is in milliseconds and is taken at the current instant, so it includes any
		// daylight-saving shift in effect right now; for example, UTC+1 with an extra hour of
		// summer time gives 7200000.
		int offset = timeZone.getOffset(new Date().getTime());
		statisticsStoreInformation.setTimeOffset(offset);
		statisticsStoreInformation.setTimeZone(timeZone.getID());

		ArrayList<StatisticsDataStoreInformation.StoreBusinessHoursStatistics> storeBusinessHoursStatistics = new ArrayList<>();
		// The day name is passed as both of the first two constructor arguments of each
		// business-hours entry.
		storeInformation.getBusinessHours().forEach(storeBusinessHoursStat -> storeBusinessHoursStatistics.add(new StatisticsDataStoreInformation.StoreBusinessHoursStatistics(storeBusinessHoursStat.getDay().name(), storeBusinessHoursStat.getDay().name(), storeBusinessHoursStat.getFromTime(), storeBusinessHoursStat.getToTime())));
		statisticsStoreInformation.setStoreBusinessHoursStatistics(storeBusinessHoursStatistics);

		return statisticsStoreInformation;

	}

	/**
	 * Converts active, non-active and invalid license keys into three separate sets, using the
	 * same field mapping for each.
	 */
	private StatisticsLicenses getLicenses() {
		StatisticsLicenses statisticsLicenses = new StatisticsLicenses();

		// The keys go into HashSets, so the order the service returned them in is not kept.
		Set<StatisticsLicenses.LicenseKeyStatistics> activeLicenseKeys = new HashSet<>();
		for (LicenseKey eachLicenseKey : licenseService.getAllActiveLicenseKeys()) {
			StatisticsLicenses.LicenseKeyStatistics eachStatisticsLicenseKey = new StatisticsLicenses.LicenseKeyStatistics(eachLicenseKey.getLicenseId(),
					eachLicenseKey.getLicenseEntityId(), eachLicenseKey.getCreatedBy(), eachLicenseKey.getLicensee(), eachLicenseKey.getStoreId(),
					eachLicenseKey.getStoreHash(), eachLicenseKey.getChainId(), eachLicenseKey.getChainHash(), eachLicenseKey.getCreationDate(),
					eachLicenseKey.getExpiryDate(), eachLicenseKey.getLicenseFeatures());
			activeLicenseKeys.add(eachStatisticsLicenseKey);
		}

		Set<StatisticsLicenses.LicenseKeyStatistics> inActiveLicenseKeys = new HashSet<>();
		for (LicenseKey eachLicenseKey : licenseService.getAllNonActiveLicenseKeys()) {
			StatisticsLicenses.LicenseKeyStatistics eachStatisticsLicenseKey = new StatisticsLicenses.LicenseKeyStatistics(eachLicenseKey.getLicenseId(),
					eachLicenseKey.getLicenseEntityId(), eachLicenseKey.getCreatedBy(), eachLicenseKey.getLicensee(), eachLicenseKey.getStoreId(),
					eachLicenseKey.getStoreHash(), eachLicenseKey.getChainId(), eachLicenseKey.getChainHash(), eachLicenseKey.getCreationDate(),
					eachLicenseKey.getExpiryDate(), eachLicenseKey.getLicenseFeatures());
			inActiveLicenseKeys.add(eachStatisticsLicenseKey);
		}

		Set<StatisticsLicenses.LicenseKeyStatistics> invalidLicenseKeys = new HashSet<>();
		for (LicenseKey eachLicenseKey : licenseService.getAllInvalidLicenseKeys()) {
			StatisticsLicenses.LicenseKeyStatistics eachStatisticsLicenseKey = new StatisticsLicenses.LicenseKeyStatistics(eachLicenseKey.getLicenseId(),
					eachLicenseKey.getLicenseEntityId(), eachLicenseKey.getCreatedBy(), eachLicenseKey.getLicensee(), eachLicenseKey.getStoreId(),
					eachLicenseKey.getStoreHash(), eachLicenseKey.getChainId(), eachLicenseKey.getChainHash(), eachLicenseKey.getCreationDate(),
					eachLicenseKey.getExpiryDate(), eachLicenseKey.getLicenseFeatures());
			invalidLicenseKeys.add(eachStatisticsLicenseKey);
		}

		// The three sets are stored as separate categories; no key is checked against the other
		// sets, so each one mirrors exactly what its service call returned.
		statisticsLicenses.setActive(activeLicenseKeys);
		statisticsLicenses.setInactive(inActiveLicenseKeys);
		statisticsLicenses.setInvalid(invalidLicenseKeys);

		return statisticsLicenses;
	}
}
