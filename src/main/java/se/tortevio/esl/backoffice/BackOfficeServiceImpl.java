/*
 * Runs the back office command pipeline and reports on its history. Callers turn items, ESL
 * properties or link properties into a BackOfficeCommand with entries, and queueUpdate persists
 * it, files an EslFuture in commandStatusMap under the command id, and calls releaseSemaphore on
 * the command thread. process later takes the next command, runs it through
 * BackOfficeCommandProcessor, completes and removes the matching future, and asks the result
 * thread to process responses. The history methods delegate to BackOfficeHistoryService and
 * reshape its answers into status objects or plain maps. A scheduled watchdog marks incomplete
 * commands processed when the server is neither busy nor ready.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.esl.util.EslFuture;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiEslUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLinkUpdate;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.statistics.StatisticsServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

/**
 * Registered under the bean name "BackOfficeService"; the autowired constructor supplies every
 * collaborator.
 */
@Service("BackOfficeService")
public class BackOfficeServiceImpl implements BackOfficeServiceInternal {

    private static final Logger log = LogManager.getLogger(BackOfficeServiceImpl.class);

    private final BackOfficeCommandService backOfficeCommandService;
    private final BackOfficeResultThread backOfficeResultThread;
    private final BackOfficeCommandThread backOfficeCommandThread;
    private final BackOfficeCommandEntryService backOfficeCommandEntryService;
    private final BackOfficeCommandProcessor backOfficeCommandProcessor;
    private final BackOfficeHistoryService backOfficeHistoryService;
    private final PLLifeCycleService plLifeCycleService;
    private final BackOfficeStatisticsServiceInternal backOfficeStatisticsService;
    private final PickListServiceInternal pickListService;
    private final TaskToLightServiceInternal taskToLightService;
    private final ServerStatusServiceInternal serverStatusService;
    private final PfiConfigurationService pfiConfigurationService;
    private final ItemServiceInternal itemService;
    private final PricerLabelValidationService validationService;
    private final StatisticsServiceInternal statisticsServiceInternal;

    /**
     * Pending futures, keyed by persisted command id. queueUpdate adds them and process removes
     * them, so the map stays small once commands run; a ConcurrentHashMap lets those calls come
     * from different threads.
     */
    private Map<Long, EslFuture<CommandResult>> commandStatusMap = new ConcurrentHashMap<>();
    /**
     * Suffix for generated result file names, so two API calls in the same millisecond still
     * differ, e.g. api<millis>_1.r7 and api<millis>_2.r7.
     */
    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Pattern is year-month-day then hour:minute:second on a 24-hour clock; used only through
     * getFormattedDateTime.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SuppressWarnings("WeakerAccess")
    @Autowired
    public BackOfficeServiceImpl(BackOfficeCommandService backOfficeCommandService,
                                 BackOfficeResultThread backOfficeResultThread,
                                 BackOfficeCommandThread backOfficeCommandThread,
                                 BackOfficeCommandEntryService backOfficeCommandEntryService,
                                 BackOfficeCommandProcessor backOfficeCommandProcessor,
                                 BackOfficeHistoryService backOfficeHistoryService,
                                 PLLifeCycleService plLifeCycleService,
                                 BackOfficeStatisticsServiceInternal backOfficeStatisticsService,
                                 PickListServiceInternal pickListService,
                                 TaskToLightServiceInternal taskToLightService,
                                 ServerStatusServiceInternal serverStatusService,
                                 PfiConfigurationService pfiConfigurationService,
                                 ItemServiceInternal itemService,
                                 PricerLabelValidationService validationService,
                                 StatisticsServiceInternal statisticsServiceInternal) {
        this.backOfficeCommandService = backOfficeCommandService;
        this.backOfficeResultThread = backOfficeResultThread;
        this.backOfficeCommandThread = backOfficeCommandThread;
        this.backOfficeCommandEntryService = backOfficeCommandEntryService;
        this.backOfficeCommandProcessor = backOfficeCommandProcessor;
        this.backOfficeHistoryService = backOfficeHistoryService;
        this.plLifeCycleService = plLifeCycleService;
        this.backOfficeStatisticsService = backOfficeStatisticsService;
        this.pickListService = pickListService;
        this.taskToLightService = taskToLightService;
        this.serverStatusService = serverStatusService;
        this.pfiConfigurationService = pfiConfigurationService;
        this.itemService = itemService;
        this.validationService = validationService;
        this.statisticsServiceInternal = statisticsServiceInternal;
    }

    /**
     * Removes incomplete imports first and only then initializes the back office statistics.
     */
    @Override
    public void init() {
        backOfficeCommandService.removeIncompleteImports();
        backOfficeStatisticsService.initialize();
    }

    /**
     * All of the item's properties go into a single BackOfficeItemUpdate keyed by the item id
     * string, inside a one-entry command; the returned status carries that command's future and
     * id.
     */
    @Override
    public UpdateStatus updateItem(Item item, BackOfficeCommandSource source) {
        List<BackOfficeCommandEntry> updates = new ArrayList<>();
        List<BackOfficePropertyUpdate> propertyUpdates = createItemUpdateEntry(item);
        BackOfficeItemUpdate itemUpdate = new BackOfficeItemUpdate(item.getItemId().getItemId(), propertyUpdates);
        updates.add(itemUpdate);

        return queueUpdate(source, updates);
    }

    /**
     * Updates an item given by its id with plain name/value properties.
     *
     * @param itemId itemId to update
     * @param properties properties to update
     * @return true if the update produced a result within five seconds
     */
    @Override
    public boolean updateItem(String itemId, Map<String, String> properties) {
        // Builds an Item from plain strings. Each entry becomes a property with a null number, so
        // createItemUpdateEntry turns every one into a named update.
        try {
            ValidItemId validatedItemId = itemService.getValidItemId(itemId);
            Map<ItemPropertyName, ItemPropertyValue> itemProperties = new HashMap<>();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                ItemPropertyName name = new ItemPropertyName(entry.getKey());
                itemProperties.put(name, new ItemPropertyValue(name, null, entry.getValue()));
            }
            // The Item takes a raw list holding only the validated id's SIC.
            List sics = new LinkedList<>();
            sics.add(validatedItemId.getSic());

            // Blocks for up to five seconds until process completes this command's future. A
            // timeout returns false but cancels nothing, so the command stays queued and still
            // runs. A processor exception still completes the future with CommandResult(0, 0),
            // which counts as true here.
            CommandResult result = updateItem(new Item(validatedItemId, itemProperties, sics), BackOfficeCommandSource.WEBINSTORE).getUpdateResultFuture().get(5, TimeUnit.SECONDS);
            return result != null;
        } catch (InterruptedException | ExecutionException e) {
            log.error("L52624 : Failed to update item.", e);
            return false;
        } catch (TimeoutException e) {
            log.debug("L52625 : Item update timed out.", e);
            return false;
        }

    }

    /**
     * Chooses the update type per property: a non-null number gives a numbered update, e.g. number
     * 5 with value "9.90" becomes BackOfficeNumberedPropertyUpdate(5, "9.90"); otherwise the
     * property name is used.
     */
    private List<BackOfficePropertyUpdate> createItemUpdateEntry(Item item) {
        List<BackOfficePropertyUpdate> propertyUpdates = new ArrayList<>();
        for (ItemPropertyValue propertyValue: item.getItemProperties().values()) {
            if (propertyValue.getNumber() != null) {
                propertyUpdates.add(new BackOfficeNumberedPropertyUpdate(propertyValue.getNumber(), propertyValue.getValue()));
            } else {
                propertyUpdates.add(new BackOfficeNamedPropertyUpdate(propertyValue.getName().getName(), propertyValue.getValue()));
            }
        }
        return propertyUpdates;
    }

    /**
     * Packs every item into one command, so the caller gets a single future for the whole list. An
     * empty list still queues a command, with no entries.
     */
    @Override
    public UpdateStatus updateItems(List<Item> list, BackOfficeCommandSource source) {
        List<BackOfficeCommandEntry> itemUpdates = new ArrayList<>();
        for (Item item: list) {
            List<BackOfficePropertyUpdate> propertyUpdates = createItemUpdateEntry(item);
            itemUpdates.add(new BackOfficeItemUpdate(item.getItemId().getItemId(), propertyUpdates));
        }
        return queueUpdate(source, itemUpdates);
    }

    /**
     * Wraps the entries in a new command tagged with the source; persisting and future
     * registration happen in the public overload.
     */
    private UpdateStatus queueUpdate(BackOfficeCommandSource source, List<BackOfficeCommandEntry> entries) {
        return queueUpdate(new BackOfficeCommand(source, entries));
    }

    /**
     * Starts the command service's processing threads, then the result thread.
     */
    @Override
    public void startProcessingThreads() {
        backOfficeCommandService.startProcessingThreads();
        backOfficeResultThread.start();
    }

    /**
     * Handles one command per call; when getNext returns null there is nothing to do.
     */
    @Override
    public void process() {
        BackOfficeCommand command = backOfficeCommandService.getNext();
        if (command == null) {
            return;
        }
        CommandResult result = null;
        // On a processor exception the command is marked processed and the result becomes
        // CommandResult(0, 0). A waiting caller is therefore released instead of waiting for its
        // timeout.
        try {
            result = backOfficeCommandProcessor.process(command);
        } catch (Exception e) {
            log.error("L29381 : Command with id " + command.getId() + " failed", e);
            backOfficeCommandService.setProcessed(command);
            result = new CommandResult(0, 0);
        }
        // Tracked item changes are saved after every command, whether it succeeded or failed.
        statisticsServiceInternal.saveTrackedItemChanges();

        // remove both fetches and discards the future. Commands not queued through this instance's
        // queueUpdate have no entry, so nothing is completed for them.
        EslFuture<CommandResult> future = commandStatusMap.remove(command.getId());
        if (future != null) {
            future.done(result);
        }
        serverStatusService.updateBackOfficeCommandHistory(-1L);
        // Responses are processed only after the waiting caller has been completed.
        backOfficeResultThread.processResponses();
    }

    /**
     * Same steps as process for each incomplete command, but no future is completed and the
     * results are discarded. A null list returns at once and an empty one does nothing.
     */
    @Override
    public void processIncompleted() {
        List<BackOfficeCommand> commands = backOfficeCommandService.getIncompleteCommands();
        if (commands == null) return;

        commands.forEach(command -> {
            try {
                backOfficeCommandProcessor.process(command);
            } catch (Exception e) {
                log.error("L46496 : Command with id " + command.getId() + " failed", e);
                backOfficeCommandService.setProcessed(command);
            }
            statisticsServiceInternal.saveTrackedItemChanges();
            serverStatusService.updateBackOfficeCommandHistory(-1L);
            backOfficeResultThread.processResponses();
        });
    }

    /**
     * The command is persisted first because its generated id is the map key. The future is
     * registered before releaseSemaphore, so a processing pass woken by that release finds the
     * future to complete.
     */
    @Override
    public UpdateStatus queueUpdate(BackOfficeCommand backOfficeCommand) {
        BackOfficeCommand command = backOfficeCommandService.queueUpdate(backOfficeCommand);
        EslFuture<CommandResult> commandFuture = new EslFuture<>();
        commandStatusMap.put(command.getId(), commandFuture);
        backOfficeCommandThread.releaseSemaphore();
        return new UpdateStatus(commandFuture, command.getId());
    }

    @Override
    public BackOfficeCommand save(BackOfficeCommand backOfficeCommand) {
        return backOfficeCommandService.save(backOfficeCommand);
    }

    @Override
    public void save(List<BackOfficeCommandEntry> backOfficeEslUpdates) {
        backOfficeCommandEntryService.save(backOfficeEslUpdates);
    }

    @Override
    public void save(BackOfficeCommandEntry backOfficeCommandEntry) {
        backOfficeCommandEntryService.save(backOfficeCommandEntry);
    }

    /**
     * Also expires pick lists and task-to-light lists, so one scheduled cleanup covers all three
     * stores.
     */
    @Override
    public void removeExpiredHistory() {
        backOfficeHistoryService.removeExpiredHistory();
        pickListService.removeExpiredPickLists();
        taskToLightService.removeExpiredTaskToLightLists();
    }

    @Override
    public BackOfficeCommandHistory getLatestHistory() {
        return backOfficeHistoryService.getLatest();
    }

    @Override
    public BackOfficeCommandHistory getHistoryById(long id) {
        return backOfficeHistoryService.getById(id);
    }

    @Override
    public BackOfficeCommandHistory getHistoryByName(String name) {
        return backOfficeHistoryService.getByName(name);
    }

    @Override
    public Page<BackOfficeCommandHistory> getCommandHistory(int pageNo) {
        return backOfficeHistoryService.getAllHistory(pageNo);
    }

    @Override
    public long getItemsAffected(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getItemsAffected(historyEntry);
    }

    @Override
    public long getEslsAffected(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getEslsAffected(historyEntry);
    }

    /**
     * While the command still exists, its entries are counted by fetching a page of size one and
     * reading the total element count. Otherwise the history service's record count is used.
     */
    @Override
    public long getNumberOfRecords(BackOfficeCommandHistory historyEntry) {
        BackOfficeCommand backOfficeCommand = backOfficeCommandService.get(historyEntry.getId());
        if (backOfficeCommand != null) {
            Page<BackOfficeCommandEntry> entries = backOfficeCommandEntryService.getByBackOfficeCommand(backOfficeCommand, new PageRequest(0, 1));
            return entries.getTotalElements();
        } else {
            return backOfficeHistoryService.getRecords(historyEntry);
        }
    }

    /**
     * Strips the ten-character "BackOffice" prefix from type names, e.g. "BackOfficeItemUpdate"
     * becomes "ItemUpdate"; other names are kept unchanged.
     */
    @Override
    public Collection<String> getCommandTypes(BackOfficeCommandHistory historyEntry) {
        Collection<String> commandTypes = backOfficeHistoryService.getCommandTypes(historyEntry);
        List<String> commands = new ArrayList<>();
        for (String command: commandTypes) {
            if (command.startsWith("BackOffice")) {
                commands.add(command.substring(10));
            } else {
                commands.add(command);
            }
        }
        return commands;
    }

    @Override
    public Map<ResultCode, Long> getUpdateStatusCounts(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getStatusCounts(historyEntry);
    }

    @Override
    public long getNumberOfRecordsProcessed(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getRecords(historyEntry);
    }

    @Override
    public List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getAffectedLabels(historyEntry);
    }

    @Override
    public Map<ESLState, Long> getEslStateCounts(BackOfficeCommandHistory historyEntry) {
        return backOfficeHistoryService.getStateCounts(historyEntry);
    }

    /**
     * Covers only page 0 of the command history. Each entry becomes one map, and the key strings
     * are what callers read, so renaming a key changes their output.
     */
    @Override
    public List<Map<String, Object>> getLegacyPfiInfo() {
        List<Map<String, Object>> commandEntries = new ArrayList<>();

        for (BackOfficeCommandHistory entry : getCommandHistory(0)) {
            BackOfficeCommandStatus commandStatus = backOfficeHistoryService.getBackOfficeCommandStatus(entry);
            String pfiCommand = StringUtils.join(getCommandTypes(entry), ",");
            String resultFilePath = entry.getResultFileName();
            // Drops everything up to the first colon when that colon is not at index 0, e.g.
            // "pfi:/results/api1_1.r7" becomes "/results/api1_1.r7"; this matches the "pfi:"
            // prefix written by the update methods.
            if (resultFilePath != null && resultFilePath.indexOf(':') > 0) {
                resultFilePath = resultFilePath.substring(resultFilePath.indexOf(':') + 1);
            }

            Map<String, Object> commandInfo = new HashMap<>();
            commandInfo.put("msgFileName", commandStatus.getMessageFileName());
            commandInfo.put("pfiCommand", pfiCommand);
            commandInfo.put("dataFileName", commandStatus.getDataFileName());
            // Converts bytes to kilobytes with Math.round, e.g. 1536 bytes gives 1.5, which rounds
            // to 2.
            commandInfo.put("dataFileSize", Math.round(entry.getDataFileSize() / 1024.0));
            commandInfo.put("resultFilePath",resultFilePath);
            commandInfo.put("resultFileName", commandStatus.getResultFileName());
            commandInfo.put("noOfRecordsProcesed", commandStatus.getRecords());
            // Missing start or end dates become empty strings instead of null.
            commandInfo.put("timeStarted", getFormattedDateTime(commandStatus.getStart()));
            commandInfo.put("timeEnded", getFormattedDateTime(commandStatus.getEnd()));
            commandInfo.put("noOfErrorRecords", commandStatus.getRecordsFailed());
            commandInfo.put("id", entry.getId());
            commandEntries.add(commandInfo);
        }
        return commandEntries;
    }

    /**
     * First runs five minutes after startup; each later run starts five minutes after the previous
     * one ends. It gives up when the server is busy, when no command is incomplete, or when the
     * lifecycle service reports ready. Only when all three checks pass are the incomplete commands
     * marked processed and responses produced.
     */
    @Override
    @Scheduled(initialDelay = 300000, fixedDelay = 300000)
    public void resultWatchdog() {
        log.trace("L52710 : Back office watchdog started.");
        if (PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class).isBackOfficeBusy()) {
            log.trace("L52711 : Back office busy, not checking for missing results.");
            return;
        }
        List<BackOfficeCommand> commands = backOfficeCommandService.getIncompleteCommands();
        if (commands.isEmpty()) {
            log.trace("L52712 : No incomplete jobs found.");
            return;
        }
        log.info("L52713 : Found {} incomplete back office commands.", commands.size());
        if(plLifeCycleService.isReady()){
            log.info("L52714 : The server is busy processing requests. Ignoring missing results.");
            return;
        }
        // Marks each incomplete command's entries processed through the entry service, then runs
        // the result service's response processing once for all of them.
        for (BackOfficeCommand command: commands) {
            backOfficeCommandEntryService.setProcessed(command);
        }
        PricerApplicationContextHolder.getBean(BackOfficeResultService.class).processResponses();
    }

    /**
     * Returns "" for null, so the legacy map never holds a null time.
     */
    private String getFormattedDateTime(Date date) {
        if (date == null) return "";
        return isoDateFormat.format(date);
    }

    /**
     * Checks every barcode before anything is saved, so one unknown device type rejects the whole
     * list with nothing persisted. Constructing ValidESLBarcode may itself throw
     * InvalidBarcodeException.
     */
    @Override
    public String updateEslProperties(List<ESL> eslPojoList) throws InvalidBarcodeException, UnknownDeviceTypeException {
        for (ESL eslPojo : eslPojoList) {
            ValidESLBarcode barcode = new ValidESLBarcode(eslPojo.getBarcode());
            if (!validationService.validateDeviceType(barcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
            }
        }

        // Only the bare file name is returned to the caller, while the full path, joined to the
        // configured result location, is stored on the command.
        String resultFileName = "api" + System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".r7";
        String resultFilePath = pfiConfigurationService.getResultFileLocation() + File.separator + resultFileName;
        // The command is saved first so each entry can point at the persisted command.
        BackOfficeCommand backOfficeCommand = save(new BackOfficeCommand("API", "pfi:" + resultFilePath, BackOfficeCommandSource.API));

        // Properties with null values are mapped to null and filtered out. An ESL whose values are
        // all null still gets an entry, with an empty update list.
        List<BackOfficeCommandEntry> updateList = eslPojoList.stream().map((esl) -> {
            List<BackOfficePropertyUpdate> propertyChanges = esl.getEslProperties().stream()
                .map(this::mapProperty)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

            BackOfficePfiEslUpdate eslUpdate = new BackOfficePfiEslUpdate("0001", esl.getBarcode(), propertyChanges, null);
            eslUpdate.setBackOfficeCommand(backOfficeCommand);
            return eslUpdate;
        }).collect(Collectors.toList());

        // Entries are saved before the command is queued, so processing finds them. The returned
        // UpdateStatus is dropped; callers track the work through the result file name.
        save(updateList);
        queueUpdate(backOfficeCommand);

        return resultFileName;
    }

    /**
     * Single-ESL form of the list method: it wraps the barcode and properties in one ESL and
     * returns the same result file name.
     */
    @Override
    public String updateEslProperties(ESLBarcode barcode, List<PropertyValue> eslProperties) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException {
        ESL esl = new ESL();
        esl.setBarcode(barcode.getBarcode());
        esl.setEslProperties(eslProperties);
        return updateEslProperties(Collections.singletonList(esl));
    }

    /**
     * Performs the same device-type check, naming and saving as updateEslProperties, but writes
     * link updates instead.
     */
    @Override
    public String updateLinkProperties(List<se.tortevio.basesupport.pojo.labelinfo.ESL> eslPojoList) throws InvalidBarcodeException, UnknownDeviceTypeException {
        for (ESL eslPojo : eslPojoList) {
            ValidESLBarcode barcode = new ValidESLBarcode(eslPojo.getBarcode());
            if (!validationService.validateDeviceType(barcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
            }
        }

        String resultFileName = "api" + System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".r7";
        String resultFilePath = pfiConfigurationService.getResultFileLocation() + File.separator + resultFileName;
        BackOfficeCommand backOfficeCommand = save(new BackOfficeCommand("API", "pfi:" + resultFilePath, BackOfficeCommandSource.API));

        // flatMap creates one link update per item order on each ESL, e.g. two ESLs with two and
        // three orders give five entries, all tied to one command.
        List<BackOfficeCommandEntry> eslUpdates = eslPojoList.stream().flatMap((esl) ->
            esl.getItemOrder().stream().map(order -> {
                List<BackOfficePropertyUpdate> propertyUpdates =
                    order.getLinkProperties().getAllLinkProperties().entrySet().stream()
                        .map(this::mapProperty)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                BackOfficePfiLinkUpdate linkUpdate = new BackOfficePfiLinkUpdate("0001", order.getItemId(), esl.getBarcode(), propertyUpdates, null);
                linkUpdate.setBackOfficeCommand(backOfficeCommand);
                return linkUpdate;
            })).collect(Collectors.toList());


        save(eslUpdates);
        queueUpdate(backOfficeCommand);

        return resultFileName;
    }

    /**
     * Answers with the lifecycle service's pending-request check for the barcode, unchanged.
     */
    @Override
    public boolean isUnloadedAndUnlinked(ValidESLBarcode eslBarcode) {
        return plLifeCycleService.hasPendingRequest(eslBarcode);
    }

    /**
     * A null value yields null, which the streams filter out. When the id has both a name and a
     * number, the name wins.
     */
    private BackOfficePropertyUpdate mapProperty(PropertyValue p) {
        if (p.getValue() == null) {
            return null;
        }
        if (p.getId().getName() != null) {
            return new BackOfficeNamedPropertyUpdate(p.getId().getName(), p.getValue());
        }
        return new BackOfficeNumberedPropertyUpdate(p.getId().getNumber(), p.getValue());
    }

    /**
     * Same rules for link property entries: a null value is dropped and a name is preferred over a
     * number.
     */
    private BackOfficePropertyUpdate mapProperty(Map.Entry<ItemPropertyId, String> p) {
        if (p.getValue() == null) {
            return null;
        }
        if (p.getKey().getName() != null) {
            return new BackOfficeNamedPropertyUpdate(p.getKey().getName(), p.getValue());
        }
        return new BackOfficeNumberedPropertyUpdate(p.getKey().getNumber(), p.getValue());
    }

    @Override
    public se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatus() {
        // Reports on the newest history entry; returns null when there is none.
        return getUpdateStatus(getLatestHistory());
    }

    @Override
    public se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(int id) {
        // Looks up the history by id; an unknown id gives null.
        return getUpdateStatus(getHistoryById(id));
    }

    @Override
    public se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatusByFileName(String dataFileName) {
        // A null or empty file name is logged and rejected with IllegalArgumentException before
        // any lookup.
        if (dataFileName == null || dataFileName.isEmpty()) {
            log.error("L66038 : dataFileName must be specified");
            throw new IllegalArgumentException("dataFileName must be specified");
        }

        return getUpdateStatus(getHistoryByName(dataFileName));
    }

    /**
     * Converts a history entry into the public status object; a null history gives null.
     */
    private se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(BackOfficeCommandHistory history) {
        if (history == null) {
            return null;
        }

        se.tortevio.basesupport.pojo.general.UpdateStatus updateStatus = new se.tortevio.basesupport.pojo.general.UpdateStatus();
        updateStatus.setMessageFilename(history.getMessageFileName());
        updateStatus.setStartProcessingDate(history.getFileProcessingStarted());
        updateStatus.setEndProcessingDate(history.getFileProcessingDone());

        List<ItemEslLinkStatus> linkStatuses = getAffectedLabels(history);

        List<ItemEslLinkStatus> okLabels = new ArrayList<>();
        List<ItemEslLinkStatus> roamingLabels = new ArrayList<>();
        List<ItemEslLinkStatus> failedLabels = new ArrayList<>();
        List<ItemEslLinkStatus> waitingLabels = new ArrayList<>();

        // Sorts labels by state. OK, FAILED, ROAMING and WAITING_FOR_UPDATE get buckets and every
        // other state is ignored. OK labels are reported only as a count, while the other three
        // are passed as lists.
        for (ItemEslLinkStatus linkStatus : linkStatuses) {
            switch (linkStatus.getState()) {
                case OK:
                    okLabels.add(linkStatus);
                    break;
                case FAILED:
                    failedLabels.add(linkStatus);
                    break;
                case ROAMING:
                    roamingLabels.add(linkStatus);
                    break;
                case WAITING_FOR_UPDATE:
                    waitingLabels.add(linkStatus);
                    break;
                default:
                    break;
            }
        }

        // The affected-ESL count comes from the history service's own count, not from the size of
        // linkStatuses, so the two can differ.
        updateStatus.setNoOfESLsAffected(getEslsAffected(history));
        updateStatus.setEslsInFailState(failedLabels);
        updateStatus.setEslsInRoaming(roamingLabels);
        updateStatus.setEslsInWaitingForUpdate(waitingLabels);
        updateStatus.setNoOfOKESLs(okLabels.size());
        updateStatus.setNoOfItemUpdates(getItemsAffected(history));

        return updateStatus;
    }

    /**
     * Leaves every collaborator null, so any method that delegates cannot work on an instance
     * built this way.
     */
    public BackOfficeServiceImpl() {
        backOfficeCommandService = null;
        backOfficeResultThread = null;
        backOfficeCommandThread = null;
        backOfficeCommandEntryService = null;
        backOfficeCommandProcessor = null;
        backOfficeHistoryService = null;
        plLifeCycleService = null;
        backOfficeStatisticsService = null;
        pickListService = null;
        taskToLightService = null;
        serverStatusService = null;
        pfiConfigurationService = null;
        itemService = null;
        validationService = null;
        statisticsServiceInternal = null;
    }
}
