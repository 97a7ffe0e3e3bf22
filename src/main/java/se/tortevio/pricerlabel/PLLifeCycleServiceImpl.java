/*
 * Manages the life cycle of electronic shelf labels. It keeps an in-memory catalog of labels that
 * have work in progress and loads or creates a label under a per-barcode lock when a request or a
 * transmission response arrives. It then moves the label through its states and persists each
 * state in a database transaction. Requests arrive through cancelRequest or enqueue and wait in
 * the label's own queue or go to the generator queue; outcomes return through handleResponse and
 * handleCommandResponse, which run final tasks, update state and pass the next queued request on
 * through processQueue. Link and unlink requests are first pre-processed by runPreProcess, which
 * writes link rows and may turn an unlink into another request type with an initial task.
 * Per-state, per-battery-state and IR-key counters are seeded from the repository at startup and
 * pushed to the server status service on every change.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Supplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleService;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.rnc.excpetion.FailedLabelException;
import se.tortevio.eslconfig.rnc.excpetion.RCEngineExecutionException;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.broadcast.BroadcastPricerLabel;
import se.tortevio.pricerlabel.d1.D1PLDBManager;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.irKey.IRKeyPLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.poster.PosterPricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskPLRequest;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.InitialTaskForArbitraryUnlink;
import se.tortevio.pricerlabel.request.InitialTaskForUnlinkResultingInUpdate;
import se.tortevio.pricerlabel.request.InitialTaskUnlink;
import se.tortevio.pricerlabel.request.PLRequestTaskResult;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Lombok makes every field private and final except barcodeLock, which is marked NonFinal. The two
 * label maps and the counter arrays are the only mutable state shared between the entry points.
 */
@Log4j2
@Service("PLLifeCycleService")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PLLifeCycleServiceImpl implements PLLifeCycleService, GeneratesDiagnosticsInfo {

    CommonServices commonServices;

    DeviceCapabilityReaderInternal deviceCapabilityReader;

    StickersServiceInternal stickersService;

    TransmissionRequestServiceInternal transmissionRequestService;

    /**
     * Receives requests that are ready to execute, either straight from cancelRequest for a label
     * that was not loaded or from processQueue when a queued request becomes current.
     */
    PLGeneratorQueue generatorQueue;
    
    /**
     * Updated from each transmission response with the next transmit time that the response's PLFT
     * request carries.
     */
    NextTransmitTimeService nextTransmitTimeService;

    /**
     * Told about every executed request and every processed response so that it can track
     * per-label timing.
     */
    EslTimeTracker eslTimeTracker;

    PricerLabelDao pricerLabelDao;

    IDBFactory dbFactory;

    ESLConfigurationServiceInternal configurationService;
    
    PricerLabelRepository pricerLabelRepository;

    ServerStatusServiceInternal serverStatusService;

    CloudApiServiceInternal cloudApiService;

    LinkDepartmentService linkDepartmentService;

    IRKeyPLDBManager irKeyDbManager;

    /**
     * The main label database access, used for existence checks, link rows, properties, multi-link
     * lookups and response lists.
     */
    PLDBManager plDbManager;

    DMPLDBManager dmDbManager;

    D1PLDBManager d1DbManager;

    SystemParameterInternal systemParameters;

    PricerLabelImageServiceInternal imageService;
    
    /**
     * Receives the roaming requests that processQueue creates when a busy label has nothing left
     * to run.
     */
    PLRequestQueue requestQueue;

    /**
     * Backing map of the catalog, keyed by PL id; apart from the diagnostics code, all access goes
     * through synchronizedLabels.
     */
    final Map<Long, PricerLabel> loadedLabels = new HashMap<>();

    /**
     * Catalog of labels that currently have work; a label enters it in createLabel and leaves it
     * in processQueue when its queue is empty, or in failLabel. isBusy reports whether it is
     * non-empty.
     */
    final Map<Long, PricerLabel> synchronizedLabels = Collections.synchronizedMap(loadedLabels);

    /**
     * Per-barcode lock; loadLabel, processQueue and hasPendingRequest acquire it, and the public
     * entry points release it in their finally blocks.
     */
    @NonFinal
    BarcodeLock barcodeLock = new BarcodeLockImpl();

    /**
     * One counter per ESLState, indexed by the state's id, so every state id must be below 7; each
     * change is pushed to the server status service under the state's key.
     */
    final AtomicLong[] stateCounters = new AtomicLong[7];

    /**
     * Number of linked IR keys, seeded from the repository and changed only through
     * adjustCounters.
     */
    final AtomicLong irKeyCounter = new AtomicLong();
    
    /**
     * One counter per ESLBatteryState, indexed by id and sized to the number of enum constants.
     */
    final AtomicLong[] batteryCounters = new AtomicLong[ESLBatteryState.values().length];

    /**
     * Spring injects every collaborator here, with the PLDBManager bean chosen by qualifier; the
     * counter arrays stay empty until init runs.
     */
    @Autowired
    public PLLifeCycleServiceImpl(CommonServices commonServices, DeviceCapabilityReaderInternal deviceCapabilityReader,
                                  StickersServiceInternal stickersService, TransmissionRequestServiceInternal transmissionRequestService,
                                  PLGeneratorQueue generatorQueue, NextTransmitTimeService nextTransmitTimeService, EslTimeTracker eslTimeTracker,
                                  PricerLabelDao pricerLabelDao, IDBFactory dbFactory, ESLConfigurationServiceInternal configurationService,
                                  PricerLabelRepository pricerLabelRepository, ServerStatusServiceInternal serverStatusService,
                                  CloudApiServiceInternal cloudApiService, LinkDepartmentService linkDepartmentService,
                                  IRKeyPLDBManager irKeyDbManager, @Qualifier("PLDBManager") PLDBManager plDbManager, DMPLDBManager dmDbManager,
                                  D1PLDBManager d1DbManager, SystemParameterInternal systemParameters, PricerLabelImageServiceInternal imageService, 
                                  PLRequestQueue requestQueue) {

        this.deviceCapabilityReader = deviceCapabilityReader;
        this.stickersService = stickersService;
        this.transmissionRequestService = transmissionRequestService;
        this.commonServices = commonServices;
        this.generatorQueue = generatorQueue;
        this.nextTransmitTimeService = nextTransmitTimeService;
        this.eslTimeTracker = eslTimeTracker;
        this.pricerLabelDao = pricerLabelDao;
        this.dbFactory = dbFactory;
        this.configurationService = configurationService;
        this.pricerLabelRepository = pricerLabelRepository;
        this.serverStatusService = serverStatusService;
        this.cloudApiService = cloudApiService;
        this.linkDepartmentService = linkDepartmentService;
        this.irKeyDbManager = irKeyDbManager;
        this.dmDbManager = dmDbManager;
        this.d1DbManager = d1DbManager;
        this.systemParameters = systemParameters;
        this.imageService = imageService;
        this.requestQueue = requestQueue;
        this.plDbManager = plDbManager;
    }

    /**
     * Runs once after construction and seeds the counters from grouped database counts, so the
     * published status matches the stored labels before any request is handled.
     */
    @PostConstruct
    @Override
    @Transactional(readOnly = true)
    public void init() {
        // Every slot is set to zero first because the repository returns rows only for states that
        // occur; a state with no labels would otherwise leave a null slot.
        Arrays.stream(ESLState.values()).forEach(v -> stateCounters[v.getId()] = new AtomicLong(0));
        // Each row is an Object array of the form [state, count], for example [OK, 42], which puts
        // 42 into the OK slot.
        pricerLabelRepository.getEslStates().forEach(r -> {
            ESLState state = (ESLState) ((Object[]) r)[0];
            long dbCount = (long) ((Object[]) r)[1];
            stateCounters[state.getId()].set(dbCount);
        });
        // Publishes every state, including those left at zero, so that stale values from before
        // are overwritten.
        Arrays.stream(ESLState.values()).forEach(v -> serverStatusService.setValue(ServerStatusSubsystem.PL, v.getKey(), stateCounters[v.getId()].get()));

        Arrays.stream(ESLBatteryState.values()).forEach(v -> batteryCounters[v.getId()] = new AtomicLong(0));
        pricerLabelRepository.getEslBatteryStates().forEach(r -> {
            ESLBatteryState state = (ESLBatteryState) ((Object[]) r)[0];
            long dbCount = (long) ((Object[]) r)[1];
            batteryCounters[state.getId()].set(dbCount);
        });
        Arrays.stream(ESLBatteryState.values()).forEach(v -> serverStatusService.setValue(ServerStatusSubsystem.PL, v.getKey(), batteryCounters[v.getId()].get()));

        // The IR-key count comes from a separate repository query and is published under its own
        // status key.
        irKeyCounter.set(pricerLabelRepository.getNumIrKeys());
        serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS, irKeyCounter.get());
    }

    /**
     * Executes a request on its label: it loads the label, gives the label the request, and feeds
     * the resulting command state into handleCommandResponse with no response. The barcode lock
     * taken inside loadLabel is released in the outer finally.
     */
    @Override
    public void enqueue(PLRequest request) {
        ESLLoadInfo load;
        try {
            // The true flag means the label should already be in the catalog; if it is not,
            // createLabel logs a warning and creates it anyway.
            load = loadLabel(request, true);

            // No label means the load failed or was refused; applyLoadResult reports the load's
            // result code to the request and ends processing.
            if (!load.getPl().isPresent()) {
                applyLoadResult(request, load);
                return;
            }

            PricerLabel pl = load.getPl().get();
            // Gives the request the label's home trx group, or the back office group, before it is
            // executed, unless it is a link or unlink or already has a group.
            ensureTrxGroup(request, pl);

            // Applies the counter deltas that the load info carries.
            adjustCounters(pl, load.getStateChange(), load.getBattStateAdjust(), load.getIrKeyStateAdjust());

            // The request inherits the label's current priority, which reflects the most urgent
            // request queued on it.
            request.getRequest().setPriority(pl.getPriority());

            // Broadcast barcodes skip both the auto overlay and the trace log.
            if (!request.getBarcode().isBroadcastESL()) {
                // Auto overlays are generated only for segment displays, and only when the system
                // parameter for changed-sticker batches is on.
                if (deviceCapabilityReader.getDefaultDriver(pl.getBarcode()).getDisplayType() == EslDisplayType.SEGMENT
                        && systemParameters.getBoolean(SystemParameters.CREATE_CHANGED_STICKERS_BATCH)) {
                    // create autooverlay
                    ESLProperties props =  plDbManager.getEslProperties(pl.getBarcode());
                    // A failure to build the overlay is logged and does not stop the request from
                    // executing.
                    try {
                        stickersService.generateAutoOverlay(pl, request, props);
                    } catch (RCEngineExecutionException | ItemNotExistException e1) {
                        log.error("E43416 : Error when generating auto overlay, message: " + e1.getMessage(), e1);
                    }
                }
                log.trace("L67128 : {} Executing request: {}", request.getBarcode(), request);
            }

            // Tracking happens before execution, so the tracker also sees requests that fail.
            eslTimeTracker.trackRequest(pl, request);

            try {
                CommandState state;
                // A DoneProcessNextException from the label ends the request early;
                // handleEarlyTermination turns it into DONE_PROCESS_NEXT and may queue a
                // replacement request.
                try {
                    state = pl.executeRequest(request);
                } catch(DoneProcessNextException dpne) {
                    state = handleEarlyTermination(request, dpne);
                }
                handleCommandResponse(request, state, null);
            } catch (FailedLabelException fe) {
                // A FailedLabelException is treated like any other failure: the request is
                // finished through handleCommandResponse with state FAILED.
                handleCommandResponse(request, CommandState.FAILED, null);
                log.warn("L52168 : Label with barcode {} is failed due to : {}", request.getBarcode().getBarcode(), fe.getMessage());
            } catch (RuntimeException re) {
                // Any other runtime error is logged with the barcode and also finished as FAILED,
                // so the request is always completed.
                log.error("E42312 : Error in processing request for PLBarcode " + request.getBarcode(), re);
                handleCommandResponse(request, CommandState.FAILED, null);
            }
        } finally {
            // Releases the lock that loadLabel took; handleCommandResponse locks and unlocks again
            // on its own while this lock is still held.
            barcodeLock.unlock(request.getBarcode());
        }
    }

    /**
     * Finishes a request whose label could not be loaded. An INTERNAL_ERROR result first triggers
     * markFailedInDb; the request is then notified with the load's result code and no state.
     */
    public void applyLoadResult(PLRequest request, ESLLoadInfo load) {
        if(load.getLinkResult() == ResultCode.INTERNAL_ERROR) {
            markFailedInDb(request);
        }
        request.notifyDone(load.getLinkResult(), null);
    }

    /**
     * Logs the early termination and returns DONE_PROCESS_NEXT, so the caller completes the
     * current request as if it had finished normally.
     */
    private static CommandState handleEarlyTermination(PLRequest request, DoneProcessNextException dpne) {
        log.debug("L67480 : {} Request id {} of type {} requested early termination. {}", new Supplier[]{
            request::getBarcode,
            request::getRequestId,
            request::getRequestType,
            () -> dpne.getRequest() == null?
                "No new PLRequest was requested." : "A PLRequest of type: " + dpne.getRequest().getRequest().getRequestType() + " was created instead."});
        // A replacement request, when present, is queued through the PLRequestQueue singleton
        // rather than the injected requestQueue field.
        if(dpne.getRequest() != null) {
            PLRequestQueue.getInstance().enqueue(dpne.getRequest());
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Handles a response reported back by PLFT for a transmitted request.
     */
    @Override
    public void handleResponse(PLFTResponse response) {
        // Responses pass through filters before reaching the label: broadcast responses, unmatched
        // requests and cancelled requests are dropped before the lock is taken, so those early
        // returns need no unlock.
        PLRequest request = response.getRequest();
        PLFTRequest plFTRequest = response.getPlftRequest();
        log.debug("L67145 : {} Processing response for PLResponse:  {}", plFTRequest.getBarcode(), response);
        log.debug("L67129 : {} Processing response for PLFTRequest: {}", plFTRequest.getBarcode(), plFTRequest);
        log.debug("L67130 : {} Processing response for PLRequest:   {}", plFTRequest.getBarcode(), request);

        // Broadcast responses are dropped unless they belong to a SETBASEPAGE_BROADCAST request or
        // to a firmware upload broadcast.
        if (plFTRequest.getBarcode().isBroadcastESL() && (request == null || !request.isOfType(PLRequestType.SETBASEPAGE_BROADCAST))
            && !plFTRequest.hasRequestType(PLRequestType.UPLOAD_FIRMWARE_BROADCAST)) {
            log.debug("L65664 : {} Response for broadcast esl command, ignoring. ", response.getEslBarcode());
            return;
        }

        if (request == null || request.isCancelled()) {
            log.debug("L65527 : Ignoring incoming response for request: {}", request);
            return;
        }

        try {
            // From this point the barcode lock is held through loadLabel and released in the
            // finally at the end of the method.
            ESLLoadInfo load = loadLabel(request, true);
            if (!load.getPl().isPresent()) {
                applyLoadResult(request, load);
                return;
            }

            PricerLabel pl = load.getPl().get();
            // Priority is refreshed from the label, so any follow-up work inherits the label's
            // current urgency.
            request.setPriority(pl.getPriority());

            log.debug("L66012 : {} Fetching next transmit time from request, new time: {}",
                new Supplier[]{pl::getBarcode, () -> plFTRequest.getNextTransmitTime()+"/"+new Date(plFTRequest.getNextTransmitTime())});
            // The next transmit time is stored before the failed and timed-out checks, so it is
            // recorded for every response that gets this far.
            nextTransmitTimeService.setNextTransmitTime(pl.getBarcode(), plFTRequest.getNextTransmitTime());
            log.debug("A18547 : {} Response received, Type: {}, state [RFT]: [{}]", plFTRequest.getBarcode(), request.getRequestType(), response.toFlagString());

            // A failed response finishes the request as FAILED without letting the label process
            // the response.
            if (response.isFailed()) {
                log.info("L65946 : PLFTResponse reports failed state. No further processing for this command. Barcode: {}", pl.getBarcode());
                handleCommandResponse(request, CommandState.FAILED, response);
                return;
            }

            if (response.isTimedOut()) {
                // Displayed request types are not retried through roaming on timeout; they are
                // closed as DONE_PROCESS_NEXT so that any scheduled follow-up is marked done.
                if (request.getRequestType().isDisplayed()) {
                    log.debug("L67156 : {} Time out for a request type: {} where all processing should be dropped. Marking any possible scheduled jobs as done.",
                        pl.getBarcode(), request.getRequestType());
                    handleCommandResponse(request, CommandState.DONE_PROCESS_NEXT, response);
                    return;
                }

                // For every other type, a timeout is converted into a roaming response, so the
                // label's processResponse handles it like a NACK.
                log.debug("L65947 : {} PLFTResponse reports Time Out. Response is converted to roam=true. ", pl.getBarcode());
                response.setRoaming(true);
                response.setTimedOut(false);
            }

            // Tracking uses the response after the timeout-to-roaming conversion.
            eslTimeTracker.trackResponse(pl, response);
            log.trace("L42498 : {} Response received from PLFT. RequestId {} isRoaming {} ", pl.getBarcode(), plFTRequest.getId(), response.isRoaming());

            try {
                CommandState state;
                try {
                    // The label turns the response into a command state, which
                    // handleCommandResponse then acts on together with the response.
                    state = pl.processResponse(response);
                } catch(DoneProcessNextException dpne) {
                    state = handleEarlyTermination(request, dpne);
                }
                handleCommandResponse(request, state, response);
            } catch (FailedLabelException fe) {
                handleCommandResponse(request, CommandState.FAILED, null);
                log.warn("L52227 : Label with barcode " + request.getBarcode().getBarcode() + " is failed due to : " + fe.getMessage());
            } catch (RuntimeException re) {
                log.error("E42319 : Error in processing response for PLBarcode " + pl.getBarcode() + ": " + re.getMessage(), re);
                handleCommandResponse(request, CommandState.FAILED, response);
            }
        } finally {
            barcodeLock.unlock(request.getBarcode());
        }
    }

    /**
     * Builds load info for a label that is already in memory: success, no counter changes, and the
     * already-loaded flag set.
     */
    private ESLLoadInfo loadedResult(PricerLabel pl) {
        return new ESLLoadInfo(pl, true, ResultCode.SUCCESS, new HashMap<>(), 0, 0);
    }

    /**
     * Validates link and unlink requests inside the caller's transaction and performs their
     * database work before a label is created or a queued request runs. It returns the result
     * code, whether the label exists in the database afterwards, and the counter deltas to apply
     * once the transaction commits. A LINK request that fails only its driver check, or one whose
     * initial task fails, is notified here and then refused through the returned code.
     */
    private PreProcessResultInfo runPreProcess(IConnection trx, PLRequest request, PricerLabel pl, PLFTResponse response) throws SQLException {
        boolean existsInDbBeforeCall = plDbManager.labelExists(trx, request.getBarcode());
        log.debug("L67441 : {} ESL exists in db: {}", request.getBarcode(), existsInDbBeforeCall);

        // A non-broadcast barcode that is not in the database may only be handled by a targeted
        // request type; anything else is refused with INTERNAL_ERROR, which applyLoadResult turns
        // into a markFailedInDb call.
        if (!request.getBarcode().isBroadcastESL() && !existsInDbBeforeCall && !request.getRequestType().isTargeted()) {
            log.debug("L67329 : {} Not in DB and not a link request. Dropping request: {}", request.getBarcode(), request);
            return new PreProcessResultInfo(ResultCode.INTERNAL_ERROR, false, new HashMap<>(), 0, 0);
        }

        // Starts out equal to the database state and becomes true after any LINK attempt, so
        // initializeLabel loads the entity instead of creating defaults.
        boolean existsInDbAfterCall = existsInDbBeforeCall;
        ResultCode linkResult = ResultCode.SUCCESS;

        Map<ESLState, Long> stateChange = new HashMap<>();
        long battStateAdjust = 0;
        long irKeyStateAdjust = 0;

        // LINK requests write the link rows now, inside the caller's transaction.
        if (request.isOfType(PLRequestType.LINK)) {
            // Without a driver the request is notified with ERROR_INVALID_PL_PRODUCT here, and the
            // same code is returned so the caller stops.
            if (!request.hasDriver()) {
                log.warn("L44235 : {} EslType has no driver", request.getBarcode());
                request.notifyDone(ResultCode.ERROR_INVALID_PL_PRODUCT, null);
                return new PreProcessResultInfo(ResultCode.ERROR_INVALID_PL_PRODUCT, false, new HashMap<>(), 0, 0);
            }

            log.debug("L67443 : {} Performing LINK pre-process task", request.getBarcode());
            // The link data is removed from the request, so a second pre-process run would not
            // find it.
            PLRequestTypeDataLink data = request.removeCommandData(PLRequestTypeDataLink.class);
            int irKeyState = 0;

            LinkResultData linkResultData;
            // Labels with the IR_KEY feature are linked without a model; all others go through the
            // full model and position checks in linkLabel.
            if (request.hasFeature2(EslFeature.IR_KEY, request.getBarcode())) {
                linkResultData = linkWithoutModel(trx, request.getBarcode(), !existsInDbBeforeCall, data);
                irKeyState = 1;
            } else {
                linkResultData = linkLabel(trx, request.getBarcode(), !existsInDbBeforeCall, data, pl);
            }

            request.setTrxGroup(linkResultData.getTrxGroup());

            // Set even when the link failed, because both link paths may already have inserted or
            // updated rows in the open transaction.
            existsInDbAfterCall = true;

            // Only a label that was not in the database before this call changes the counters:
            // WAITING_FOR_UPDATE +1, battery +1 and, for an IR key, IR keys +1.
            if (linkResultData.isSuccess()) {
                if (!existsInDbBeforeCall) {
                    stateChange.put(ESLState.WAITING_FOR_UPDATE, 1L);
                    battStateAdjust = 1;
                    if (irKeyState != 0) {
                        irKeyStateAdjust = 1;
                    }
                }
                request.setConfigId(linkResultData.getModelId());
            }

            linkResult = linkResultData.getLinkResult();
            log.debug("L67445 : {} LINK pre-process task result: {}", request.getBarcode(), linkResult);
        } else if (request.isOfType(PLRequestType.UNLINK_ABSTRACT)) {
            // An abstract unlink is resolved here into a concrete request type, chosen from what
            // the database holds for the label.
            log.debug("L67444 : {} Performing UNLINK_ABSTRACT pre-process task", request.getBarcode());
            PLRequestTypeDataUnlink data = request.removeCommandData(PLRequestTypeDataUnlink.class);

            UnlinkResultData unlinkResultData;
            // IR keys use the simpler prepareUnlinkResult, which only checks that links exist and
            // sets no initial task.
            if (request.hasFeature2(EslFeature.IR_KEY, request.getBarcode())) {
                unlinkResultData = prepareUnlinkResult(trx, request.getBarcode(), data.getLinkTrxGroup());
            } else {
                unlinkResultData = prepareUnlink(trx, data.getLinkTrxGroup(), data.isForBackoffice(), data.getLinkOrder(), request);
            }

            if (unlinkResultData.isSuccess()) {
                log.debug("L67391 : {} Initial link request changed into a {}", new Supplier[]{request::getBarcode, unlinkResultData::getNewType});
                // An unlink that turns into an UPDATE while the response says the label is roaming
                // becomes a FORCED_UPDATE.
                if (request.getRequestType().isUnlink() && unlinkResultData.getNewType() == PLRequestType.UPDATE && response != null && response.isRoaming()) {
                    unlinkResultData.setNewType(PLRequestType.FORCED_UPDATE);
                }
                // On success the request changes identity: model, trx group, initial task and type
                // come from the unlink result.
                request.setConfigId(unlinkResultData.getModelId());
                request.setTrxGroup(unlinkResultData.getTrxGroup());
                request.setInitialTask(unlinkResultData.getTask());
                request.setRequestType(unlinkResultData.getNewType());
            }

            linkResult = unlinkResultData.getLinkResult();
            log.debug("L67446 : {} UNLINK_ABSTRACT pre-process task result: {}", request.getBarcode(), linkResult);
        } else if (request.getRequestType().isTerminal()) {
            // Any other terminal type reaching this point has no pre-process handler and is
            // refused with ERROR_INITIAL_TASK_FAILED.
            log.error("L44660 : Internal error: Request type {} with preprocess task not handled.", request.getRequestType());
            return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
        }

        // Runs the initial task of the request, which the unlink pre-process above may have set.
        if (linkResult.isSuccess() && request.getInitialTask() != null) {
            // The task runs on the same connection, so its writes commit or roll back together
            // with the link or unlink work.
            QueryExecutor qe = new QueryExecutor(trx.getConnection());
            PLRequestTaskResult data;
            try {
                data = request.getInitialTask().execute(qe, request, pl);
                // putAll lets the task's deltas replace earlier ones for the same state; for
                // example, a WAITING_FOR_UPDATE +1 from the link step would be overwritten by a
                // task delta for that state.
                stateChange.putAll(data.getStateChangeOnCommit());
                battStateAdjust += data.getBattStateAdjust();
                irKeyStateAdjust += data.getIrKeyStateAdjust();
                // Cleared once the task has returned, so the task is not executed again when the
                // request is pre-processed a second time.
                request.setInitialTask((InitalTaskPLRequest) null);
            } catch (SQLException e) {
                request.notifyDone(ResultCode.ERROR_INITIAL_TASK_FAILED, null);
                return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
            }

            // A task that returns a non-success result fails the request in the same way as an SQL
            // error.
            if (!data.getResult().isSuccess()) {
                request.notifyDone(ResultCode.ERROR_INITIAL_TASK_FAILED, null);
                return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
            }
        }

        // linkResult can be a success variant other than SUCCESS, such as
        // SUCCESS_LABEL_RELINKED_TO_NEW_ITEM, and is passed on unchanged.
        return new PreProcessResultInfo(linkResult, existsInDbAfterCall, stateChange, battStateAdjust, irKeyStateAdjust);
    }

    /**
     * Result of loadLabel: the label, or null on failure, together with whether it was already in
     * the catalog, the result code, and the counter deltas still to be applied.
     */
    @RequiredArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Data
    private class ESLLoadInfo {
        PricerLabel pl;
        boolean wasAlreadyLoaded;
        ResultCode linkResult;
        Map<ESLState, Long> stateChange;
        long battStateAdjust;
        long irKeyStateAdjust;

        /**
         * Wraps the nullable label; callers test for presence before using it, and an empty value
         * means the request must be finished through applyLoadResult.
         */
        protected Optional<PricerLabel> getPl() {
            return Optional.ofNullable(pl);
        }
    }

    /**
     * Acquires the barcode lock and returns the label for the request, taken from the catalog or
     * created through createLabel. The lock is deliberately not released here; each caller
     * releases it in its own finally. Every exception is caught and turned into an INTERNAL_ERROR
     * load info with no label.
     */
    private ESLLoadInfo loadLabel(PLRequest request, boolean expectEslLoaded) {
        IConnection trx = null;
        try {
            // The lock is taken before the catalog lookup, so two threads cannot both miss the
            // lookup and create the same label.
            barcodeLock.lock(request.getBarcode());
            // Broadcast barcodes always get a fresh instance here, so they never reach createLabel
            // or the catalog.
            PricerLabel pl = getLoadedLabel(request.getBarcode());
            if (pl != null) {
                log.debug("L67437 : {} ESL loaded already", request.getBarcode());
                Map<ESLState, Long> stateChange = new HashMap<>();

                // A loaded label that is not dirty has not been initialized from the database yet;
                // this happens the first time a cached label is used after it was placed in the
                // catalog without initialization.
                if (!pl.isDirty()) {
                    log.debug("L67438 : {} ESL not intialized from db", request.getBarcode());
                    trx = dbFactory.createConnection();
                    trx.setAutoCommit(false);

                    boolean existsInDb = plDbManager.labelExists(trx, request.getBarcode());
                    // A non-null result means initialization failed; the post-check callback runs
                    // and the failure load info is returned.
                    ESLLoadInfo eslLoad = initializeLabel(trx.getConnection(), pl, existsInDb);
                    // initializeLabel returns null on success and a failure load info otherwise.
                    if(eslLoad != null) {
                        request.getLifeCycleCallbacks().postChecks(new PLLifeCycleCallbacks.PostCheckResponse(ResultCode.SUCCESS, ESLState.WAITING_FOR_UPDATE, trx));
                        return eslLoad;
                    }

                    // A label found in the database moves from WAITING_FOR_UPDATE to OK in the
                    // counters; for example, WFU 10 and OK 5 become 9 and 6 once the deltas are
                    // applied.
                    if (existsInDb) {
                        stateChange.put(ESLState.WAITING_FOR_UPDATE, -1L);
                        stateChange.put(ESLState.OK, 1L);
                    }
                }
                // The post-check callback also runs for labels that were already loaded, carrying
                // a null connection when no initialization was needed.
                request.getLifeCycleCallbacks().postChecks(new PLLifeCycleCallbacks.PostCheckResponse(ResultCode.SUCCESS, ESLState.WAITING_FOR_UPDATE, trx));
                return new ESLLoadInfo(pl, true, ResultCode.SUCCESS, stateChange, 0, 0);
            }

            // A label not in the catalog is created inside its own transaction, with auto-commit
            // off so that the pre-process writes and the state update commit together.
            trx = dbFactory.createConnection();
            trx.setAutoCommit(false);
            ESLLoadInfo eslLoad = createLabel(trx, request, expectEslLoaded);

            Optional<PricerLabel> pl2 = eslLoad.getPl();

            // The commit comes before the counter change and the post-commit callback, so both
            // only happen for work that was actually stored.
            if(pl2.isPresent()) {
                trx.commit();
                adjustCounters(pl2.get(), eslLoad.getStateChange(), eslLoad.getBattStateAdjust(), eslLoad.getIrKeyStateAdjust());
                request.getLifeCycleCallbacks().postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse(ResultCode.SUCCESS));
            } else {
                // When no label could be created, every pre-process write is rolled back.
                trx.rollback();
            }

            return eslLoad;
        } catch (SQLException e) {
            log.error("L67339 : SQLException, message: ", e.getMessage(), e);
            rollbackQuietly(trx);
            return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
        } catch (RuntimeException re) {
            log.error("E44936 : Unexpected error, message: ", re.getMessage(), re);
            rollbackQuietly(trx);
            return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
        } finally {
            // Runs on every path, including the one where trx is still null because the label was
            // already loaded and initialized.
            dbFactory.freeConnection(trx);
        }
    }

    /**
     * Rolls back when a connection exists and only logs a rollback error, so the caller's own
     * error handling continues.
     */
    private void rollbackQuietly(IConnection trx) {
        if (trx != null) {
            try {
                trx.rollback();
            } catch (SQLException e) {
                log.error("L67338 : SQLException, message: ", e.getMessage(), e);
            }
        }
    }

    /**
     * Loads or sets default for label. Sets dirty accordingly. On failure an eslLoad instance is returned.
     */
    private ESLLoadInfo initializeLabel(Connection trx, PricerLabel pl, Boolean existsInDbBeforeCall) {
        // Labels that exist in the database are loaded from it; a failed load returns an
        // INTERNAL_ERROR load info without setting the dirty flag.
        if (existsInDbBeforeCall) {
            log.debug("L67439 : {} Initializing linked ESL.", pl.getBarcode());
            if (!pl.loadEntity(trx)) {
                log.error("L67324 : {} Internal error : Unable to initialize ESL on load.", pl.getBarcode());
                return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
            }
        } else {
            log.debug("L67440 : {} Initializing unlinked ESL.", pl.getBarcode());
            pl.ensureEntity();
        }

        // Dirty ends up true only for a label loaded from the database, which later lets
        // adjustCounters apply battery and IR-key deltas.
        pl.setDirty(existsInDbBeforeCall);
        // Null signals success to both callers.
        return null;
    }

    /**
     * Creates a label for a request that found none in the catalog. runPreProcess runs first on
     * the open transaction; only if it succeeds is an instance built, initialized, given the
     * request type's initial state, and put into the catalog. The caller commits or rolls back
     * depending on whether a label comes back.
     */
    private ESLLoadInfo createLabel(IConnection trx, PLRequest request, boolean expectEslLoaded) throws SQLException {

        if (expectEslLoaded) {
            log.warn("L65518 : Internal warning. Serious internal problem, esl should have been loaded. May be recoverable. Trying to load esl now. PLRequestType: {} Barcode: {}",
                request.getRequestType(), request.getBarcode());
        }

        // No label and no response exist yet, so the pre-process runs with nulls for both.
        PreProcessResultInfo preProcessResult = runPreProcess(trx, request, null, null);
        PricerLabel pl;
        try {
            // A refused pre-process returns its code as the load result, with no label and no
            // counter changes.
            if (!preProcessResult.isSuccess()) {
                return new ESLLoadInfo(null, false, preProcessResult.getCode(), new HashMap<>(), 0, 0);
            }

            log.trace("L67442 : {} creating esl", request.getBarcode());

            // The concrete label class is chosen from the driver features; an unsupported type
            // throws IllegalArgumentException.
            pl = newLabelInstance(request.getBarcode(), deviceCapabilityReader);
            ESLLoadInfo eslLoad = initializeLabel(trx.getConnection(), pl, preProcessResult.isExistsInDBAfterCall());
            if (eslLoad != null) {
                return eslLoad;
            }
            log.debug("D42298 : {} New PL instance created.", request.getBarcode());
            // Writes the initial state of the request type through the same connection, moving the
            // counters from the label's default state to the new one.
            updateState(pl, request.getRequestType().getInitialState(), false, trx.getConnection(), request);
        } finally {
            // The post-check callback runs on every path, success or not, and carries the
            // pre-process code.
            PLLifeCycleCallbacks.PostCheckResponse postCheckResponse = new PLLifeCycleCallbacks.PostCheckResponse(preProcessResult.getCode(), ESLState.WAITING_FOR_UPDATE, trx);
            // For LINK the result is marked intermediate, because the link is only complete once
            // it has been transmitted.
            if (request.isOfType(PLRequestType.LINK)) {
                postCheckResponse.setIntermediateResult(true);
            }
            request.getLifeCycleCallbacks().postChecks(postCheckResponse);
        }

        // The label becomes visible to other threads only after it is fully initialized; the
        // barcode lock is still held here.
        synchronizedLabels.put(pl.getBarcode().getPLId(), pl);
        return new ESLLoadInfo(pl, false, preProcessResult.getCode(), preProcessResult.getStateChange(), preProcessResult.getBattStateAdjust(),
            preProcessResult.getIrKeyStateAdjust());
    }

    /**
     * Result of runPreProcess: the outcome code, whether the label is in the database afterwards,
     * and the counter deltas to apply after commit.
     */
    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    private class PreProcessResultInfo {
        ResultCode code;

        boolean existsInDBAfterCall;

        Map<ESLState, Long> stateChange;

        long battStateAdjust;

        long irKeyStateAdjust;

        public boolean isSuccess() {
            return code.isSuccess();
        }
    }

    /**
     * Moves a label to a new state: the counters are shifted first, the state is then written
     * through the given connection, and a cloud submission follows for writable request types. For
     * example, going from WAITING_FOR_UPDATE to OK with WFU 9 and OK 6 leaves WFU 8 and OK 7.
     * Moving to the same state decrements and increments the same counter, which nets to zero.
     */
    private void updateState(final PricerLabel pl, final ESLState newState, final boolean updateLastTransmissionTime, final Connection trx,
                             final PLRequest request) {
        log.debug("A18546 : {} New state for ESL: {}", pl.getBarcode(), newState);

        // Broadcast labels are not counted, so they never appear in the published state totals.
        if(!pl.getBarcode().isBroadcastESL()) {
            serverStatusService.setValue(ServerStatusSubsystem.PL, pl.getState().getKey(), stateCounters[pl.getState().getId()].decrementAndGet());
            serverStatusService.setValue(ServerStatusSubsystem.PL, newState.getKey(), stateCounters[newState.getId()].incrementAndGet());
        }
        logStateCounters(pl.getBarcode(), stateCounters, batteryCounters, irKeyCounter);

        // Without a request the state is always persisted, even for a broadcast label, and no
        // cloud submission is queued.
        if (request == null) {
            pl.updateState(trx, newState, updateLastTransmissionTime);
            return;
        }

        // With a request, a broadcast label's state is kept only in memory and never written to
        // the database.
        if (pl.getBarcode().isBroadcastESL()) {
            pl.setState(newState);
        } else {
            pl.updateState(trx, newState, updateLastTransmissionTime);
        }

        // Writable request types register the label for cloud submission on the same connection,
        // so the registration commits with the state.
        if (request.getRequestType().isWritable()) {
            cloudApiService.addLabelForSubmission(pl.getBarcode(), trx);
        }
    }

    /**
     * Chooses the priority for the roaming request that follows a NACK. Enum compareTo follows
     * declaration order, so a LINK request whose priority is declared no later than Link gets
     * RoamAfterInteractiveLink, one no later than LinkBatch gets RoamAfterBatchLink, and every
     * other request gets Roaming.
     */
    private TransmissionPriority roamingPriority(PLRequest request) {
        TransmissionPriority prio = TransmissionPriority.Roaming;

        // Both conditions require a LINK request; for other types the priority stays Roaming,
        // whatever the request's own priority.
        if (request.isOfType(PLRequestType.LINK) && request.getPriority().compareTo(TransmissionPriority.Link) <= 0) {
            log.debug("L44584 : {} NACKed request is link, set prio to RoamAfterInteractiveLink", request.getBarcode());
            prio = TransmissionPriority.RoamAfterInteractiveLink;
        } else if (request.isOfType(PLRequestType.LINK) && request.getPriority().compareTo(TransmissionPriority.LinkBatch) <= 0) {
            log.debug("L46497 : {} NACKed request is link, set prio to RoamAfterBatchLink", request.getBarcode());
            prio = TransmissionPriority.RoamAfterBatchLink;
        }

        return prio;
    }

    /**
     * Acts on the command state that a request or response produced. It may drop queued requests
     * in favour of roaming, creates a roaming request after a NACK, runs the response's final
     * task, writes the resolved state, stores response data, and hands on to processQueue. States
     * that wait for the label (roaming or waiting for response) return early without touching the
     * database.
     */
    @Override
    public void handleCommandResponse(PLRequest request, CommandState commandState, PLFTResponse response) {
        // Because broadcast requests return here before any lock is taken, there is nothing to
        // unlock for them.
        if (request.getBarcode().isBroadcastESL()) {
            // Broadcast requests need no request/response handling.
            log.debug("L65665 : {} Request/Response handling not needed for Broadcast requests. Ignoring.", request.getBarcode());
            return;
        }

        log.debug("L65547 : {} Command processing. Responds with status: {}", request.getBarcode(), commandState);

        try {
            // Locks through loadLabel again; the unlock is in the outer finally of this method.
            ESLLoadInfo load = loadLabel(request, true);
            if (!load.getPl().isPresent()) {
                applyLoadResult(request, load);
                return;
            }

            PricerLabel pl = load.getPl().get();

            if (response != null) {
                // Any response ends the label's busy period, except a roaming request whose
                // response is still roaming.
                pl.setBusy(false);
                if (request.isOfType(PLRequestType.ROAMING) && response.isRoaming()) {
                    // if it is still roaming, it is still noted as busy
                    pl.setBusy(true);
                }
            }

            // Runs only when requests are queued while the label is going to roaming or is in it;
            // ordinary queued requests are dropped, and termination or property-update requests
            // stop the scan.
            if (pl.peekRequest() != null && (
                    commandState == CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE || commandState == CommandState.NACK_RESPONSE_SEND_TO_ROAMING)) {
                pl.setBusy(true);
                // check if there are termination commands that should not be silently overwritten.
                PLRequest peek;
                while ((peek = pl.peekRequest()) != null) {
                    // Requests that are neither terminal nor property updates are dropped and
                    // notified with SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING.
                    if (!peek.getRequestType().isTerminal() && !peek.getRequestType().isPropertyUpdate()) {
                        PLRequest req = pl.pollRequest();  // dropped
                        log.debug("L44661 : {} Response handling aborted of {} due to roaming.", request.getBarcode(), peek);
                        req.notifyDone(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
                    } else {
                        // While still roaming, the arbitrator is told to act as on an ack and the
                        // method returns; the queued termination request stays in place.
                        if (commandState == CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE) {
                            // make a NACK in the arb
                            log.debug("L44662 : {} Forced NACK requested.");
                            transmissionRequestService.getRoamArbitrator().onEslAck(request.getBarcode());
                            return;
                        } else {
                            // can finish the last request -> so fall through to case DONE_PROCESS_NEXT
                            commandState = CommandState.DONE_PROCESS_NEXT;
                            // After a NACK the current request is closed as DONE_PROCESS_NEXT, so
                            // that processQueue can start the queued termination request.
                            break;
                        }
                    }
                }
            }

            // ROAMING-WAIT and WAITING_FOR_RESPONSE return without database work;
            // DONE_PROCESS_NEXT, NACK and FAILED continue to the transaction below.
            switch (commandState) {
                case ESL_IN_ROAMING_WAITING_FOR_RESPONSE:
                    request.notifyDone(ResultCode.SUCCESS, ESLState.ROAMING);
                    return;
                case DONE_PROCESS_NEXT:
                    log.debug("L67398 : {} Request processed, status=DONE_PROCESS_NEXT.", pl.getBarcode());
                    break;
                // A NACK replaces the request with a ROAMING request that remembers the original
                // type and roam stage; every other queued request is dropped first.
                case NACK_RESPONSE_SEND_TO_ROAMING:
                    // A forced update that was already in a roam stage and still got no answer has
                    // its verification ping reset.
                    if (request.isOfType(PLRequestType.FORCED_UPDATE) && request.getRoamStage() != null) {
                        log.debug("D43984 : {} The label was found in roaming but did not respond during forced update", request.getBarcode());
                        plDbManager.resetVerificationPing(request.getBarcode());
                    }
                    PLRequest roamRequest = new PLRequest(PLRequestType.ROAMING, request.getBarcode(), roamingPriority(request));
                    roamRequest.addCommandData(new RoamCommandData(request.getRequestType()));
                    roamRequest.setRoamStage(request.getRoamStage());
                    log.debug("L42931 : {} Roaming command created and queued.", request.getBarcode());
                    pl.dropAllRequestsForRoaming();
                    pl.enqueueRequest(roamRequest);
                    break;
                // The request is still in flight; only the before-transmission callback runs, and
                // state and queue stay as they are.
                case WAITING_FOR_RESPONSE:
                    request.getLifeCycleCallbacks().beforeTransmission(new PLLifeCycleCallbacks.BeforeTransmissionResponse(ESLState.WAITING_FOR_UPDATE));
                    return;
                // FAILED notifies the request with UNKNOWN but still continues, so the failed
                // state is persisted and the queue moves on.
                case FAILED:
                    request.notifyDone(ResultCode.UNKNOWN, ESLState.FAILED);
                    break;
                default:
                    log.error("L44654 : Internal error, forgotten case");
            }

            // One transaction covers the final task, the state write, the response data and the
            // queue step.
            IConnection trx = null;
            try {
                trx = dbFactory.createConnection();
                trx.setAutoCommit(false);
                QueryExecutor qe = new QueryExecutor(trx.getConnection());

                // Only a response can carry a final task; when the task reports failure the
                // command state becomes FAILED, so the resolved state reflects the failure.
                if (response != null) {
                    FinalTaskPLRequest task = response.getFinalTaskRequest();

                    if (task != null) {
                        // The final task runs before the state is resolved, so its deltas and its
                        // outcome are known first.
                        PLRequestTaskResult data = task.finish(qe, response, pl, commandState);
                        if (data.getResult().isSuccess()) {
                            adjustCounters(pl, data.getStateChangeOnCommit(), data.getBattStateAdjust(), data.getIrKeyStateAdjust());
                        } else {
                            commandState = CommandState.FAILED;
                        }
                    }
                }

                // The request type maps the command state to the label state; the
                // last-transmission time is updated only if the request was actually transmitted.
                updateState(pl, request.getRequestType().resolveState(commandState), request.isTransmitted(), qe.getConnection(), request);

                // Response lists and response info are stored only for completed requests, and the
                // requester is told the new state.
                if (commandState == CommandState.DONE_PROCESS_NEXT) {
                    applyResponseToLabel(pl, response, qe);
                    saveResponseInfo(qe, response != null ? response.getResponseInfoList() : null, pl.getBarcode());
                    request.notifyDone(ResultCode.SUCCESS, pl.getState());
                }

                // processQueue commits the transaction and either starts the next request or
                // releases the label.
                processQueue(pl, qe, trx, request, commandState, response, load);
            } catch (SQLException e) {
                // A database or runtime error rolls back and hands the label to failLabel, which
                // persists FAILED in a separate transaction.
                log.error("E65544 : Critical database error : Unable to handle ESL, message: " + e.getMessage(), e);
                failLabel(request, pl, trx);
            } catch (RuntimeException re) {
                log.error("E44937 : Unexpected error : Unable to handle ESL, message: " + re.getMessage(), re);
                failLabel(request, pl, trx);
            } finally {
                if (trx != null) {
                    dbFactory.freeConnection(trx);
                }
            }
        } finally {
            barcodeLock.unlock(request.getBarcode());
        }
    }

    /**
     * Stores the response lists carried by a ROAMING or LINK response on the label; other request
     * types and a null response change nothing.
     */
    private void applyResponseToLabel(PricerLabel pl, PLFTResponse response, QueryExecutor qe) {
        // response is optional
        if (response == null) {
            return;
        }
        PLRequestType requestType = response.getRequestType();
        if (requestType == PLRequestType.ROAMING ) {
            // on roam it stores the response lists of the roam request
            pl.saveResponses(qe, ((PLFTRequestDataRoam) PLFTRequestDataFactory.getData(response.getPlftRequest())).getResponseInfoLists());
        } else if (requestType == PLRequestType.LINK) {
            // on link it stores the single link result
            pl.saveResponseList(qe, response.getResponseInfoList(), true);
        }
    }

    /**
     * Saves the response info list as a string on the label's row. Broadcast barcodes and null or
     * empty lists are skipped, so no row is touched for them.
     */
    public void saveResponseInfo(QueryExecutor jdbcExecutor, ResponseInfoList responseInfoList, ValidESLBarcode barcode) {
        if (barcode.isBroadcastESL() || responseInfoList == null || responseInfoList.size() <= 0) {
            return;
        }

        plDbManager.updateTrxResponseList(responseInfoList.toString(), barcode.getPLId(), jdbcExecutor);

    }

    /**
     * Gives up on a label after an error: the failing transaction is rolled back and freed, and
     * FAILED is then written in a new transaction. After the commit the request is notified, the
     * label leaves the catalog, its queued requests fail, and its images are removed.
     */
    private void failLabel(PLRequest request, PricerLabel pl, IConnection trx) {

        // The rollback error is only logged, so the label is still marked as failed.
        try {
            if (trx != null) {
                trx.rollback();
            }
        } catch (SQLException e1) {
            log.error("L67335 : SQL Exception, message: " + e1.getMessage(), e1);
        }

        if (trx != null) {
            dbFactory.freeConnection(trx);
        }

        // A fresh connection is used, because the old one was rolled back and released above.
        IConnection t = null;
        try {
            log.debug("L44594 : {} Trying to fail ESL", request.getBarcode());
            t = dbFactory.createConnection();

            t.setAutoCommit(false);
            QueryExecutor qe = new QueryExecutor(t.getConnection());
            // FAILED is written through updateState, so the counters move to FAILED as well.
            updateState(pl, ESLState.FAILED, false, qe.getConnection(), request);
            qe.commit_transaction();

            request.notifyDone(ResultCode.INTERNAL_ERROR, ESLState.FAILED);
            // The label is removed only after the commit, so a label that failed to persist stays
            // in the catalog.
            synchronizedLabels.remove(pl.getBarcode().getPLId());
            pl.failAllRequests();

            imageService.removeImages(request.getBarcode());
        } catch (SQLException e2) {
            // If even this transaction fails, the error is logged; the request is not notified and
            // the label stays loaded.
            log.error("L44593 : Trying to fail ESL, unable to due to: ", e2.getMessage(), e2);
        } finally {
            dbFactory.freeConnection(t);
        }
    }

    /**
     * Starts at most one queued request, or decides what happens to the idle label. It locks the
     * barcode again for its own duration and commits through qe and trx, which callers open on the
     * same connection. The old request, if any, is notified with the label's new state either here
     * or in the loop.
     */
    private void processQueue(PricerLabel pl, QueryExecutor qe, IConnection trx, PLRequest oldRequest, CommandState state, PLFTResponse response,
                              ESLLoadInfo load) throws SQLException {

        barcodeLock.lock(pl.getBarcode());
        try {
            PLRequest nextRequest = pl.peekRequest();

            // Continues while a request is queued, unless the label waits for specific request ids
            // and the head of the queue is not one of them; for example, with waited ids {7} and a
            // head request that is not a waited-for one, the loop stops at once.
            while (nextRequest != null && !(!nextRequest.isWaitingForNextId() && pl.hasWaitForNextIds())) {
                log.debug("L44562 : {} Next request to be processed: {}, is a nextCommand: {}, ESL Waiting For id: {}",
                    pl.getBarcode(), nextRequest, nextRequest.isWaitingForNextId(), pl.hasWaitForNextIds());

                // The peeked request is removed now; if pre-processing fails it is notified and
                // not put back.
                nextRequest = pl.pollRequest();

                QueryExecutor jdbcExecutor;
                // The state moves to the next request's initial state and is committed before the
                // pre-process, so the old request is told the state the label is actually
                // entering.
                if (oldRequest != null) {
                    log.debug("L67124 : {} Setting PL state to next request initial state", oldRequest.getBarcode());
                    updateState(pl, nextRequest.getRequestType().getInitialState(), oldRequest.isTransmitted(), qe.getConnection(), oldRequest);
                    qe.commit_transaction();
                    oldRequest.notifyDone(ResultCode.SUCCESS, pl.getState());
                    jdbcExecutor = new QueryExecutor(trx.getConnection());
                } else {
                    log.debug("L44705 : {} Setting PL state to next request initial state", pl.getBarcode());
                    updateState(pl, nextRequest.getRequestType().getInitialState(), false, qe.getConnection(), nextRequest);
                    qe.commit_transaction();
                    jdbcExecutor = new QueryExecutor(trx.getConnection());
                }

                // Link and unlink requests waiting in the queue are pre-processed now, against the
                // label that is already loaded.
                PreProcessResultInfo preProcess = runPreProcess(trx, nextRequest, pl, response);
                // On failure the pre-process writes are rolled back, the old request's resolved
                // state is written again, and the loop moves on to the next queued request.
                if (!preProcess.isSuccess()) {
                    jdbcExecutor.rollback();
                    qe = new QueryExecutor(trx.getConnection());

                    if (oldRequest != null) {
                        updateState(pl, oldRequest.getRequestType().resolveState(state), oldRequest.isTransmitted(), qe.getConnection(), oldRequest);
                    }

                    nextRequest.notifyDone(preProcess.getCode(), pl.getState());
                    nextRequest = pl.peekRequest();
                    continue;
                }

                // Counters and the post-commit callback follow the commit, as in loadLabel.
                jdbcExecutor.commit_transaction();

                // The IR-key delta comes from the load info, while the state and battery deltas
                // come from the pre-process.
                adjustCounters(pl, preProcess.getStateChange(), preProcess.getBattStateAdjust(), load.getIrKeyStateAdjust());
                nextRequest.getLifeCycleCallbacks().postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse(ResultCode.SUCCESS));

                // The label stays in the catalog with this request as current, and the generator
                // queue executes it.
                pl.setCurrentRequest(nextRequest);
                log.debug("L65548 : {} Queueing next request from esl queue, next request: {}", nextRequest.getBarcode(), nextRequest);
                generatorQueue.enqueue(nextRequest);
                log.debug("D65521 : {} Instance not removed from catalog.", pl.getBarcode());

                // Only one request is started per call; the rest wait until its response is
                // handled.
                return;
            }

            // A label that waits for specific request ids stays loaded in WAITING_FOR_UPDATE with
            // no current request, until the waited-for request arrives through cancelRequest.
            if (pl.hasWaitForNextIds()) {
                if (nextRequest != null) {
                    // Got a request, but it was not the one it waited for
                    log.debug("L44603 : {} ESL has next request, but not a waited for, keeping ESL loaded, but not queing up a PLRequest.", pl.getBarcode());
                } else {
                    // This load command had no next request, but it expected one..
                    log.debug("L44604 : {} ESL has no next request, but is waiting for a PLRequest, keeping ESL loaded.", pl.getBarcode());
                }

                updateState(pl, ESLState.WAITING_FOR_UPDATE, false, qe.getConnection(), oldRequest);

                pl.setCurrentRequest(null);

                log.debug("L44605 : {} Instance not removed from catalog. Hard WfU state set.", pl.getBarcode());
            } else if (pl.isBusy()) {
                // A busy label that has run out of work is put back into roaming: its state
                // becomes WAITING_FOR_UPDATE and a new ROAMING request is queued with the label
                // registered as a waiter.
                log.debug("L44674 : {} ESL was in roaming (or was supposed to go to roaming) but the interrupting request caused no transmission. No remaining queued up request, sending to roaming.",
                    pl.getBarcode());

                updateState(pl, ESLState.WAITING_FOR_UPDATE, false, qe.getConnection(), oldRequest);

                pl.setCurrentRequest(null);

                log.debug("L44675 : {} Instance not removed from catalog. Hard WfU state set.", pl.getBarcode());

                // put a roaming request again
                PLRequest roamRequest = new PLRequest(PLRequestType.ROAMING, pl.getBarcode(), TransmissionPriority.Roaming);
                roamRequest.registerWaiter(pl);
                requestQueue.enqueue(roamRequest);
            } else {
                // With nothing queued, nothing waited for and not busy, the label leaves the
                // catalog; a later request loads it again.
                log.debug("L44563 : {} No next request on queue", pl.getBarcode());

                pl.setCurrentRequest(null);
                synchronizedLabels.remove(pl.getBarcode().getPLId());
                log.debug("D44057 : {} Instance removed from catalog", pl.getBarcode());
            }

            // Commits whatever the branch above wrote, before the old request is notified.
            qe.commit_transaction();

            if (oldRequest != null) {
                oldRequest.notifyDone(ResultCode.SUCCESS, pl.getState());
            }

        } finally {
            log.debug("L44512 : Current catalog size: {}", new Supplier[]{synchronizedLabels::size});
            barcodeLock.unlock(pl.getBarcode());
        }
    }

    /**
     * Applies counter deltas and publishes the new values. State deltas are skipped for broadcast
     * labels; battery and IR-key deltas apply only to dirty labels and only when non-zero. A
     * battery delta goes to the label's current battery state; for example, +1 with battery
     * UNKNOWN raises the UNKNOWN counter by one.
     */
    private void adjustCounters(PricerLabel pl, Map<ESLState, Long> stateChange, long battStateAdjust, long irKeyStateAdjust) {
        log.trace("L44694 : {} Adjusting state counters.", pl.getBarcode());

        // The broadcast check sits inside the lambda, so it skips each entry of the map one by
        // one.
        stateChange.forEach((s, l) -> {
            if (pl.getBarcode().isBroadcastESL()) {
                return;
            }
            stateCounters[s.getId()].addAndGet(l);
            serverStatusService.setValue(ServerStatusSubsystem.PL, s.getKey(), stateCounters[s.getId()].get());
        });

        if (pl.isDirty() && battStateAdjust != 0) {
            updateBatteryStatus(Collections.singletonList(new BatteryStatusChange(pl.getBatteryState(), battStateAdjust)));
        }
        if (pl.isDirty() && irKeyStateAdjust != 0) {
            serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS, irKeyCounter.addAndGet(irKeyStateAdjust));
        }

        logStateCounters(pl.getBarcode(), stateCounters, batteryCounters, irKeyCounter);
    }

    /**
     * Enqueues an asynchronous request.
     */
    @Override
    public void cancelRequest(PLRequest request) {
        // Accepts a new request. A label not yet loaded is created and the request executes at
        // once; for a loaded label the request is dropped, turned into a roaming action, run
        // immediately or queued, depending on the label's state and waited-for ids. Broadcast
        // requests and requests without a driver are settled before any lock is taken.
        PLRequestType rt = request.getRequestType();

        // A request type that declares a data class must carry data of that class; if it does not,
        // an IllegalArgumentException is thrown before any state changes.
        if ((rt.getDataClass() != null) && (!request.hasCommandData(rt.getDataClass()))) {
            log.error("L67325 : {} Internal Error: Request Type {} requires extra data of type: {}, not provided!",
                request.getBarcode(), rt, rt.getDataClass());
            throw new IllegalArgumentException("Internal Error: Request Type requires extra data");
        }

        // Broadcast requests skip the catalog and the lock and go straight to the generator queue.
        if (request.getBarcode().isBroadcastESL()) {
            generatorQueue.enqueue(request);
            return;
        }

        // Requests for barcodes without a driver are notified with ERROR_INVALID_PL_PRODUCT and
        // state FAILED.
        if(!request.hasDriver()) {
            log.warn("L44287 : {} Trying to use an ESL for which there is no driver.", request.getBarcode());
            request.notifyDone(ResultCode.ERROR_INVALID_PL_PRODUCT, ESLState.FAILED);
            return;
        }

        try {
            // The false flag means the label is not expected to be loaded yet, so createLabel does
            // not warn when it creates one.
            ESLLoadInfo load = loadLabel(request, false);

            if (!load.getPl().isPresent()) {
                applyLoadResult(request, load);
                return;
            }

            PricerLabel pl = load.getPl().get();

            // A label that was already loaded is busy with another request, so the new one must be
            // dropped, rerouted or queued; a freshly created label runs the request at once.
            if (load.isWasAlreadyLoaded()) {
                log.debug("L65555 : {} Adding request to internal ESL queue: {}", request.getBarcode(), request);

                // While the label is roaming, no request is queued in the normal way: each case
                // below decides what happens and returns.
                if (pl.getState() == ESLState.ROAMING) {
                    // Acknowledged request types cannot run on a roaming label and are dropped.
                    if (rt.isAcknowledged()) {
                        log.debug("L65657 : {} Dropping request of type: {} the esl is roaming. Type not permissible to run on roaming esl.",
                            request.getBarcode(), request);
                        request.notifyDone(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, pl.getState());
                    } else {
                        // Terminal and property-update requests are kept, and a NACK is issued so
                        // roaming continues; the current request takes the label's priority, which
                        // now includes the new request.
                        if (rt.isTerminal() || rt.isPropertyUpdate()) {
                            if (!pl.enqueueRequest(request)) {
                                log.warn("L44658 : {} Internal error, unlink/link request {} dropped. ESL not unlinked/linked.", request.getBarcode(), request);
                                return;
                            }
                            // do a NACK, so that roam will still continue
                            transmissionRequestService.getRoamArbitrator().onEslAck(request.getBarcode());

                            PLRequest r = pl.getCurrentRequest();
                            if(r != null) {
                                r.changePriority(r, pl.getPriority(), r);
                            }
                            pl.setBusy(true);
                        }
                        else if (request.isOfType(PLRequestType.FORCED_UPDATE)) {
                            // drop this forced update since the barcode is roaming and do a roam sweep for it.
                            log.debug("L44652 : {} {} dropped as ESL is in roam state. Performing roam sweep and resetting level.", request.getBarcode(), request);

                            // A forced update is dropped and a fresh roam sweep is started at the
                            // request's priority.
                            transmissionRequestService.getRoamArbitrator().restartRoam(
                                    request.getBarcode(),
                                    request.getPriority());
                            request.notifyDone(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
                        } else {
                            log.debug("L44653 : {} {} dropped as ESL is in roam state. Performing roam ping in home trx group", request.getBarcode(), request);

                            // Every other request type is dropped and replaced by a roam ping in
                            // the label's home trx group, or the back office group when the label
                            // has none.
                            TrxGroup group;
                            if(pl.getHomeTrxGroup() != null) {
                                group = pl.getHomeTrxGroup();
                            } else {
                                group = TrxGroup.fromDepartment(linkDepartmentService.getBackOffice());
                            }

                            transmissionRequestService.getRoamArbitrator().pingWithGroup(
                                    request.getBarcode(),
                                    group,
                                    request.getPriority());
                            request.notifyDone(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
                        }
                    }
                    return;
                }

                // Handles labels that are waiting for specific request ids; the four combinations
                // of "has a current request" and "is a waited-for id" are covered below.
                if (pl.hasWaitForNextIds()) {
                    boolean hasReq = (pl.getCurrentRequest() != null);

                    // A waited-for request on an idle label is queued and started at once through
                    // processQueue, in its own transaction.
                    if (!hasReq && pl.isWaitForNextId(request.getRequestId())) {
                        log.debug("L44543 : {} Has no currently executing request (but is loaded) and the waited-for request arrived for execution. Executing request: {}",
                            request.getBarcode(), request);
                        pl.removeWaitForNextId(request.getRequestId());

                        // Should execute immed
                        IConnection trx = null;
                        try {
                            trx = dbFactory.createConnection();
                            trx.setAutoCommit(false);
                            QueryExecutor qe = new QueryExecutor(trx.getConnection());

                            pl.enqueueRequest(request);
                            // No old request and no command state are passed, so processQueue only
                            // moves the label to the new request's initial state.
                            processQueue(pl, qe, trx, null, null, null, loadedResult(pl));
                        } catch (SQLException e) {
                            log.error("L44557 : Critical database error : Unable to update state, message: " + e.getMessage(), e);
                            failLabel(request, pl, trx);
                        } catch (RuntimeException re) {
                            log.error("L44938 : Unexpected error : Unable to update state, message: " + re.getMessage(), re);
                            failLabel(request, pl, trx);
                        } finally {
                            if (trx != null) {
                                dbFactory.freeConnection(trx);
                            }
                        }
                        return;

                    } else if (!hasReq && !pl.isWaitForNextId(request.getRequestId())) {
                        // This case and the next two only log, or clear the waited-for id, and
                        // then fall through to the normal enqueue below.
                        log.debug("L44544 : {} Has no current executing request (but is loaded). This request is not the one waited-for. Adding request to esl queue: {}",
                            request.getBarcode(), request);
                    } else if (hasReq && pl.isWaitForNextId(request.getRequestId())) {
                        log.debug("L44546 : {} Is executing command. Waited-for request arrived, adding to head of queue.", request.getBarcode());
                        pl.removeWaitForNextId(request.getRequestId());
                    } else if (hasReq && !pl.isWaitForNextId(request.getRequestId())) {
                        log.debug("L44545 : {} Is executing command. Waiting for: {}, adding {} to queue", request.getBarcode(), pl.getWaitForNextIds(), request);
                    }
                }

                // A successful enqueue may raise the label's priority; when it is now ahead of the
                // current request's priority, the current request is moved up to it.
                if (pl.enqueueRequest(request)) {
                    TransmissionPriority newPrio = pl.getPriority();
                    if (pl.getCurrentRequest() != null && newPrio.compareTo(pl.getCurrentRequest().getPriority()) < 0) {
                        PLRequest r = pl.getCurrentRequest();
                        if(r != null) {
                            r.changePriority(r, newPrio, r);
                        }
                    }
                }
            } else {
                // A newly created label has no other work, so the request becomes current and goes
                // straight to the generator queue.
                log.debug("L65654 : {} No current request for ESL, executing request: {}", request.getBarcode(), request);
                pl.setCurrentRequest(request);
                generatorQueue.enqueue(request);
            }
        } finally {
            barcodeLock.unlock(request.getBarcode());
        }
    }

    /**
     * Assigns the label's home trx group to the request, or the back office group when the label has none.
     * Link/unlink requests and requests that already have a trx group are left as they are.
     */
    protected void ensureTrxGroup(PLRequest request, PricerLabel pl){

        if (request.getRequestType().isLinkOrUnlink() || request.getTrxGroup() != null) {
            return;
        }

        if (pl.getHomeTrxGroup() != null){
            request.setTrxGroup(pl.getHomeTrxGroup());
        } else {
        	request.assignBackOfficeGroup();
        }
    }

    /**
     * Used when loading fails with INTERNAL_ERROR: on a fresh connection it asks pricerLabelDao to
     * remove the label for the barcode, and an SQL error is only logged.
     */
    private void markFailedInDb(PLRequest request) {
        IConnection antiTrx = null;
        try {
            antiTrx = dbFactory.createConnection();
            pricerLabelDao.removeWithConnection(antiTrx.getConnection(), request.getBarcode());
        } catch (SQLException e) {
            log.warn("L45144 : Critical database error : Unable to update ESL state to FAILED, message: " + e.getMessage(), e);
        } finally {
            dbFactory.freeConnection(antiTrx);
        }
    }

    /**
     * Chooses the label class from the default driver's features. D1, DM and IR_KEY are checked
     * before the broadcast test, so a broadcast barcode whose driver has one of these features
     * gets a plain PricerLabel. An unsupported type is logged and throws IllegalArgumentException.
     */
    private PricerLabel newLabelInstance(ValidESLBarcode barcode, DeviceCapabilityReaderInternal deviceCapabilityReader) {
        EslDriverType driverType = deviceCapabilityReader.getDefaultDriver(barcode);

        if (driverType.hasFeature(EslFeature.D1, barcode) || driverType.hasFeature(EslFeature.DM, barcode) || driverType.hasFeature(EslFeature.IR_KEY, barcode)) {
            return new PricerLabel(barcode, commonServices);
        }

        if (barcode.isBroadcastESL()) {
            return new BroadcastPricerLabel(barcode, commonServices);
        }

        if (driverType.hasFeature(EslFeature.POSTER, barcode)) {
            return new PosterPricerLabel(barcode, commonServices);
        }

        log.error("L65153 : Internal error, unhandled esl type: " + driverType.getName());
        throw new IllegalArgumentException("Internal error, unhandled esl type: " + driverType);
    }

    /**
     * Broadcast barcodes are never cached: each call builds and loads a new instance with no
     * connection, and all other barcodes are looked up in the catalog by PL id.
     */
    private PricerLabel getLoadedLabel(ValidESLBarcode barcode) {
        if (barcode.isBroadcastESL()) {
            return createAndInitLabel(null, barcode);
        }
        return synchronizedLabels.get(barcode.getPLId());
    }

    /**
     * Builds the label instance and loads its entity through the given connection; the loadEntity
     * result is ignored here.
     */
    private PricerLabel createAndInitLabel(Connection conn, ValidESLBarcode barcode) {
        PricerLabel pl = newLabelInstance(barcode, deviceCapabilityReader);
        pl.loadEntity(conn);
        return pl;
    }

    /**
     * Returns a label freshly loaded from the database and not registered in the catalog, or null
     * after any SQL or runtime error.
     */
    @Override
    public PricerLabel findLabel(ValidESLBarcode barcode) {
        IConnection trx = null;

        try {
            trx = dbFactory.createConnection();
            return createAndInitLabel(trx.getConnection(), barcode);
        } catch (SQLException e) {
            log.error("L67341 : SQLException, message: " + e.getMessage(), e);
            return null;
        } catch (RuntimeException re) {
            log.error("L44939 : Unexpected error, message: " + re.getMessage(), re);
            return null;
        } finally {
            dbFactory.freeConnection(trx);
        }
    }

    /**
     * Reports true while any label is in the catalog, meaning some label still has queued, current
     * or waited-for work.
     */
    @Override
    public boolean isBusy() {
        return !synchronizedLabels.isEmpty();
    }

    /**
     * Result of preparing an unlink: the outcome, the model and trx group for the follow-up
     * request, the items left linked, the initial task, and the concrete request type the unlink
     * turns into.
     */
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Data
    private static class UnlinkResultData {
        ResultCode linkResult;

        ConfigId modelId;

        TrxGroup trxGroup;

        Map<Integer, ValidItemId> linkOrder;

        InitalTaskPLRequest task;

        /**
         * Not final, because runPreProcess may change UPDATE into FORCED_UPDATE after this object
         * is built.
         */
        @NonFinal
        PLRequestType newType;

        /**
         * Builds a failure result; runPreProcess reads only the code from such a result.
         */
        public UnlinkResultData(ResultCode result) {
            this(result, null, null, null, null, null);
        }

        public boolean isSuccess() {
            return linkResult.isSuccess();
        }
    }

    /**
     * Result of a link attempt: the outcome, the model used, the items linked by position, and the
     * trx group parsed from the request, if any.
     */
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Data
    private static class LinkResultData {
        ResultCode linkResult;

        ConfigId modelId;

        Map<Integer, ValidItemId> linkOrder;

        TrxGroup trxGroup;

        public LinkResultData(ResultCode result) {
            this(result, null, null, null);
        }

        public boolean isSuccess() {
            return linkResult.isSuccess();
        }
    }

    /**
     * Unlink for IR keys: it fails with ERROR_NO_LINK when the label has no links, and otherwise
     * turns into UNLINK_INIT_FINDING_LINKED with the request's trx group, no model and no initial
     * task.
     */
    private UnlinkResultData prepareUnlinkResult(IConnection trx, ValidESLBarcode eslBarcode, LinkTrxGroup plTrxGroup) {
        if (!plDbManager.hasLinks(trx.getConnection(), eslBarcode)) {
            return new UnlinkResultData(ResultCode.ERROR_NO_LINK);
        }

        UnlinkTransmissionInfo ti = createUnlinkTrxGroup(eslBarcode, plTrxGroup, false);
        return new UnlinkResultData(ResultCode.SUCCESS, null, ti.getTrxGroup(), null, null, PLRequestType.UNLINK_INIT_FINDING_LINKED);
    }

    /**
     * Decides how a non-IR-key unlink proceeds. A label with no links gets an arbitrary unlink
     * (UNLINK_INIT_FINDING_NOT_LINKED). Removing one position from a multi-item label that has
     * several items becomes an UPDATE with the remaining items. Every other case becomes a full
     * unlink with InitialTaskUnlink.
     */
    private UnlinkResultData prepareUnlink(IConnection trx, LinkTrxGroup plTrxGroup, boolean unlinkFromBackOffice, Integer linkOrder, PLRequest request)
            throws SQLException {
        ValidESLBarcode eslBarcode = request.getBarcode();

        try {
            // Every unlink needs a back office link department; without one the request is refused
            // before the database is read.
            if(linkDepartmentService.getBackOffice() == null) {
                return new UnlinkResultData(ResultCode.ERROR_NO_BACKOFFICE_LINK_DEPARTMENT);
            }
            MultiLink multiLink = plDbManager.loadMultiLink(trx.getConnection(), eslBarcode);

            // A multi-link loaded for this PL id but carrying a different barcode means the id is
            // shared, and the request is refused with ERROR_DUPLICATE_PLID.
            if(multiLink != null && !multiLink.getBarcode().equals(eslBarcode)) {
                return new UnlinkResultData(ResultCode.ERROR_DUPLICATE_PLID);
            }

            if (multiLink == null) {
                // Posters cannot be unlinked when they have no link.
                if (request.hasFeature2(EslFeature.POSTER, eslBarcode)) {
                    return new UnlinkResultData(ResultCode.ERROR_NO_LINK);
                }
                UnlinkTransmissionInfo ti = createUnlinkTrxGroup(eslBarcode, plTrxGroup, unlinkFromBackOffice);
                return new UnlinkResultData(
                    ResultCode.SUCCESS,
                    null,
                    ti.getTrxGroup(),
                    null,
                    new InitialTaskForArbitraryUnlink(),
                    PLRequestType.UNLINK_INIT_FINDING_NOT_LINKED);
            }

            // A link order is checked only when given; without one the whole label is unlinked.
            if (linkOrder != null) {
                ESLModel eslModel = configurationService.getModel(multiLink.getConfigId());
                if (eslModel.isMultiItemSupported()) {
                    // The position must exist in the model, except for poster displays, whose
                    // positions are not limited to the model's.
                    if (!eslModel.getLinkPositions().contains(linkOrder) && eslModel.getProduct().getDisplayType() != EslDisplayType.POSTER) {

                        log.debug("D65483 : Invalid link order provided. Does not exist in model.");
                        return new UnlinkResultData(ResultCode.ERROR_INVALID_LINK_POSITION_PROVIDED);
                    }

                    if (!(multiLink.getItemIds().containsKey(linkOrder))) {
                        return new UnlinkResultData(ResultCode.ERROR_NO_LINK);
                    }

                    // With several items linked, only the given position is removed; for example,
                    // items {1: A, 2: B} and order 2 leave {1: A}, and the request becomes an
                    // UPDATE using the existing model and trx group.
                    if (multiLink.getItemIds().size() > 1) {
                        log.debug("L65460 : {} Unlinking parts of a multi-item model. Unlinking posistion: " + linkOrder, eslBarcode);

                        InitialTaskForUnlinkResultingInUpdate task = new InitialTaskForUnlinkResultingInUpdate(Collections.singletonList(linkOrder));
                        Map<Integer, ValidItemId> itemIds = new HashMap<>(multiLink.getItemIds());
                        itemIds.remove(linkOrder);
                        return new UnlinkResultData(ResultCode.SUCCESS, multiLink.getConfigId(), multiLink.getTrxGroup(), itemIds, task, PLRequestType.UPDATE);
                    }
                } else if (linkOrder > 0) {
                    // Non-multi-item models accept only order 0 or below; a positive order is
                    // refused, and order 0 falls through to a full unlink.
                    log.debug("L65488 : Unlinking with specified linkorder > 0 when the ESL is linked to a non multi item model, barcode: "
                        + eslBarcode + " linkorder: " + linkOrder);
                    return new UnlinkResultData(ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
                }
            }

            // A single-item or last-position unlink removes everything; the trx group result may
            // report that the department was switched to the default.
            InitialTaskUnlink task = new InitialTaskUnlink();
            UnlinkTransmissionInfo trans = createUnlinkTrxGroup(eslBarcode, plTrxGroup, unlinkFromBackOffice);
            return new UnlinkResultData(trans.getResult(), null, trans.getTrxGroup(), null, task, PLRequestType.UNLINK_INIT_FINDING_LINKED);
        } catch (UnknownDeviceType ue) {
            return new UnlinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
        }
    }

    /**
     * Links an IR key without a model. Any existing link refuses the request; otherwise the label
     * row is created, or its properties are cleared, and a link with config id -1, item id "-1"
     * and order 0 is inserted. The trx group comes from the request's trx group name.
     */
    private LinkResultData linkWithoutModel(IConnection trx, ValidESLBarcode eslBarcode, boolean first, PLRequestTypeDataLink data) throws SQLException {

        if (plDbManager.loadMultiLink(trx.getConnection(), eslBarcode) != null) {
            return new LinkResultData(ResultCode.ERROR_LABEL_ALREADY_LINKED);
        }

        if (!first) {
            // existing label entry: clear its properties
            plDbManager.replaceLabelProperties(trx, eslBarcode, new ArrayList());
        } else {
            // A new IR key gets its label row with status byte 1 and the barcode's PL type id.
            irKeyDbManager.insertPricerLabel(trx, (byte) 1, eslBarcode, eslBarcode.getPLTypeId());
        }

        ConfigId modelId = new ConfigId(-1);
        ValidItemId itemId = new ValidItemId("-1");

        Link newLink = new Link(eslBarcode, itemId, modelId, 0, true);
        irKeyDbManager.insertLink(trx.getConnection(), newLink, Collections.EMPTY_LIST);

        Map<Integer, ValidItemId> itemIdMap = new HashMap<>();
        itemIdMap.put(0, itemId);

        TrxGroup trxGroup = TrxGroup.parseLinkTrxGroup(data.getLinkTrxGroupName());
        return new LinkResultData(ResultCode.SUCCESS, modelId, itemIdMap, trxGroup);
    }

    /**
     * Validates and writes a model link for a label, all on the caller's transaction. It resolves
     * the model and the link position, checks whether moving an existing link is allowed, deletes
     * a replaced link, inserts the new one and creates or updates the label row. The returned code
     * distinguishes a plain link from a relink to a new item and from a department switched to the
     * default.
     */
    private LinkResultData linkLabel(IConnection trx, ValidESLBarcode eslBarcode, boolean first, PLRequestTypeDataLink data, PricerLabel pl)
            throws SQLException {

        // The type id must be known to the configuration, and a product must exist for the
        // barcode.
        if (!configurationService.isValidTypeId(eslBarcode.getPLTypeId())) {
            log.info("L65266 : Trying to link unsupported ESL Type : " + eslBarcode.getPLTypeId());
            return new LinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
        }

        if (!configurationService.hasProduct(eslBarcode)) {
            return new LinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
        }

        // Ghost entries are removed before the multi-link is read, so they do not count as
        // existing links.
        if (plDbManager.removeGhostEntries(trx.getConnection(), eslBarcode, deviceCapabilityReader)) {
            log.debug("L44696 : {} Removed ghostlinks.", eslBarcode);
        }

        MultiLink multiLink = plDbManager.loadMultiLink(trx.getConnection(), eslBarcode);

        // A link loaded for this PL id but with a different barcode is refused with
        // ERROR_DUPLICATE_PLID.
        if (multiLink != null && !multiLink.getBarcode().equals(eslBarcode)) {
            return new LinkResultData(ResultCode.ERROR_DUPLICATE_PLID);
        }

        // Model resolution: the requested model first; otherwise the existing multi-item model if
        // the label has links; otherwise the product's default model.
        ConfigId modelId = data.getModelId();
        if (modelId == null) {
            if (multiLink != null && multiLink.getLinkCount() > 0) {
                ConfigId id = multiLink.getConfigId();
                ESLModel eslModel = configurationService.getModel(id);
                if (eslModel != null && eslModel.isMultiItem()) {
                    modelId = id;
                }
            }
        }

        // A requested model that the product does not support is refused with ERROR_INVALID_MODEL,
        // as is a product without a default model.
        ESLProduct eslProduct = configurationService.getProduct(eslBarcode);
        if (modelId == null) {
            ESLModel eslModel = eslProduct.getDefaultModel();
            if (eslModel == null) {
                log.error("E44148 : No model supplied and product : " + eslProduct.getId() + " does not have a default model");
                return new LinkResultData(ResultCode.ERROR_INVALID_MODEL);
            }

            modelId = eslModel.getId();
        } else if (!eslProduct.isModelSupported(modelId)) {
            log.trace("T43999 : Model not supported/does not exist: " + modelId);
            return new LinkResultData(ResultCode.ERROR_INVALID_MODEL);
        }

        // For non-poster products the link order must be a position of a multi-item model, or null
        // or 0 for a single-item model.
        Integer linkOrder = data.getLinkParameters().getLinkOrder();
        ESLModel eslModel = configurationService.getModel(modelId);
        if (eslProduct.getDisplayType() != EslDisplayType.POSTER) {
            if (eslModel.isMultiItemSupported() && linkOrder != null) {
                Set<Integer> linkPositions = eslModel.getPriceView(configurationService.getDescription(), false).getLinkPosistions();
                if (!linkPositions.contains(linkOrder)) {
                    log.debug("D65482 : Invalid link order provided. Does not exist in model.");
                    return new LinkResultData(ResultCode.ERROR_INVALID_LINK_POSITION_PROVIDED);
                }
            } else if (!eslModel.isMultiItemSupported() && linkOrder != null && linkOrder != 0) { // If null is specified as link order, default is 0 therefore need to add here
                log.debug("D65453 : Linkorder other than null or 0 specified for non multi item link request.");
                return new LinkResultData(ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
            }
        }
        // The request's allowMovingPL wins; otherwise the system parameter for DM or SEGMENT
        // applies, and a null default for other display types counts as false.
        Boolean allowMovingPL = Boolean.TRUE.equals(data.getAllowMovingPL().orElseGet(moveAllowedSupplier(eslProduct.getDisplayType())));
        ResultCode rcode = ResultCode.SUCCESS;
        Link relinkOld = null;

        Map<Integer, ValidItemId> multiLinks = new HashMap<>();
        ValidItemId itemId = data.getItemId();

        // Relinking a label that already has links; switching between different models is refused
        // when either model is multi-item, except on poster displays.
        if (multiLink != null) {
            ESLModel previousLinkModel = configurationService.getModel(multiLink.getConfigId());

            if ((previousLinkModel.isMultiItem() || eslModel.isMultiItem()) && !previousLinkModel.equals(eslModel)
                    && eslProduct.getDisplayType() != EslDisplayType.POSTER) {
                return new LinkResultData(ResultCode.ERROR_MODEL_CHANGE_NOT_ALLOWED);
            }

            // Existing items are copied so that the result lists every position once the new item
            // is added.
            multiLinks.putAll(multiLink.getItemIds());

            if (eslModel.isMultiItem()) {
                //Multi Item supported ESL linking request
                log.debug("L65459 : {} Linking using a multi-item model: {}", eslBarcode, eslModel.getId());
                // An explicit position that is already taken needs allowMovingPL; the old link at
                // that position is then scheduled for deletion, and a different master id yields
                // SUCCESS_LABEL_POSITION_RELINKED_TO_NEW_ITEM.
                if (linkOrder != null) {
                    if (multiLink.getItemIds().keySet().contains(linkOrder)) {
                        if (!allowMovingPL) {
                            log.debug("D65441 : {} Trying to relink multi link label with item {}. The position is linked and allowmovingpl is false.",
                                eslBarcode, itemId);
                            return new LinkResultData(ResultCode.ERROR_MULTI_ITEM_POSITION_ALREADY_LINKED);
                        } else if (!(itemId.getMasterId().equalsIgnoreCase(multiLink.getItemIds().get(linkOrder).getMasterId()))) {
                            log.debug("D65452 : {} ESL posisiton is going to be relinked to another.", eslBarcode);
                            rcode = ResultCode.SUCCESS_LABEL_POSITION_RELINKED_TO_NEW_ITEM;
                        }
                        // Moving ESL - unlink the old link
                        relinkOld = new Link(eslBarcode, multiLink.getItemIds().get(linkOrder), modelId, linkOrder, true);
                    }
                } else if (eslModel.isPosterModel()) {
                    // Poster models append after the highest position in use; for example,
                    // positions {0, 1, 4} give order 5.
                    linkOrder = Collections.max(multiLink.getItemIds().keySet()) + 1;
                } else {
                    // Other multi-item models take the first free position; for example, positions
                    // {1, 2, 3} with {1, 3} taken give 2, and a label with every position taken is
                    // refused.
                    Set<Integer> linkPositions = eslModel.getPriceView(configurationService.getDescription(), false).getLinkPosistions();
                    if (linkPositions.size() == multiLink.getLinkCount()) {
                        log.debug("D65442 : {} Trying to relink multi link label with item {}. The ESL is full and no link order is provided.",
                            eslBarcode, itemId);
                        return new LinkResultData(ResultCode.ERROR_MULTI_ITEM_LINK_ESL_FULL_NO_LINK_POSITION_PROVIDED);
                    }

                    linkPositions.removeAll(multiLink.getItemIds().keySet());
                    linkOrder = linkPositions.iterator().next();
                }
            } else { // Multi link pl linking with non multi item model
                // Non-multi-item models always use order 0; any other order is refused.
                if (linkOrder != null) {
                    if (linkOrder != 0) {
                        log.debug("D65489 : {} Linkorder other than null or 0 specified for non multi item link request.", eslBarcode);
                        return new LinkResultData(ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
                    }
                } else {
                    linkOrder = 0;
                }

                // Check for Allow moving PL
                if (!allowMovingPL) {
                    // Relinking a single-item label requires allowMovingPL; the old link at order
                    // 0 is then scheduled for deletion, and a different master id yields
                    // SUCCESS_LABEL_RELINKED_TO_NEW_ITEM.
                    log.trace("T43996 : Trying to relink label: " + eslBarcode + " with item " + itemId
                        + ". Already linked to item: " + multiLink.getItemIds().values().iterator().next());
                    // if moving a linked PL is not allowed, return an error
                    return new LinkResultData(ResultCode.ERROR_LABEL_ALREADY_LINKED);
                } else {
                    // Moving ESL - unlink old link
                    if (!(itemId.getMasterId().equalsIgnoreCase(multiLink.getItemIds().values().iterator().next().getMasterId()))) {
                        log.debug("D42302 : {} PL is going to linked with the another item ", eslBarcode);
                        rcode = ResultCode.SUCCESS_LABEL_RELINKED_TO_NEW_ITEM;
                    }
                    relinkOld = new Link(eslBarcode, multiLink.getItemIds().get(linkOrder), modelId, 0, true);
                }

            }
        } else {
            // For a first link without an order, a non-poster multi-item model uses its first link
            // position, or 0 if it has none, and every other model uses 0.
            if (linkOrder == null) {
                if (eslModel.isMultiItemSupported() && !eslModel.isPosterModel()) {
                    linkOrder = eslModel.getPriceView(configurationService.getDescription(), false)
                        .getLinkPosistions()
                        .stream()
                        .findFirst()
                        .orElse(0);
                } else {
                    linkOrder = 0;
                }
            }
        }

        // The new item replaces any item already recorded at that position.
        multiLinks.put(linkOrder, itemId);

        EslDriverType driver = commonServices.getDevCap().getExtendedDriver(eslBarcode);

        // Linking needs at least one link department in the system.
        if (linkDepartmentService.getAllDepartments().isEmpty()) {
            log.trace("L45777 : No link department is found in the system for linking PL: {}", eslBarcode);
            return new LinkResultData(ResultCode.ERROR_NO_LINK_DEPARTMENTS);
        }

        int numPages = deviceCapabilityReader.getDeviceCapabilities(eslBarcode.getPLTypeId()).getDefaultDriver().getNoOfPages();

        //Delete existing link if the request is moving PL
        if (relinkOld != null) {

           	// Deleting the old link tolerates a link that has already gone and a link whose item
           	// is missing; any other failure aborts the link with that code.
           	ResultCode res = plDbManager.deleteLink(trx.getConnection(), relinkOld);

           	if (res == ResultCode.ERROR_NO_LINK) {
           		log.debug("D44107 : The link disappeared.");
           	} else if (res == ResultCode.ERROR_NO_SUCH_ITEM) {
           		log.warn("W44106 : There appear to be no corresponding item to that link. Was consistency error, old link removed, problem fixed");
           	} else if (!res.isSuccess()) {
           		return new LinkResultData(res);
           	}
           	// The status history is cleared only when a link is replaced.
           	plDbManager.deleteStatusHistoryForLabel(eslBarcode, new QueryExecutor(trx.getConnection()));
        }

        // insert or update pricer label link entry
        Link newLink = new Link(eslBarcode, itemId, modelId, linkOrder, data.getLinkParameters().getVisible());
        // The request's properties are stored with the link and again on the label row below.
        List properties = data.getEslProperties();
        plDbManager.insertLink(trx.getConnection(), newLink, properties);
        // On posters every link of the label is moved to the new model, so all positions share one
        // model.
        if (eslProduct.getDisplayType() == EslDisplayType.POSTER) {
            // posters: update the model on all links of the label
            plDbManager.updateModelOnAllLinks(trx, newLink.getConfigId(), newLink.getBarcode().getPLId());
        }

        // get trx group
        TrxGroup trxGroup = null;
        // An explicit trx group name is parsed; if there is none but a department was specified, a
        // plain SUCCESS becomes SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT, while relink codes
        // take precedence.
        if(data.getLinkTrxGroupName() != null) {
            trxGroup = TrxGroup.parseLinkTrxGroup(data.getLinkTrxGroupName());
        } else if(rcode == ResultCode.SUCCESS && data.getLinkTrxGroup() != null && data.getLinkTrxGroup().isLinkDepartmentSpecified()) {
            rcode = ResultCode.SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT;
        }

        // A first link creates the label row with status byte 1 and the driver-specific registers:
        // DM takes its page count from the ESL type, D1 from the device capabilities, and posters
        // need none.
        if (first) {
            log.debug("L67435 : {} First link, creating entry in PRICERLABEL table.", eslBarcode);
            plDbManager.saveLabel(trx, eslBarcode, (byte) 1, properties);

            if (driver.hasFeature(EslFeature.DM, eslBarcode)) {
                ESLType eslType = configurationService.getType(eslBarcode.getPLTypeId());
                dmDbManager.insertRegisters(trx.getConnection(), eslBarcode, eslType.getDriver().getNoOfPages());
            } else if (driver.hasFeature(EslFeature.D1, eslBarcode)) {
                 d1DbManager.insertRegisters(trx.getConnection(), eslBarcode, numPages);
            } else if (driver.hasFeature(EslFeature.POSTER, eslBarcode)) {
                // no specific DB operation needed.
                log.trace("L67399 : {} No need to create poster in db", eslBarcode);
            } else {
                log.error("E44000 : Internal error. Trying to link label type that is not handled: " + driver.getName());
            }
        } else {
            // An existing label gets its properties replaced; drivers with separate keycode frames
            // have the keycode status reset to -1 on the loaded instance, or through the DAO when
            // no instance exists yet.
            log.debug("L67436 : {} Existing link, updating entry in PRICERLABEL table.", eslBarcode);
            plDbManager.replaceLabelProperties(trx, eslBarcode, properties);

            if(driver.hasFeature(EslFeature.SEPARATE_KEYCODE_FRAMES, eslBarcode)) {
                if (pl != null) {
                    pl.setKeycodeStatus(trx.getConnection(), (byte) -1);
                } else {
                    pricerLabelDao.setStatusByBarcode(trx.getConnection(), eslBarcode, (byte) -1);
                }
            }
        }

        log.debug("L45921 : {} Link request completed using trx group {}, result code was '{}'", eslBarcode, trxGroupName(trxGroup), rcode);

        return new LinkResultData(rcode, modelId, multiLinks, trxGroup);

    }

    /**
     * Returns the group's database string for logging, or null when there is no group.
     */
    private String trxGroupName(TrxGroup trxGroup) {
        return trxGroup != null ? trxGroup.toDbString() : null;
    }

    /**
     * Supplies the system default for allowing a linked ESL to be moved, per display type.
     * Display types without such a parameter get null.
     */
    private java.util.function.Supplier<Boolean> moveAllowedSupplier(EslDisplayType displayType) {
        // The supplier is evaluated only when the request gives no allowMovingPL value, so the
        // system parameters are read lazily.
        return () -> {
            switch (displayType) {
                case DM:
                    return systemParameters.getBoolean(SystemParameters.ALLOW_MOVING_PL_DM);
                case SEGMENT:
                    return systemParameters.getBoolean(SystemParameters.ALLOW_MOVING_PL_SEGMENT);
                default:
                    return null;
            }
        };
    }

    /**
     * Returns true when any loaded label has a current request other than ROAMING, or still has
     * queued requests. Iterating a synchronized map's values requires holding the map's monitor,
     * hence the synchronized block.
     */
    @Override
    public boolean isReady() {
        boolean result = false;
        synchronized (synchronizedLabels) {
            result = synchronizedLabels.values().stream().anyMatch(label -> {
                return (label.getCurrentRequest() != null && !label.getCurrentRequest().isOfType(PLRequestType.ROAMING)) || label.hasQueuedRequests();
            });
        }
        return result;
    }

    /**
     * Outcome of choosing a trx group for an unlink: the result code, which may be the
     * switched-to-default variant, and the group, which may be null.
     */
    @Data
    @RequiredArgsConstructor(staticName = "of")
    private static class UnlinkTransmissionInfo {
        private final ResultCode result;

        private final TrxGroup trxGroup;
        
        public boolean isSuccess() {
            return result.isSuccess();
        }
    }

    /**
     * Parses the trx group from the request's link trx group. When no group results but a
     * department was specified, the code becomes SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT; for
     * example, a specified department with no group name gives that code and a null group.
     */
    private UnlinkTransmissionInfo createUnlinkTrxGroup(ValidESLBarcode barcode, LinkTrxGroup plTrxGroup, boolean unlinkFromBackOffice) {

        TrxGroup trxGroup = null;

        ResultCode result = ResultCode.SUCCESS;

        if (plTrxGroup != null && plTrxGroup.getTrxGroup() != null) {
            // set trx group from request
            trxGroup = TrxGroup.parseLinkTrxGroup(plTrxGroup.getTrxGroup());
            log.debug("L45825 : {} Creating TrxGroup {} for unlink from linkTrxGroup {}", barcode, trxGroup != null? trxGroup.toKeyString() : "", plTrxGroup);
        }

        if (trxGroup == null && plTrxGroup != null && plTrxGroup.isLinkDepartmentSpecified()) {
            // tell request sender that department was switched to default request group
            result = ResultCode.SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT;
        }
        return UnlinkTransmissionInfo.of(result, trxGroup);
    }

    /**
     * Logs the counters through suppliers, so the values are only read when debug logging is
     * enabled.
     */
    private static void logStateCounters(ValidESLBarcode barcode, AtomicLong[] stateCounters, AtomicLong[] batteryCounters, AtomicLong irKeyCounter) {
        log.debug("L67472 : {} State content change, esl: [OK|WFU|R|F]-[{}|{}|{}|{}], battery: [OK|LOW|U]-[{}|{}|{}], irKeys: [{}]", new Supplier[]{
            () -> barcode,
            () -> stateCounters[ESLState.OK.getId()],
            () -> stateCounters[ESLState.WAITING_FOR_UPDATE.getId()],
            () -> stateCounters[ESLState.ROAMING.getId()],
            () -> stateCounters[ESLState.FAILED.getId()],
            () -> batteryCounters[ESLBatteryState.OK.getId()],
            () -> batteryCounters[ESLBatteryState.LOW.getId()],
            () -> batteryCounters[ESLBatteryState.UNKNOWN.getId()],
            () -> irKeyCounter});
    }

    /**
     * A counter change for one battery state: the delta is added to that state's counter and may
     * be negative.
     */
    @Data
    public static class BatteryStatusChange {
        private final ESLBatteryState state;

        private final long delta;

        /**
         * The constructor properties let bean tooling map the state and delta properties to the
         * constructor arguments.
         */
        @ConstructorProperties({"state", "delta"})
        public BatteryStatusChange(ESLBatteryState state, long delta) {
            this.state = state;
            this.delta = delta;
        }

        public ESLBatteryState getState() {
            return state;
        }

        public long getDelta() {
            return delta;
        }
    }

    /**
     * Applies each change in list order and publishes every counter right after its own change, so
     * a list with two changes for the same state publishes twice.
     */
    @Override
    public void updateBatteryStatus(List<BatteryStatusChange> changeList) {
        changeList.forEach(c -> {
            Long value = batteryCounters[c.getState().getId()].addAndGet(c.getDelta());
            serverStatusService.setValue(ServerStatusSubsystem.PL, c.getState().getKey(), value);
        });
    }

    /**
     * Fills the diagnostics with each loaded label's own diagnostics and the lock diagnostics; a
     * runtime error during collection is reported as its full stack trace instead.
     */
    @Override
    public void addDiagnosticsInfo(final DiagnosticsInfo diagnosticsInfo) {
        try {
            DiagnosticsInfoPLLifeCycleService dii = new DiagnosticsInfoPLLifeCycleService();

            ArrayList labelInfos = new ArrayList<>();
            // Reads the backing map directly rather than the synchronized view.
            loadedLabels.values().forEach(l -> labelInfos.add(l.getDiagnosticsInfo()));
            dii.setLoadedPricerLabels(labelInfos);
            dii.setLockService(barcodeLock.getLockDiagnostics());

            diagnosticsInfo.setLifeCycleService(dii);
        } catch (RuntimeException re) {
            diagnosticsInfo.setLifeCycleService(new DiagnosticsInfoPLLifeCycleService(ExceptionUtils.getFullStackTrace(re)));
        }
    }

    /**
     * Returns false when the label is in the catalog; otherwise returns true exactly when the
     * database has no multi-link for the barcode. The check runs under the barcode lock, which is
     * released in the finally.
     */
    @Override
    public boolean hasPendingRequest(ValidESLBarcode barcode) {
        try {
            barcodeLock.lock(barcode);
            if (synchronizedLabels.containsKey(barcode.getPLId())) {
                return false;
            }
            return plDbManager.getMultiLink(barcode) == null;
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    /**
     * Exposes the same lock instance used by this service, so callers outside it can serialize on
     * the same barcodes.
     */
    @Override
    public BarcodeLock getBarcodeLock() {
        return barcodeLock;
    }
}
