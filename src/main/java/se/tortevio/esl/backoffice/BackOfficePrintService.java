/*
 * Buffers back-office print requests and, on queuePrintBatch, turns them into one sticker print
 * batch. Each request gets its own lifecycle callbacks, held in a map by request id. The model
 * comes from the request's MODEL property or, failing that, from the default print model
 * configuration. Requests that fail on model or item get their error code and are dropped from the
 * map. The batch then goes to the sticker service, and only the callbacks still in the map receive
 * SUCCESS.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.printstickers.OverlayPrintRequest;
import se.tortevio.printstickers.PfiPrintQueue;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Backoffice support for print a label function.
 */

@Service("BackOfficePrintService")
class BackOfficePrintService extends AbstractBackOfficeCommandService {

    private static final Logger log = LogManager.getLogger(BackOfficePrintService.class);

    @Autowired
    private ItemServiceInternal itemService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private ESLConfigurationServiceInternal configService;

    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    @Autowired
    private PrinterConfigurationServiceInternal printConfigService;

    @Autowired
    private StickersServiceInternal stickerService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Filled by print(BackOfficePrint) and emptied after each queuePrintBatch, so a batch holds
     * everything added since the last one.
     */
    private List<BackOfficePrint> printRequestList = new ArrayList<>();

    void print(BackOfficePrint printRequest) {
        printRequestList.add(printRequest);
    }

    void queuePrintBatch() {
        print(printRequestList);
        // Cleared only after print returns; if printing throws, the buffered requests stay for the
        // next call.
        printRequestList.clear();
    }

    private void print(List<BackOfficePrint> printRequestList) {

        PfiPrintQueue queue = new PfiPrintQueue();

        // Requests still in this map after the loop are the ones that get SUCCESS. Failed requests
        // must be removed here so they are not also reported as successes.
        Map<Long, BackOfficePlLifeCycleCallbacks> lifeCycleCallbacksMap = new HashMap<>();

        for (BackOfficePrint print : printRequestList) {

            BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(print);
            lifeCycleCallbacksMap.put(print.getId(), callbacks);

            ESLModel model = null;
            int numberOfLabels = 1;

            ItemPropertyId modelPropertyId = itemPropertyService.getProperty(SystemDefinedItemProperty.MODEL).getId();
            ItemPropertyId printer = itemPropertyService.getProperty(SystemDefinedItemProperty.PRINTERNAME).getId();
            ItemPropertyId numberOfLabelsProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.NUMBER_OF_LABELS).getId();

            // Each of these values may be absent, and the checks below treat that as null.
            String modelName = getProperty(print, modelPropertyId);
            String printerName = getProperty(print, printer);
            String numberOfLabelsString = getProperty(print, numberOfLabelsProperty);

            if(modelName != null) {
                model = configService.getModelByName(modelName);
            }

            // A model name that is missing or unknown to the configuration falls back to the
            // default print model.
            if(model == null) {
                // Check if a default printer model should be used.
                PrintModelConfiguration printModelConfig = printConfigService.getDefaultPrintModel();
                // With no default either, the request gets ERROR_INVALID_MODEL and is skipped
                // before anything is queued for it.
                if (printModelConfig == null) {
                    log.error("L65302 : No default printer configuration present.");
                    triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_MODEL);
                    lifeCycleCallbacksMap.remove(print.getId());
                    continue;
                }

                ConfigId configIdConfigId = new ConfigId(printModelConfig.getModel());
                model = configService.getModel(configIdConfigId);
            }

            // Copies default to 1. "2" gives 2, while a value such as "two" is logged and the
            // count stays 1.
            if (numberOfLabelsString != null) {
                try {
                    numberOfLabels = Integer.parseInt(numberOfLabelsString);
                } catch (NumberFormatException nfe) {
                    log.error("E10113 : Cannot parse No: of copies ["+ numberOfLabelsString +"]", nfe);
                }
            }

            OverlayPrintRequest overlayPrintRequest = validateAndPrint(itemService.getValidItemId(print.getItemId()), model, numberOfLabels, printerName, callbacks);
            // A null result means the item did not exist and ERROR_ITEM_DOES_NOT_EXIST was already
            // reported, so this request must not also get SUCCESS.
            if (overlayPrintRequest == null) {
                lifeCycleCallbacksMap.remove(print.getId());
            }
            queue.add(overlayPrintRequest);
        }

        // One batch is submitted for the whole buffer, and successes are reported only after that.
        stickerService.addPFIBatch(queue.getBatch());

        for(BackOfficePrint print : printRequestList) {
            BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksMap.get(print.getId());
            if (callbacks != null) {
                triggerAllCallbacks(callbacks, ResultCode.SUCCESS);
            }
        }
    }

    /**
     * Builds the overlay request only for an existing item. It carries the item's master id, the
     * model id as a number, the copy count and the creation time, and is addressed to the named
     * printer. A missing item is reported through the given callbacks and gives null.
     */
    private OverlayPrintRequest validateAndPrint(ValidItemId itemId, ESLModel model, int numberOfLabels, String printerName, PLLifeCycleCallbacks cllb) {
        OverlayPrintRequest ret = null;

        if (itemService.itemExists(itemId)) {
            log.info("I10116 : add print request for item Id " + itemId);

            PrintOverlayRequest printRequest = new PrintOverlayRequest(new PrintBatchInfo(), itemId.getMasterId(), Integer.valueOf(model.getId().getId()));
            printRequest.setNoOfCopies(numberOfLabels);
            printRequest.setCreatedTime(dateTimeService.getCurrentDate());
            ret = new OverlayPrintRequest("", printerName, 0, printRequest);
        }
        else {
            log.info("I10122 : Invalid item ID in PRint : " + itemId);
            triggerAllCallbacks(cllb, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
        }

        return ret;
    }
}
