/*
 * Schedules infrared positioning requests for electronic shelf labels and leaves tracking their
 * completion to a GenerateIrPosDataJobMonitor. executeJob first runs the setup check inherited
 * from IRPosJob. It then collects the ESLs named in the cloud fingerprint state, checks the
 * startup parameters and picks one target set: all linked ESLs, the ESLs linked to given items,
 * those matching item property values, or those without an IR geo location. Each target barcode,
 * merged with the fingerprint ESLs, becomes a queued GENERATE_IR_POS request whose done callback
 * is the shared monitor. The number of requests queued is then given to the monitor as the count
 * of done calls to expect.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.common.models.irps_1_0.FingerprintMeasurements;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.jobs.initialtasks.IrPosInitialTask;
import se.tortevio.job.jobs.initialtasks.TrxGroupsFromEslsInitialTask;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeGenerateIrPos;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;

@Component("GenerateIRPosData")
public class GenerateIRPosData extends IRPosJob {

  private static final Logger log = LogManager.getLogger(GenerateIRPosData.class);

  private final PricerLabelServiceInternal pricerLabelService;
  private final PLRequestQueue requestQueue;
  private final ItemPropertyServiceInternal itemPropertyService;
  private final SearchServiceInternal searchService;
  private final IrCloudPositionService irCloudPositionService;
  private final DeviceCapabilityReader deviceCapabilityReader;
  private final JobSchedulerInternal jobScheduler;
  private final InfrastructureServiceInternal infrastructureService;
  private final TrxGroupService trxGroupService;

  /**
   * These keys are offered to the scheduler by getExtraParameters and looked up again by exact
   * name in executeJob.
   */
  private static final String PARAMETER_KEY_ITEMS = "ITEMS_TO_RUN_JOB";
  private static final String PARAMETER_KEY_ITEM_PROPERTY = "ITEM_PROPERTY_TO_RUN_JOB";
  private static final String PARAMETER_KEY_ITEM_PROPERTY_VALUE = "ITEM_PROPERTY_VALUE";
  /**
   * Only the presence of this key selects the no-position mode; its value plays no part in
   * choosing the labels.
   */
  private static final String PARAMETER_KEY_ONLY_FOR_LABELS_WITH_NO_POSITION =
      "ONLY_FOR_LABELS_WITH_NO_POSITION";

  private static final int MAX_FINGERPRINT_ESL_TRANSMISSIONS = 25000;

  @Autowired
  public GenerateIRPosData(
      CloudApiServiceInternal cloudApiService,
      InfrastructureServiceInternal infraService,
      ServerAlertServiceInternal alertService,
      PricerLabelServiceInternal pricerLabelService,
      PLRequestQueue requestQueue,
      ItemPropertyServiceInternal itemPropertyService,
      SearchServiceInternal searchService,
      IrCloudPositionService irCloudPositionService,
      DeviceCapabilityReader deviceCapabilityReader,
      JobSchedulerInternal jobScheduler,
      InfrastructureServiceInternal infrastructureService,
      TrxGroupService trxGroupService) {
    // The base class keeps these three services for the configuration check that executeJob runs
    // first.
    super(cloudApiService, infraService, alertService);
    this.pricerLabelService = pricerLabelService;
    this.requestQueue = requestQueue;
    this.itemPropertyService = itemPropertyService;
    this.searchService = searchService;
    this.irCloudPositionService = irCloudPositionService;
    this.deviceCapabilityReader = deviceCapabilityReader;
    this.jobScheduler = jobScheduler;
    this.infrastructureService = infrastructureService;
    this.trxGroupService = trxGroupService;
  }

  @Override
  public boolean hasDuration() {
    return false;
  }

  /**
   * Offers four parameters. The item-property parameter lists as its choices the names of every
   * ITEM-sourced property that is visible in the web GUI, and the no-position parameter offers a
   * single fixed choice.
   */
  @Override
  public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
    final List<RemoteSchedulableJob.ExtraParameter> parameters = new ArrayList<>();
    parameters.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEMS, true));

    List<String> labelProperties =
        itemPropertyService
            .getProperties(ItemPropertyId.ItemPropertySourceType.ITEM)
            .stream()
            .filter(ItemProperty::isVisibleInWebGui)
            .map(ItemProperty::getName)
            .collect(Collectors.toList());

    parameters.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEM_PROPERTY, true, labelProperties));
    parameters.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEM_PROPERTY_VALUE, true));
    parameters.add(
        new RemoteSchedulableJob.ExtraParameter(
            PARAMETER_KEY_ONLY_FOR_LABELS_WITH_NO_POSITION,
            true,
            Collections.singletonList("Yes, please :)")));

    return parameters;
  }

  /**
   * Returns RUNNING once requests are queued, because completion is reported later through the
   * monitor. A bad configuration, a rejected parameter shape or an unknown key returns FAILED
   * before anything is queued. The job run id is not used.
   */
  @Override
  public ExecuteJobStatus executeJob(
      int jobId, Integer ignoredJobRunId, Map<String, String> parameters) {
    ExecuteJobStatus result = ExecuteJobStatus.FAILED;

    // Runs before anything else, so an invalid setup queues nothing; the check may also raise a
    // server alert.
    if (!isConfigurationValid()) {
      log.warn("L45089 : System is not correctly configured to run GenerateIRPosData");
      return result;
    }

    // The start time is taken before the fingerprint lookup and goes to the monitor, which passes
    // it on to the position download.
    long starttime = System.currentTimeMillis();
    // ESLs present in the cloud's fingerprint measurements. If the cloud returns no fingerprint
    // state, the set stays empty. These barcodes are merged into every target set before its
    // requests are built.
    Set<ValidESLBarcode> eslsOnLoan = new HashSet<>();
    this.cloudApiService
        .getFingerprintState()
        .ifPresent(
            response -> {
              eslsOnLoan.addAll(
                  response
                      .getMeasurements()
                      .stream()
                      .map(FingerprintMeasurements::getBarcode)
                      .map(ValidESLBarcode::createFromSafeSource)
                      .collect(Collectors.toSet()));
            });

    int calls = 0;
    // One random id per run, shared by the monitor and by each request's command data.
    UUID jobUUID = UUID.randomUUID();
    // Created before any request is built, so that each request can register it as its done
    // callback. The sweep type given here is what the monitor later passes to the position
    // download.
    GenerateIrPosDataJobMonitor jobMonitor =
        new GenerateIrPosDataJobMonitor(
            new JobAsyncJobDoneNotifier(jobScheduler, jobId),
            jobUUID,
            irCloudPositionService,
            starttime,
            IrpsRequestType.POSITIONING_SWEEP_FIRST);

    // Accepted shapes are no parameters, exactly one key, or exactly the item property together
    // with its value. For example, ITEM_PROPERTY_TO_RUN_JOB alone fails the first check below.
    // ITEMS_TO_RUN_JOB together with ONLY_FOR_LABELS_WITH_NO_POSITION fails the third check,
    // because two keys are only valid as the property pair.
    boolean itemPropertySpecified =
        parameters != null && parameters.containsKey(PARAMETER_KEY_ITEM_PROPERTY);
    boolean itemPropertyValueSpecified =
        parameters != null && parameters.containsKey(PARAMETER_KEY_ITEM_PROPERTY_VALUE);
    boolean validItemPropertyParameters =
        itemPropertySpecified && itemPropertyValueSpecified && parameters.size() == 2;
    boolean onlyForLabelsWithoutPositionSpecified =
        parameters != null
            && parameters.containsKey(PARAMETER_KEY_ONLY_FOR_LABELS_WITH_NO_POSITION);

    if (itemPropertySpecified && parameters.size() == 1) {
      log.warn(
          "L44947 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. Item property set but not item property value.");
      return result;
    } else if (itemPropertyValueSpecified && parameters.size() == 1) {
      log.warn(
          "L44948 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. Item property value set but not item property.");
      return result;
    } else if (parameters != null && parameters.size() > 1 && !validItemPropertyParameters) {
      String paramKeysList = parameters.keySet().stream().collect(Collectors.joining(", "));
      log.warn(
          "L44747 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. "
              + "Zero or exactly one of the parameters BS_TO_RUN_JOB, SUBCELLS_TO_RUN_JOB and ITEMS_TO_RUN_JOB must be specified. "
              + "The configuration specified the following: {}",
          paramKeysList);
      return result;
    }

    // A null or empty map means every linked ESL.
    if (parameters == null || parameters.isEmpty()) {
      log.debug("L44775 : GenerateIRPosData executing for all ESLs in all subcells.");
      calls = generateRequestsForAllESLs(eslsOnLoan, jobUUID, jobMonitor);
    } else {
      log.debug("L44755 : GenerateIRPosData executing with the following startup parameter: {}", parameters);
      // Only a single key or the property pair gets this far, so only the first entry's key is
      // inspected. For the property pair, the entry order does not matter, because that branch
      // tests both flags rather than the key.
      Iterator<Map.Entry<String, String>> parameterIterator = parameters.entrySet().iterator();
      Map.Entry<String, String> parameter = parameterIterator.next();
      if (parameter.getKey().equals(PARAMETER_KEY_ITEMS)) {
        // The value is split on commas without trimming, so "100,200" gives the item ids "100" and
        // "200", while "100, 200" gives " 200". Each item's multi-link barcodes are queued in a
        // separate call, so the fingerprint ESLs are merged in again for every item.
        String[] items = parameter.getValue().split(",");
        for (String itemId : items) {
          Collection<MultiLink> multiLinks =
              this.pricerLabelService.getMultiLinks(new ItemId(itemId));
          List<ValidESLBarcode> barcodes =
              multiLinks
                  .stream()
                  .map(MultiLink::getBarcode)
                  .collect(Collectors.toList());
          calls += generateRequest(eslsOnLoan, barcodes, this.requestQueue, jobUUID, jobMonitor);
        }
      } else if (itemPropertySpecified && itemPropertyValueSpecified) { // A property and property value have been specified
        calls += generateRequestsForItemGroup(eslsOnLoan, parameters, jobUUID, jobMonitor);
      } else if (onlyForLabelsWithoutPositionSpecified) { // User want to run job for only those labels without location
        calls += generateRequestsForESLsWithoutLocation(eslsOnLoan, parameters, jobUUID, jobMonitor);
      } else { // Unknown parameter
        log.warn("L44748 : Unknown parameter {}. Unable to execute job.", parameter.getKey());
        return ExecuteJobStatus.FAILED;
      }
    }
    // Set only after all requests are queued. It is the sum of the 1 returned for each queued
    // request; IRKEY and poster labels count 0 and register no callback, so they are never
    // expected.
    jobMonitor.setDoneCallsExpected(calls);

    result = ExecuteJobStatus.RUNNING;
    return result;
  }

  /**
   * Targets every linked ESL plus the fingerprint ESLs, minus those whose ESL properties already
   * hold a non-null GEO_LOCATION_IR value. Here the fingerprint ESLs are filtered as well, so one
   * that already has a location is not requested.
   */
  private int generateRequestsForESLsWithoutLocation(
      Set<ValidESLBarcode> eslsOnLoan,
      Map<String, String> parameters,
      UUID jobUUID,
      GenerateIrPosDataJobMonitor jobMonitor) {
    Set<ValidESLBarcode> barcodes = new HashSet<>();
    barcodes.addAll(eslsOnLoan);
    // Asking for the range 0 to Integer.MAX_VALUE takes in every linked ESL.
    List<PLDBManager.LinkInfo> linkInfos = pricerLabelService.listLinkInfos(0, Integer.MAX_VALUE);
    List<ValidESLBarcode> allBarcodes =
        linkInfos.stream().map(PLDBManager.LinkInfo::getBarcode).collect(Collectors.toList());
    barcodes.addAll(allBarcodes);

    // Removal goes through the iterator because the set is being walked; removing from the set
    // directly would throw ConcurrentModificationException.
    for (Iterator<ValidESLBarcode> iter = barcodes.iterator(); iter.hasNext(); ) {
      try {
        ValidESLBarcode barcode = iter.next();
        ESLBarcode eslBarcode = new ESLBarcode(barcode.getBarcode());
        // Drop ESLs that already have a GEO_LOCATION_IR value.
        boolean keepInList =
            !pricerLabelService.getESL(eslBarcode).getEslProperties()
                .stream()
                .anyMatch(
                    e ->
                        Objects.equals(e.getId().getName(), SystemDefinedItemProperty.GEO_LOCATION_IR.getName())
                            && e.getValue() != null);
        if (!keepInList) {
          iter.remove();
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }

    // Each barcode gets its own TrxGroupsFromEslsInitialTask. The HashSet has already dropped
    // barcodes that appear in both sources.
    int calls =
        barcodes
            .stream()
            .mapToInt(
                barcode -> {
                  IrPosInitialTask initialTask =
                      new TrxGroupsFromEslsInitialTask(
                          this.infrastructureService, this.trxGroupService);
                  return generateRequest(
                      this.deviceCapabilityReader,
                      this.requestQueue,
                      barcode,
                      jobMonitor,
                      initialTask,
                      new PLRequestTypeGenerateIrPos(jobUUID, jobMonitor, barcode));
                })
            .sum();
    return calls;
  }

  /**
   * For each comma-separated value, resolves the property id from its name, finds the ESL barcodes
   * carrying that value and queues them together with the fingerprint ESLs. For example,
   * ITEM_PROPERTY_VALUE "A,B" runs two searches and merges the fingerprint ESLs into each, so
   * those ESLs are queued once per value.
   */
  private int generateRequestsForItemGroup(
      Set<ValidESLBarcode> eslsOnLoan,
      Map<String, String> parameters,
      UUID jobUUID,
      GenerateIrPosDataJobMonitor jobMonitor) {
    int calls = 0;
    String itemProperty = parameters.get(PARAMETER_KEY_ITEM_PROPERTY);
    String allItemPropertyValues = parameters.get(PARAMETER_KEY_ITEM_PROPERTY_VALUE);

    log.debug("L44949 : GenerateIRPosData: Executing for all labels where {}={}", itemProperty,
        allItemPropertyValues);
    String[] itemPropertyValues =
        allItemPropertyValues.split(",");

    for (String itemPropertyValue : itemPropertyValues) {
      // The property is looked up by name again for every value.
      ItemPropertyValue value =
          new ItemPropertyValue(
              itemPropertyService.getProperty(itemProperty).getId(), itemPropertyValue);
      Collection<ValidESLBarcode> barcodes =
          searchService
              .getEslBarcodesByItemProperty(value)
              .stream()
              .map(ValidESLBarcode::createFromSafeSource)
              .collect(Collectors.toList());

      log.debug("L44951 : GenerateIRPosData: Generating data for {} labels where {}={}", barcodes
          .size(), itemProperty, itemPropertyValue);
      // An empty match only logs a warning. The loop goes on, and this call then queues only the
      // fingerprint ESLs.
      if (barcodes.isEmpty()) {
        log.warn("L44952 : GenerateIRPosData: No labels found for {}={}", itemProperty,
            itemPropertyValue);
      }

      calls += generateRequest(eslsOnLoan, barcodes, this.requestQueue, jobUUID, jobMonitor);
    }

    return calls;
  }

  /**
   * Uses the full link-info range, so every linked ESL is requested once together with the
   * fingerprint ESLs.
   */
  private int generateRequestsForAllESLs(
      final Set<ValidESLBarcode> eslsOnLoan,
      final UUID jobUUID,
      final GenerateIrPosDataJobMonitor jobMonitor) {

    // Get all ESLs
    List<PLDBManager.LinkInfo> linkInfos = pricerLabelService.listLinkInfos(0, Integer.MAX_VALUE);

    log.debug("L44752 : GenerateIRPosData generating requests for {} labels", linkInfos.size());

    return generateRequest(
        eslsOnLoan,
        linkInfos.stream().map(PLDBManager.LinkInfo::getBarcode).collect(Collectors.toList()),
        this.requestQueue,
        jobUUID,
        jobMonitor);
  }

  /**
   * Merges the fingerprint ESLs with the target barcodes in a HashSet sized for both, so a barcode
   * found in both is queued once within this call. It then sums the 0 or 1 returned for each
   * barcode. Example: 3 fingerprint ESLs and 5 targets, with 1 in both, give 7 candidates; if 1 of
   * them is a poster, the result is 6.
   */
  private int generateRequest(
      final Set<ValidESLBarcode> eslsOnLoan,
      final Collection<ValidESLBarcode> barcodesToCalculatePositionsFor, final PLRequestQueue queue,
      final UUID jobUUID, final GenerateIrPosDataJobMonitor jobMonitor) {
    // Create requests
    Set<ValidESLBarcode> barcodes = new HashSet<>(eslsOnLoan.size() + barcodesToCalculatePositionsFor.size());

    barcodes.addAll(eslsOnLoan);
    barcodes.addAll(barcodesToCalculatePositionsFor);

    return barcodes
        .stream()
        .mapToInt(
            barcode -> {
              IrPosInitialTask initialTask =
                  new TrxGroupsFromEslsInitialTask(this.infrastructureService, this.trxGroupService);
              return generateRequest(this.deviceCapabilityReader, queue, barcode, jobMonitor,
                  initialTask,
                  new PLRequestTypeGenerateIrPos(jobUUID, jobMonitor, barcode));
            })
        .sum();
  }

  /**
   * Being static, it reads nothing from the instance, and every collaborator comes in as an
   * argument. It looks up the barcode's default driver display type. IRKEY and POSTER labels are
   * skipped and return 0; any other type gets one GENERATE_IR_POS request and returns 1, which
   * callers add up into the monitor's expected done-call count.
   */
  public static int generateRequest(
      DeviceCapabilityReader deviceCapabilityReader,
      PLRequestQueue queue,
      ValidESLBarcode barcode,
      JobMonitor jobMonitor,
      IrPosInitialTask initialTask,
      PLRequestTypeData data) {
    int result;
    EslDisplayType defaultDisplayType = deviceCapabilityReader.getDeviceCapabilities(
        barcode).getDefaultDriver().getDisplayType();
    if (defaultDisplayType != EslDisplayType.IRKEY && defaultDisplayType != EslDisplayType.POSTER) {
      PLRequest request =
          new PLRequest(PLRequestType.GENERATE_IR_POS, barcode, TransmissionPriority.GenerateIrPos);
      // The supplied data is stored under the PLRequestTypeIRPos class key.
      request.putCommandData(PLRequestTypeIRPos.class, data);
      request.setInitialTask(initialTask);
      // The monitor receives this request's done callback, which is what lets it detect
      // completion.
      request.addDoneCallback(jobMonitor);
      // Enqueued last, once the data, initial task and callback are all attached.
      queue.enqueue(request);
      result = 1;
    } else {
      result = 0;
      log.debug("L45099 : {} IRKEYs or posters ignored during position/fingerprint jobs.");
    }

    return result;
  }

}
