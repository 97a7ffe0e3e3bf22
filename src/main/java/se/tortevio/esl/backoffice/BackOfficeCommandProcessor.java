/*
 * Runs one imported back office command from start to end: duplicate preprocessing first, then its
 * entries in id order one page at a time, each routed by its type to the item, ESL, print or pick
 * list service. Each unprocessed entry gets a history row, saved on the thread pool while the
 * entry is dispatched. Item updates run asynchronously and return futures that are summed later
 * into the affected-label total. Server status receives the entry count, the file names and the
 * progress as the loop runs. At the end, batched print and pick list work is queued, the command
 * is marked processed and its history is closed.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeLed;
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;
import se.tortevio.jpa.entity.backoffice.BackOfficeSetGlobal;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;

/**
 * Gets all of the imported BackOfficeCommandEntries and distributes them on item service, esl service.
 * Also sets the result of the command to processed.
 */
@Service("BackOfficeCommandProcessor")
public class BackOfficeCommandProcessor {
    private static final Logger log = LogManager.getLogger(BackOfficeCommandProcessor.class);

    @Autowired
    private BackOfficeCommandService backOfficeCommandService;
    @Autowired
    private BackOfficeCommandEntryService backOfficeCommandEntryService;
    @Autowired
    private ServerStatusServiceInternal serverStatusService;
    @Autowired
    private BackOfficeItemService backofficeItemService;
    @Autowired
    private BackOfficeEslService backofficeEslService;
    @Autowired
    private BackOfficePrintService backofficePrintService;
    @Autowired
    private BackOfficePickListService backofficePickListService;
    @Autowired
    private BackOfficeHistoryService backOfficeHistoryService;
    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;
    @Autowired
    private DateTimeService dateTimeService;
    @Autowired
    private BackOfficeStatisticsServiceInternal statisticsService;
    @Autowired
    private PricerLabelValidationService validationService;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private BackOfficeThreadPoolExecutor threadPoolExecutor;

    /**
     * Returns the total of affected labels and item updates over all entries. Entries that failed
     * parsing or were already processed add nothing to either total.
     */
    CommandResult process(BackOfficeCommand command) {
        log.info("L52684 : Started processing back office command: " + command.getId());
        // Both preprocessing steps run before the total is taken, so the count covers the entries
        // as they stand after them.
        backOfficeCommandEntryService.preprocessDuplicatedSics(command);
        backOfficeCommandEntryService.preprocessDuplicatedItems(command);
        // A page of size 1 is fetched only to read the total element count, which is narrowed to
        // int.
        int totalEntries = (int)backOfficeCommandEntryService.getByBackOfficeCommand(
                command,
                new PageRequest(0, 1, new Sort("id"))).getTotalElements();
        int processedEntryIndex = 0;
        int itemUpdateCount = 0;
        int affectedLabelCount = 0;
        boolean printRequested = false;
        boolean pickListRequested = false;

        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE,
                ServerStatusKey.BACKOFFICE_NUMBER_OF_ENTRIES,
                totalEntries);

        String datafileName = null;
        if(command.getDataFileName() != null) {
            // Only the last path element is published, for example "in/2/data.txt" becomes
            // "data.txt". A null file name is still written to the status.
            datafileName = new File(command.getDataFileName()).toPath().getFileName().toString();
        }
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.DATAFILE_NAME, datafileName);

        String messagefileName = null;
        if(command.getMessageFileName() != null) {
            messagefileName = new File(command.getMessageFileName()).toPath().getFileName().toString();
        }
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.MESSAGEFILE_NAME, messagefileName);

        // One history row per command; every entry history row below links to it.
        BackOfficeCommandHistory backOfficeCommandHistory = backOfficeHistoryService.saveBackOfficeCommandHistory(
                new BackOfficeCommandHistory(command, dateTimeService.getCurrentDate()));

        // Pending item-update label counts, drained in order from the oldest.
        List<Future<Integer>> affectedLabelCountFutures = new LinkedList<>();

        long fetchedResults = 0;
        int pageIndex = 0;
        // Pages of 1000 ids sorted by id, until the fetched count reaches the total. For example
        // 2500 entries take pages 0, 1 and 2 with 1000, 1000 and 500 ids. Each id is then loaded
        // on its own through find.
        while(fetchedResults < totalEntries){
            Page<Long> commandPage = backOfficeCommandEntryService.getBackOfficeCommandEntryIds(command, new PageRequest(pageIndex, 1000, new Sort("id")));
            pageIndex++;
            List<Long> entryIds = commandPage.getContent();
            fetchedResults += entryIds.size();

            for (Long entryId : entryIds) {
                try {
                    BackOfficeCommandEntry entry = backOfficeCommandEntryService.find(entryId);

                    // The interval between history status refreshes grows with progress: 400 up to
                    // index 5000, 1000 up to 50000, 5000 beyond. So index 5200 triggers no refresh
                    // even though it is a multiple of 400, while 6000 does.
                    int statusUpdates = 400;
                    if(processedEntryIndex > 50000) {
                        statusUpdates = 5000;
                    } else if(processedEntryIndex > 5000) {
                        statusUpdates = 1000;
                    }

                    if(processedEntryIndex % statusUpdates == 0) {
                        this.serverStatusService.updateBackOfficeCommandHistory(command.getId());
                    }

                    // Collect finished item update results to keep the pending list short
                    if(processedEntryIndex % 1000 == 0) {
                        Iterator<Future<Integer>> it = affectedLabelCountFutures.iterator();
                        // Removes from the head only while more than 50 remain, waiting on each
                        // removed future. For example, 53 pending futures lose their three oldest
                        // here and at most 50 stay queued. A failed future's count is logged and
                        // lost.
                        while(it.hasNext() && affectedLabelCountFutures.size() > 50) {
                            Future<Integer> future = it.next();
                            it.remove();
                            try {
                                affectedLabelCount += future.get();
                            }catch (InterruptedException | ExecutionException e) {
                                log.error("L44640 : Failed to get number of affected labels.", e);
                            }
                        }
                    }

                    // Progress is published before the increment, so it shows the number of
                    // entries handled before this one.
                    this.serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROGRESS, processedEntryIndex);
                    processedEntryIndex++;

                    int affectedLabels = 0;
                    int itemUpdates = 0;

                    // A failed parse result wins over the processed flag. Neither of these two
                    // branches writes an entry history row.
                    if (entry.getResultCode() != null && !entry.getResultCode().isSuccess()) {
                        backofficeItemService.handleParsingError(entry);
                    } else if (entry.isProcessed()) {
                        // Do nothing; item has already been processed.
                    } else {
                        // prepareAdd runs on this thread first. The history save and afterAdd then
                        // run on the pool while the entry is dispatched below.
                        backOfficeHistoryService.prepareAdd(entry);
                        FutureTask<BackOfficeCommandEntryHistory> saveHistory = new FutureTask<>(() -> {
                            BackOfficeCommandEntryHistory result = backOfficeHistoryService.saveBackOfficeCommandEntryHistory(
                                    new BackOfficeCommandEntryHistory(entry, backOfficeCommandHistory));
                            backOfficeHistoryService.afterAdd(entry);
                            return result;
                        });
                        threadPoolExecutor.execute(saveHistory);

                        Future<Integer> affectedLabelCountFuture = null;
                        try {
                            boolean validation = true;
                            // Only ESL commands with a barcode are validated. An unparseable
                            // barcode reports ERROR_INVALID_BARCODE and an unsupported device type
                            // reports ERROR_INVALID_PL_PRODUCT. Either way the entry is not
                            // dispatched, but its history row is still saved.
                            if(entry instanceof BackOfficeEslCommand && ((BackOfficeEslCommand) entry).getBarcode() != null) {
                                try {
                                    ValidESLBarcode eslBarcode = new ValidESLBarcode(((BackOfficeEslCommand) entry).getBarcode());
                                    if(!validationService.validateDeviceType(eslBarcode)) {
                                        triggerErrorCallbacks(entry, ResultCode.ERROR_INVALID_PL_PRODUCT);
                                        validation = false;
                                    }
                                } catch (InvalidBarcodeException e) {
                                    triggerErrorCallbacks(entry, ResultCode.ERROR_INVALID_BARCODE);
                                    validation = false;
                                }
                            }

                            if(validation) {
                                // Item updates return a future for their label count, which is
                                // kept in the pending list. Link, unlink, ESL update and link
                                // update each count one label; delete and LED return their own
                                // counts. Refresh, set global, print and pick list add no labels.
                                // Print and pick list only set flags for batch work after the
                                // loop.
                                if (entry instanceof BackOfficeItemUpdate) {
                                    affectedLabelCountFuture = backofficeItemService.itemUpdate((BackOfficeItemUpdate) entry);
                                    affectedLabelCountFutures.add(affectedLabelCountFuture);
                                    itemUpdates++;
                                } else if (entry instanceof BackOfficeLink) {
                                    backofficeEslService.link((BackOfficeLink) entry);
                                    affectedLabels++;
                                } else if (entry instanceof BackOfficeUnlink) {
                                    backofficeEslService.unlink((BackOfficeUnlink) entry);
                                    affectedLabels++;
                                } else if (entry instanceof BackOfficeRefresh) {
                                    backofficeEslService.refresh((BackOfficeRefresh) entry);
                                } else if (entry instanceof BackOfficeSetGlobal) {
                                    backofficeItemService.setGlobalParameter((BackOfficeSetGlobal) entry);
                                } else if (entry instanceof BackOfficeEslUpdate) {
                                    backofficeEslService.update((BackOfficeEslUpdate) entry);
                                    affectedLabels++;
                                } else if (entry instanceof BackOfficeItemDelete) {
                                    affectedLabels += backofficeItemService.delete((BackOfficeItemDelete) entry);
                                    itemUpdates++;
                                } else if (entry instanceof BackOfficePrint) {
                                    backofficePrintService.print((BackOfficePrint) entry);
                                    printRequested = true;
                                } else if (entry instanceof BackOfficePickListEntry) {
                                    backofficePickListService.addPickList((BackOfficePickListEntry) entry);
                                    pickListRequested = true;
                                } else if (entry instanceof BackOfficeLinkUpdate) {
                                    backofficeEslService.updateLink((BackOfficeLinkUpdate) entry);
                                    affectedLabels++;
                                } else if (entry instanceof BackOfficeLed) {
                                    affectedLabels += backofficeEslService.updateLed((BackOfficeLed) entry);
                                } else {
                                    triggerErrorCallbacks(entry);
                                    log.error("L52682 : Unknown command type.");
                                }
                            }
                        } catch (RuntimeException e) {
                            log.error("L52707 : Unknown problem when executing back office task.", e);
                            triggerErrorCallbacks(entry);
                        }

                        // Copies into effectively final locals so the pool task below can capture
                        // them.
                        int finalAffectedLabels = affectedLabels;
                        // Blocks until the history row is saved. If the save fails, the catch below
                        // skips the rest of this entry and the loop goes on with the next entry.
                        BackOfficeCommandEntryHistory commandEntryHistory = saveHistory.get();
                        Future<Integer> finalAffectedLabelCountFuture = affectedLabelCountFuture;
                        // Runs on the pool: waits for the item update's own label count, adds the
                        // synchronous count and writes the sum to this entry's history row. The
                        // processing loop does not wait for it.
                        threadPoolExecutor.execute(() -> {
                            int affectedCount = finalAffectedLabels;
                            if (finalAffectedLabelCountFuture != null) {
                                try {
                                    affectedCount += finalAffectedLabelCountFuture.get();
                                } catch (InterruptedException | ExecutionException e) {
                                    log.error("L45036 : Unable to calculate affected labels.", e);
                                }
                            }
                            backOfficeHistoryService.setLabelsAffected(commandEntryHistory, affectedCount);
                        });


                    }
                    // Statistics get only the counts known now; asynchronous item-update label
                    // counts go into the returned total but not into these statistics.
                    this.statisticsService.incrementUpdateValues(itemUpdates, affectedLabels, 0);
                    itemUpdateCount += itemUpdates;
                    affectedLabelCount += affectedLabels;
                } catch (InterruptedException | ExecutionException e) {
                    log.error("L44644 : Unknown problem when executing back office task.", e);
                }
            }
        }

        // Waits for every item-update future still pending. Together with the ones drained in the
        // loop, this makes up the full label total.
        for(Future<Integer> future : affectedLabelCountFutures) {
            try {
                affectedLabelCount += future.get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("L44641 : Failed to get number of affected labels.", e);
            }
        }

        // Print and pick list batches are queued once per command, however many such entries it
        // had.
        if(printRequested) {
            backofficePrintService.queuePrintBatch();
        }

        if(pickListRequested) {
            backofficePickListService.addPickList();
        }

        // The final progress equals the number of entries handled. The label-writing pool tasks
        // for the history rows are not awaited before the command is marked processed.
        this.serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROGRESS, processedEntryIndex);
        backOfficeCommandService.setProcessed(command);
        backOfficeHistoryService.setDone(backOfficeCommandHistory);
        return new CommandResult(affectedLabelCount, itemUpdateCount);
    }

    private void triggerErrorCallbacks(BackOfficeCommandEntry entry) {
        // Unknown types and unexpected failures report ERROR_SERVER_FAILURE.
        triggerErrorCallbacks(entry, ResultCode.ERROR_SERVER_FAILURE);
    }

    private void triggerErrorCallbacks(BackOfficeCommandEntry entry, ResultCode resultCode) {
        // Builds the callbacks for this entry and fires them all with the given result code.
        lifeCycleCallbacksFactory.create(entry).callAllCallbacks(resultCode, null);
    }
}
