/*
 * Executes back-office item commands (setting a global server parameter, updating an item,
 * deleting an item, reporting a parse failure), and each ends by firing the command's lifecycle
 * callbacks with a result code. An update is parsed into an ItemUpdateRequest on the calling
 * thread and then runs as a FutureTask on one of two executors. That task chooses between a timed
 * update, whose future valid-from time is stored for later, and a normal update written now. After
 * a successful write, linked labels get UPDATE or PRELOAD requests on the shared PLRequestQueue,
 * or the update entry's history lock is released when no label is linked. The two date formats are
 * shared static state guarded by one lock.
 */
package se.tortevio.esl.backoffice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.backoffice.exception.SyntaxErrorException;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.ItemUpdateResponse;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.util.CompletedFuture;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeSetGlobal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 *
 * Service for executing BackOffice item commands.
 *
 */
@Service("BackOfficeItemService")
class BackOfficeItemService extends AbstractBackOfficeCommandService {

    private static final Logger log = LogManager.getLogger(BackOfficeItemService.class);

    @Autowired
    private ItemServiceInternal itemService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    /**
     * Lifecycle callback factory.
     */
    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    /**
     * Source of the multi-links for an item, used to check whether an item is linked, to find
     * labels to update or preload, and to pass barcodes to deleteBarcodes.
     */
    @Autowired
    private PricerLabelServiceInternal pLSubsystem;

    /**
     * Gives each label's extended driver and feature set, which decide whether a label is
     * preloaded.
     */
    @Autowired
    private DeviceCapabilityReaderInternal devCap;
    @Autowired
    private ESLConfigurationServiceInternal eslConfigurationService;

    /**
     * Supplies two policies used here: whether updates to unlinked items are rejected, and what to
     * do with an update for an unknown item.
     */
    @Autowired
    private PfiConfigurationService pfiConfigurationService;

    /**
     * Receives the id and value pairs stored by setGlobalParameter.
     */
    @Autowired
    private ServerPropertyServiceInternal serverProperty;

    /**
     * Receives the count of price-changed labels after each normal update.
     */
    @Autowired
    private BackOfficeStatisticsServiceInternal statisticsService;

    /**
     * Runs update tasks of commands not marked sequential.
     */
    @Autowired
    private BackOfficeThreadPoolExecutor threadPoolExecutor;

    /**
     * Runs update tasks of commands marked sequential.
     */
    @Autowired
    private BackOfficeSingleThreadPoolExecutor singleThreadPoolExecutor;

    /**
     * Releases the history lock of an update entry when no label request will be queued for it.
     */
    @Autowired
    private BackOfficeHistoryService backOfficeHistoryService;

    /**
     * Both formats are shared statics and are used only inside parseDate, under the isoDateFormat
     * lock; the ISO-style pattern uses 24-hour time.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Date format using the current locale.
    private static final DateFormat localeDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
            Locale.getDefault(Locale.Category.FORMAT));

    /**
     * Looks up the ids of the system-defined parameter id and value properties and reads both
     * values from the command. It then either stores the pair as a server property or reports a
     * semantic error, and every outcome is reported only through the callbacks.
     */
    void setGlobalParameter(BackOfficeSetGlobal setGlobal) {
        BackOfficePlLifeCycleCallbacks callback = lifeCycleCallbacksFactory.create(setGlobal);
        ItemPropertyId idPropertyId = itemPropertyService.getProperty(SystemDefinedItemProperty.SYSTEM_PARAMETER_ID).getId();
        ItemPropertyId valuePropertyId = itemPropertyService.getProperty(SystemDefinedItemProperty.SYSTEM_PARAMETER_VALUE).getId();

        String globalId = getProperty(setGlobal, idPropertyId);
        String globalValue = getProperty(setGlobal, valuePropertyId);

        // A null, empty or whitespace-only id is rejected, while an empty value string passes and
        // is stored as given.
        if (globalId == null || globalValue == null || globalId.trim().length() == 0) {
            triggerAllCallbacks(callback, ResultCode.ERROR_SEMANTIC_ERROR);
        } else {
            serverProperty.setProperty(globalId, globalValue);
            triggerAllCallbacks(callback, ResultCode.SUCCESS);
        }
    }

    /**
     *
     * Updates an item
     *
     * @param itemUpdate
     * @return The number of ESL:s affected by this update
     */
    Future<Integer> itemUpdate(BackOfficeItemUpdate itemUpdate) {

        // Parsing runs on the calling thread before any task is queued, so truncation and
        // unknown-property logging happen even when the update is then rejected below.
        final ItemUpdateRequest itemUpdateRequest = parseItemUpdateCommand(itemUpdate);
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(itemUpdate);

        // When configured to reject updates on unlinked items, an item with no multi-links fails
        // with ERROR_NO_LABELS_LINKED and an already-completed future of 0, and no task is queued.
        if (pfiConfigurationService.isRejectUpdateOnUnlinked()
                && pLSubsystem.getMultiLinks(itemUpdateRequest.getItemId()).isEmpty()) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_NO_LABELS_LINKED);
            return new CompletedFuture<Integer>(0);
        }
        // The task's value is the number of labels queued for update; each error path reports
        // through the callbacks and yields 0 rather than failing the future.
        FutureTask<Integer> task = new FutureTask<>(()-> {
                try {
                    // isTimedUpdate may remove a past valid-from property from the request, or
                    // throw SyntaxErrorException for an unparseable date, which the first catch
                    // turns into that exception's result code.
                    if (isTimedUpdate(itemUpdateRequest)) {
                        return executeTimedUpdate(itemUpdateRequest, callbacks);
                    } else {
                        return executeNormalUpdate(itemUpdateRequest, callbacks, itemUpdate.getBackOfficeCommand().getSource());
                    }
                } catch (SyntaxErrorException e) {
                    log.debug("L52702 : Syntax error in update.", e);
                    triggerAllCallbacks(callbacks, e.getResultCode());
                } catch (RuntimeException e) {
                    log.error("L52681 : Unexpected exception when executing update.", e);
                    triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
                }
                return 0;
        });
        // The FutureTask itself is returned so that callers can wait for the label count.
        if (itemUpdate.isSequential()) {
            singleThreadPoolExecutor.execute(task);
        } else {
            threadPoolExecutor.execute(task);
        }
        return task;
    }

    /**
     * Always returns 0; the outcome is reported only through the callbacks.
     */
    int delete(BackOfficeItemDelete itemDelete) {

        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(itemDelete);
        // The raw id is used without the length truncation applied in update parsing.
        ItemId itemId = new ItemId(itemDelete.getItemId());

        if (!itemService.itemExists(itemId)) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            return 0;
        } else {
            try {
                // The source's interactive flag is passed on to the delete.
                ResultCode result = itemService.deleteItem(itemService.getValidItemId(itemId),
                        itemDelete.getBackOfficeCommand().getSource().isInteractive());
                if (result.isSuccess() || result == ResultCode.ERROR_NO_LINK) {
                    // A "No link" error is reported as a successful delete.
                    triggerAllCallbacks(callbacks, ResultCode.SUCCESS);
                    return 0;
                } else {
                    triggerAllCallbacks(callbacks, result);
                    return 0;
                }
            } catch (Exception e) {
                // Any exception, checked or runtime, is reported as a server failure.
                triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
                return 0;
            }
        }
    }

    /**
     *
     * Parses a Back-office command into a request that different methods in the {@link ItemServiceInternal} and get
     * and update items can use.
     *
     * @param itemUpdate
     *            The Back-office command to parse
     */
    private ItemUpdateRequest parseItemUpdateCommand(BackOfficeItemUpdate itemUpdate) {
        // Properties are keyed by name, so when one command updates the same property twice only
        // the last value is kept.
        Map<ItemPropertyName, ItemPropertyValue> itemProperties = new HashMap<>();
        // Stays null unless a SIC_NUMBER property appears; a later SIC property replaces an
        // earlier list, and an empty SIC value gives an empty but non-null list.
        List<String> sics = null;

        String itemId = itemUpdate.getItemId();
        int itemIdMaxSize = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getSize();
        // Example: with a maximum size of 13, a 14-character id keeps its first 13 characters, and
        // the truncated id is the one looked up and updated.
        if (itemId.length() > itemIdMaxSize) {
            itemId = itemId.substring(0, itemIdMaxSize);
            log.info("L52689 : Truncating item id " + itemId);
        }
        ValidItemId validItemId = itemService.getValidItemId(itemId);

        for (BackOfficePropertyUpdate propUpdate : itemUpdate.getPropertyUpdates()) {
            ItemProperty prop = null;
            log.trace("L90169 : item property update: {}", propUpdate);

            // Find the item property to update.
            if (propUpdate instanceof BackOfficeNamedPropertyUpdate) {
                String name = ((BackOfficeNamedPropertyUpdate) propUpdate).getName();
                // Named updates resolve by property name and numbered ones by property number; an
                // unknown name or number is only logged and that property update is skipped.
                prop = itemPropertyService.getProperty(name);
                if (prop == null) {
                    log.info("L52626 : Unknown item property name: {}", name);
                }
            } else if (propUpdate instanceof BackOfficeNumberedPropertyUpdate) {
                // Numbered property
                int number = ((BackOfficeNumberedPropertyUpdate) propUpdate).getNumber();
                prop = itemPropertyService.getProperty(number);
                if (prop == null) {
                    log.info("L52627 : Unknown item property number: {}", number);
                }
            }
            if (prop != null) {
                String propName = prop.getName();
                String value = propUpdate.getValue();
                // Values longer than the property's size are cut to that size; the command's
                // truncated flag limits the warning to one per back-office data file instead of
                // one per value.
                if (value.length() > prop.getSize()) {
                    value = value.substring(0, prop.getSize());
                    log.info("L52690 : Truncating item property: " + propName + " item: " + validItemId.getMasterId()
                            + " value: " + value);
                    if (!itemUpdate.getBackOfficeCommand().isTruncated()) {
                        itemUpdate.getBackOfficeCommand().setTruncated(true);
                        log.warn("W10258 : Item data truncated (only one warning for each backoffice file): "
                                + itemUpdate.getBackOfficeCommand().getDataFileName());
                    }
                }
                SystemDefinedItemProperty systemDef = prop.getSystemDefinition();
                // The SIC value is a whitespace-separated list; splitting on single whitespace
                // characters leaves empty tokens for runs of spaces, which are skipped, so "A  B"
                // becomes A and B, each cut to the item-id size.
                if (systemDef != null && systemDef == SystemDefinedItemProperty.SIC_NUMBER) {
                    sics = new ArrayList<String>();
                    for (String sic : value.split("\\s")) {
                        if (!sic.isEmpty()) {
                            if (sic.length() > itemIdMaxSize) {
                                sic = sic.substring(0, itemIdMaxSize);
                                log.info("L52691 : Truncating sic on item: " + validItemId.getMasterId() + " value: "
                                        + value);
                            }
                            sics.add(sic);
                        }
                    }
                } else if (systemDef != null && systemDef == SystemDefinedItemProperty.VALID_FROM) {
                    // The valid-from value is kept as an ordinary property here; isTimedUpdate
                    // later reads it and decides whether the update is timed.
                    itemProperties.put(new ItemPropertyName(prop.getName()),
                            new ItemPropertyValue(prop.getId(), value));
                } else {
                    // Regular property.
                    if (value.length() > prop.getSize()) {
                        log.info("L52678 : Value for item property {} on item {} was truncated.", prop.getName(),
                                validItemId.getMasterId());
                    }
                    itemProperties.put(new ItemPropertyName(prop.getName()),
                            new ItemPropertyValue(prop.getId(), value));
                }
            }

        }

        // Built from the truncated id, the collected properties and the SIC list, which is null
        // when no SIC property was given.
        return new ItemUpdateRequest(validItemId, itemProperties, sics);
    }

    /**
     *
     * Returns true if this update request is a timed update.
     *
     * Throws a SyntaxErrorException if the valid from time can not be parsed.
     */
    boolean isTimedUpdate(ItemUpdateRequest update) {
        // A valid-from time strictly after now makes the update timed; a time at or before now is
        // removed so that the normal update does not store it.
        ItemPropertyId validFromPropId = itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();
        if (update.containsProperty(validFromPropId)) {
            try {
                Date validFrom = parseDate(update.getPropertyValue(validFromPropId));
                if (validFrom.after(new Date())) {
                    return true;
                } else {
                    // This changes the request passed in, which is the same object the task then
                    // hands to executeNormalUpdate.
                    update.removeProperty(validFromPropId);
                    return false;
                }
            } catch (ParseException e) {
                throw new SyntaxErrorException("Invalid date format for timed update.",
                        ResultCode.ERROR_INVALID_DATE_FORMAT, e);
            }
        } else {
            return false;
        }
    }

    /**
     *
     * Executes a timed update.
     *
     */
    private int executeTimedUpdate(ItemUpdateRequest updateRequest, BackOfficePlLifeCycleCallbacks callbacks) {

        // Reached only after isTimedUpdate returned true, so the value parsed once already; it is
        // parsed again here to get the Date.
        ItemPropertyId validFromPropId = itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();
        final ItemUpdateResponse response = new ItemUpdateResponse(updateRequest.getItemId());

        // Any SIC property, even an empty one, makes this combination fail, since sics is non-null
        // once a SIC property has been parsed.
        if (updateRequest.getSics() != null) {
            log.debug("L52704 : Error: SIC updates and timed updates can not be combined.");
            response.setResultCode(ResultCode.ERROR_SIC_TIMED_UPDATE_ERROR);
            executeAllCallbacks(callbacks, response);
            return 0;
        }

        Date timedUpdate;
        try {
            timedUpdate = parseDate(updateRequest.getPropertyValue(validFromPropId));
        } catch (ParseException e) {
            log.debug("L52705 : Invalid date format.");
            response.setResultCode(ResultCode.ERROR_INVALID_DATE_FORMAT);
            executeAllCallbacks(callbacks, response);
            return 0;
        }

        // A missing item is first created with an empty property map and no SICs, so the timed
        // update is added to an item that exists.
        boolean newItem = !itemService.itemExists(updateRequest.getItemId());

        try {
            if (newItem) {
                processRequestForNewItem(response, null, new ItemUpdateRequest(updateRequest.getItemId(),
                        Collections.EMPTY_MAP));
            }
            // Callbacks fire with success before preloading, and the return is 0 because no label
            // is updated now; preLoadLabels then queues PRELOAD requests for eligible linked
            // labels.
            itemService.addTimedUpdate(updateRequest, timedUpdate);

            response.setResultCode(ResultCode.SUCCESS);
            executeAllCallbacks(callbacks, response);

            preLoadLabels(updateRequest.getItemId(), callbacks);
            return 0;
        } catch (ItemException e) {
            log.debug("L52703 : Error while updating item <" + updateRequest.getItemId() + "> in database: "
                    + e.getMessage(), e);
            // An ItemException from creation or from storing the timed update is reported as
            // ERROR_ITEM_DOES_NOT_EXIST.
            response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            executeAllCallbacks(callbacks, response);
            return 0;
        }
    }

    /**
     *
     * Executes a regular (non timed) update.
     *
     */
    private int executeNormalUpdate(ItemUpdateRequest updateRequest, BackOfficePlLifeCycleCallbacks callbacks,
            BackOfficeCommandSource source) {

        // items counts the labels queued for update and feeds both the return value and the
        // statistics.
        final ItemUpdateResponse response = new ItemUpdateResponse(updateRequest.getItemId());

        boolean newItem = !itemService.itemExists(updateRequest.getItemId());
        int items = 0;
        ItemUpdateInfo itemUpdateInfo;
        boolean priceChanged = false;

        // For a new item the creation response is reported and no label is queued, so items stays
        // 0 and nothing is added to the statistics.
        if (newItem) {
            int retries = 0;
            // Lock conflicts are retried every 10 ms; retries++ compares before it increments, so
            // the exception is thrown on the 100,001st failure, after at least 1,000 seconds of
            // sleep.
            while (true) {
                try {
                    processRequestForNewItem(response, updateRequest.getSics(), updateRequest);
                    executeAllCallbacks(callbacks, response);
                    break;
                } catch (CannotAcquireLockException e) {
                    if (retries++ == 100_000) {
                        throw new PricerRuntimeException("Can not acquire db lock when updating item.", e);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        // Thread.interrupted() clears the interrupt flag, so an interrupt only
                        // cuts one sleep short and the retry loop goes on.
                        Thread.interrupted();
                    }
                }
            }

        } else {
            try {
                // The current item is read once, before the retry loop, and the same object is
                // passed on each attempt.
                Item item = itemService.getItem(updateRequest.getItemId());
                int retries = 0;
                while (true) {
                    try {
                        itemUpdateInfo = itemService.updateItem(updateRequest, item, updateRequest.getSics());
                        break;
                    } catch (CannotAcquireLockException e) {
                        if (retries++ == 100_000) {
                            throw new PricerRuntimeException("Can not acquire db lock when updating item.", e);
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            Thread.interrupted();
                        }
                    }
                }
                // Sources marked always-update force the item to count as changed, so labels are
                // updated even when the stored data did not change.
                if (source.isAlwaysUpdate()) {
                    itemUpdateInfo.setItemChanged(true);
                }
                priceChanged = itemUpdateInfo.isPriceChanged();
                response.setPriceUpdated(priceChanged);
                response.setItemUpdated(itemUpdateInfo.isItemChanged());

            } catch (ItemException e) {
                log.debug("D18135 : Error while updating item <{}> in database: {}", updateRequest.getItemId(),
                        e.getMessage(), e);
                // Each item exception type maps to its own result code; all of them report through
                // the callbacks and return 0 without touching labels.
                response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                executeAllCallbacks(callbacks, response);
                return 0;
            } catch (ItemSicException e) {
                log.debug("D18341 : Error while updating item <{}> in database, sic error: {}",
                        updateRequest.getItemId(), e.getMessage(), e);
                response.setResultCode(ResultCode.ERROR_SIC_ALREADY_EXISTS);
                executeAllCallbacks(callbacks, response);
                return 0;
            } catch (ItemSicIdExistsAsItemException e) {
                log.debug("D18346 : Error while updating item <{}> in database, sic id exists as item error: {}",
                        updateRequest.getItemId(), e.getMessage(), e);
                response.setResultCode(ResultCode.ERROR_SIC_EXITS_AS_ITEMID);
                executeAllCallbacks(callbacks, response);
                return 0;
            } catch (ItemNameException e) {
                log.debug("L44263 : Invalid item id: {}", updateRequest.getItemId());
                response.setResultCode(ResultCode.ERROR_SYNTAX_ERROR);
                executeAllCallbacks(callbacks, response);
                return 0;
            }

            // Success is reported before labels are queued, and the price-updated flag set above
            // goes with it through executeAllCallbacks.
            response.setResultCode(ResultCode.SUCCESS);
            executeAllCallbacks(callbacks, response);
            if (itemUpdateInfo.isItemChanged()) {
                // If no update was done no need to update the ESL.
                items = updateLabels(updateRequest, callbacks, itemUpdateInfo, source.isInteractive());
            }
        }
        // Only price changes count toward this statistic: 3 labels updated with a price change add
        // 3, and 3 labels updated without one add 0.
        statisticsService.incrementUpdateValues(0, 0, priceChanged ? items : 0);
        return items;
    }

    /**
     *
     * Updates all labels linked to the given item.
     *
     */
    private int updateLabels(ItemUpdateRequest updateRequest, final BackOfficePlLifeCycleCallbacks callbacks,
            ItemUpdateInfo itemUpdateInfo, boolean interactive) {
        // The barcode set collapses duplicate barcodes, while the loop and the returned count
        // cover every link.
        Collection<MultiLink> links = pLSubsystem.getMultiLinks(updateRequest.getItemId());

        if (!links.isEmpty()) {
            // All linked barcodes go to deleteBarcodes as one set before any update request is
            // queued.
            pLSubsystem.deleteBarcodes(links.stream().map(MultiLink::getBarcode).collect(Collectors.toSet()));
            for (MultiLink link : links) {
                ValidESLBarcode eslBarcode = link.getBarcode();
                // Each request gets callbacks built from the update's callbacks plus its barcode,
                // so results are reported per label.
                BackOfficePlLifeCycleCallbacks cbWithBarcode = lifeCycleCallbacksFactory.create(callbacks, eslBarcode);

                PLRequest plRequest = new PLRequest(PLRequestType.UPDATE, eslBarcode,
                        interactive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
                plRequest.setConfigId(link.getConfigId());
                // The transmitted flag carries whether the item's price changed.
                plRequest.setTransmitted(itemUpdateInfo.isPriceChanged());
                plRequest.setLifeCycleCallbacks(cbWithBarcode);

                PLRequestQueue.getInstance().enqueue(plRequest);
            }
            return links.size();
        } else {
            // With no linked label no label callback will follow, so the history lock held for
            // this update entry is released here.
            backOfficeHistoryService.removeUnnecessaryLock(callbacks.getBackofficeUpdateEntryId());
            log.debug("D18139 : No links for item id : " + updateRequest.getItemId());
            return 0;
        }
    }

    /**
     * Queues PRELOAD requests only for linked labels that have the page-switching feature and
     * whose ESL type supports preloading for that barcode; other labels are skipped without a
     * report.
     */
    private void preLoadLabels(ItemId itemId, BackOfficePlLifeCycleCallbacks callbacks) {
        Collection<MultiLink> links = pLSubsystem.getMultiLinks(itemId);

        if (links.isEmpty()) {
            // Same lock release as in updateLabels when no label is linked.
            backOfficeHistoryService.removeUnnecessaryLock(callbacks.getBackofficeUpdateEntryId());
        } else {

            for (MultiLink link : links) {

                ValidESLBarcode eslBarcode = link.getBarcode();
                EslDriverType eslDriverExt = devCap.getExtendedDriver(eslBarcode);
                // The ESL type is found from the label's extended driver type through the
                // configuration service.
                ESLType type = eslConfigurationService.getType(eslDriverExt.getType());

                if (devCap.hasFeature(EslFeature.PAGE_SWITCHING, eslBarcode) && type.supportsPreloading(eslBarcode)) {
                    BackOfficePlLifeCycleCallbacks cbWithBarcode = lifeCycleCallbacksFactory.create(callbacks,
                            eslBarcode);
                    PLRequest request = new PLRequest(PLRequestType.PRELOAD, eslBarcode, TransmissionPriority.Preload);
                    request.setConfigId(link.getConfigId());
                    request.setLifeCycleCallbacks(cbWithBarcode);
                    PLRequestQueue.getInstance().enqueue(request);
                }
            }
        }
    }

    /**
     * Creates the item only when the unknown-item policy equals "Install" exactly, case included.
     * Otherwise, and for each creation exception, it sets a result code on the given response
     * instead of throwing; callers read the response object they passed in.
     */
    private ItemUpdateResponse processRequestForNewItem(ItemUpdateResponse response, List<String> sics,
            ItemUpdateRequest updateRequest) {

        if (!"Install".equals(pfiConfigurationService.getUnknownItemInUpdate())) {
            response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            return response;
        }

        try {
            // The SIC list is passed separately from the request; the timed path passes null and
            // an empty property map.
            ItemUpdateInfo info = itemService.createNewItem(updateRequest, sics);

            // SUCCESS_NEW_ITEM tells creation apart from a plain update, and the changed flags
            // come from the creation info.
            response.setResultCode(ResultCode.SUCCESS_NEW_ITEM);
            response.setItemUpdated(info.isItemChanged());
            response.setPriceUpdated(info.isPriceChanged());
            return response;

        } catch (ItemException e) {
            log.error("E18134 : Error in inserting new item " + updateRequest.getItemId(), e);
            response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            return response;
        } catch (ItemSicException e) {
            log.debug(
                    "D18342 : Error while updating item <" + updateRequest.getItemId()
                            + "> in database, sic error: " + e.getMessage(), e);
            response.setResultCode(ResultCode.ERROR_SIC_ALREADY_EXISTS);
            return response;
        } catch (ItemItemIdExistsAsSicException e) {
            log.debug(
                    "D18347 : Internal error. Error while updating item <" + updateRequest.getItemId()
                            + "> in database, sic error (itemid exists as sic): " + e.getMessage(), e);
            response.setResultCode(ResultCode.ERROR_ITEMID_EXISTS_AS_SIC);
            return response;
        } catch (ItemSicIdExistsAsItemException e) {
            log.debug(
                    "D18348 : Error while updating item <" + updateRequest.getItemId()
                            + "> in database, sic error (sic id exists as item): " + e.getMessage(), e);
            response.setResultCode(ResultCode.ERROR_SIC_EXITS_AS_ITEMID);
            return response;
        } catch (ItemNameException e) {
            log.debug("L44262 : Invalid item id: {}", updateRequest.getItemId());
            response.setResultCode(ResultCode.ERROR_SYNTAX_ERROR);
            return response;
        }
    }

    /**
     * Adapts an ItemUpdateResponse to the callback trigger by passing both the result code and the
     * price-updated flag.
     */
    private void executeAllCallbacks(PLLifeCycleCallbacks callback, ItemUpdateResponse response) {
        triggerAllCallbacks(callback, response.getResultCode(), response.isPriceUpdated());
    }

    /**
     * Tries the fixed ISO-style pattern first and then the default locale's long date-time format.
     * A ParseException escapes only when both fail, and it is the one from the locale format.
     */
    private Date parseDate(String validFrom) throws ParseException {
        // The shared formats are not thread safe and updates run on a thread pool.
        synchronized (isoDateFormat) {
            // Try to parse with different formats.
            try {
                return isoDateFormat.parse(validFrom);
            } catch (ParseException e) {
                return localeDateFormat.parse(validFrom);
            }
        }
    }

    /**
     * Used for entries that could not be parsed: the entry already carries its result code, which
     * is reported unchanged through the entry's callbacks.
     */
    public void handleParsingError(BackOfficeCommandEntry commandEntry) {

        BackOfficePlLifeCycleCallbacks callback = lifeCycleCallbacksFactory.create(commandEntry);
        triggerAllCallbacks(callback, commandEntry.getResultCode());
    }
}
