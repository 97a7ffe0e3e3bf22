/*
 * Executes back-office label commands (link, unlink, refresh all, label property update, link
 * property update and LED flash) by validating the command's barcode and item id, reading optional
 * settings from the command's property values and delegating the work to the label service. Each
 * command method first obtains a callbacks object from the factory, and results are reported
 * through it as ResultCode values. Linking can first create a missing item unless configuration
 * requires items to exist. Property values are looked up by system-defined property ids that the
 * item property service resolves to their configured ids.
 */
package se.tortevio.esl.backoffice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.exception.SyntaxErrorException;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.item.ItemLinkRequest;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeLed;
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;
import se.tortevio.license.NotLicensedException;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;

@Service("BackOfficeEslService")
class BackOfficeEslService extends AbstractBackOfficeCommandService {
    private static final Logger log = LogManager.getLogger(BackOfficeEslService.class);

    @Autowired
    private ItemServiceInternal itemService;
    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;
    @Autowired
    private ESLConfigurationServiceInternal configService;
    @Autowired
    private PfiConfigurationService pfiConfigurationService;
    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;
    @Autowired
    private PricerLabelServiceInternal pricerLabelService;
    @Autowired
    private DateTimeService dateTimeService;
    @Autowired
    private LinkDepartmentService linkDepartmentService;

    /**
     * Builds an ItemLinkRequest from the command and hands it to the private link overload. ESL
     * properties come first and facings follow, because ListUtils.union appends the second list to
     * the first.
     */
    void link(BackOfficeLink link) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(link);
        try {
            ValidESLBarcode barcode = new ValidESLBarcode(link.getBarcode());
            // The barcode is recorded on the callbacks before the item id and property lookups
            // run, so later failures report against it. An invalid barcode throws before this
            // step, so that failure reports with no barcode set.
            callbacks.setBarcode(barcode);
            ValidItemId validItemId = itemService.getValidItemId(link.getItemId());
            LinkTrxGroup trxGroup = getTrxGroup(link);
            Integer linkOrder = getLinkOrder(link);
            List<PropertyValue> properties = ListUtils.union(getEslProperties(link), getLinkProperties(link));
            boolean visible = getVisible(link);
            link(new ItemLinkRequest(validItemId, barcode.getBarcode(), trxGroup, link.getModel(), linkOrder,
                    properties, visible), callbacks, link.getBackOfficeCommand().getSource().isInteractive());
        } catch (SyntaxErrorException e) {
            // SyntaxErrorException is thrown from getLinkOrder without a throws clause, so it is
            // unchecked. It must be caught before RuntimeException, or a bad link order would be
            // reported as a server failure.
            log.error("L52695 : Syntax error when executing link.", e);
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SYNTAX_ERROR);
        } catch (RuntimeException e) {
            log.error("L52696 : Unexpected exception when executing link.", e);
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
        } catch (InvalidBarcodeException e) {
            // Raised by the ValidESLBarcode constructor here or in the private link overload.
            triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
        }
    }

    /**
     * Barcode and item id are both optional, but at least one usable selector is required. An item
     * id is resolved only when one is given.
     */
    void unlink(BackOfficeUnlink unlink) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(unlink);
        try {
            ValidESLBarcode barcode = null;
            if (unlink.getBarcode() != null) {
                barcode = new ValidESLBarcode(unlink.getBarcode());
            }
            callbacks.setBarcode(barcode);
            LinkTrxGroup trxGroup = getTrxGroup(unlink);
            Integer linkOrder = getLinkOrder(unlink);
            ValidItemId id = null;
            if (unlink.getItemId() != null) {
                id = itemService.getValidItemId(unlink.getItemId());
            }
            // Rejects a command with no barcode and an item id that is absent, blank or a lone
            // wildcard. For example, a null barcode and item id " * " trims to "*" and yields
            // ERROR_SYNTAX_ERROR without calling the label service.
            if (barcode == null
                    && (id == null || id.getItemId().trim().length() == 0 || id.getItemId().trim().equals("*"))) {
                triggerAllCallbacks(callbacks, ResultCode.ERROR_SYNTAX_ERROR);
                return;
            }
            // An intermediate SUCCESS is posted before the unlink request is made.
            postCheckIntermediate(callbacks, ResultCode.SUCCESS);
            // A non-numeric link order makes getLinkOrder throw SyntaxErrorException. That
            // exception is caught below as a RuntimeException, so here it reports
            // ERROR_SERVER_FAILURE rather than a syntax error.
            pricerLabelService.unlinkByBarcodeWithCallbacks(unlink.getBarcode(), id, trxGroup, linkOrder, false,
                    callbacks, unlink.getBackOfficeCommand().getSource().isInteractive());
        } catch (InvalidBarcodeException e) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
            return;
        } catch (RuntimeException e) {
            log.error("L52698 : Unexpected exception when executing unlink.", e);
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
            return;
        }
        // Reached only when no early return happened, so the final post-commit success is never
        // sent after a reported failure.
        callbacks.postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse(ResultCode.SUCCESS));
    }

    /**
     * The item is created when it is missing. Then the optional model is resolved to a config id
     * and the label is linked, with the result code passed through the callbacks as intermediate
     * results.
     */
    private void link(ItemLinkRequest request, PLLifeCycleCallbacks callbacks, boolean interactive)
            throws InvalidBarcodeException {
        final boolean itemExists = itemService.itemExists(request.getValidItemId());
        boolean newItem = false;
        ResultCode code = ResultCode.SUCCESS;
        if (!itemExists) {
            // When items must already exist, a missing item ends the command with
            // ERROR_ITEM_DOES_NOT_EXIST.
            if (pfiConfigurationService.isItemMustExist()) {
                triggerAllCallbacks(callbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                return;
            }
            // The new item gets two properties: the item id property set to the master id, and the
            // PFI update time formatted as "yyyy-MM-dd HH:mm:ss" from the date-time service's
            // current date.
            Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
            ItemPropertyId id = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId();
            properties.put(id, new ItemPropertyValue(id, request.getValidItemId().getMasterId()));
            String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(dateTimeService.getCurrentDate());
            ItemPropertyId id1 = itemPropertyService.getProperty(SystemDefinedItemProperty.PFI_UPDATE_TIME).getId();
            properties.put(id1, new ItemPropertyValue(id1, dateString));
            try {
                ItemUpdateRequest itemUpdateRequest = new ItemUpdateRequest(request.getValidItemId(), properties);
                itemService.createNewItem(itemUpdateRequest, null);
                newItem = true;
                code = ResultCode.SUCCESS_NEW_ITEM;
            } catch (ItemException e) {
                log.info("I18114 : Error in adding the new Item in the Database", e);
            } catch (ItemSicException | ItemSicIdExistsAsItemException e) {
                log.error("E52694 : Internal Error in adding the new Item in the Database (sic error)", e);
            } catch (ItemItemIdExistsAsSicException e) {
                log.error("E18349 : Internal Error in adding the new Item in the Database (item id exists as sic)", e);
            } catch (ItemNameException e) {
                log.debug("L44261 : Invalid item name.", e);
                triggerAllCallbacks(callbacks, ResultCode.ERROR_SYNTAX_ERROR);
                return;
            }
        }
        try {
            log.debug("D18115 : Item Subsystem sends the TargetLink Command  for PL " + request.getBarcode());
            ValidESLBarcode barcode = new ValidESLBarcode(request.getBarcode());
            // Stays null when the command gives no model, and is passed to linkLabel as null.
            ConfigId id = null;
            if (request.getModel() != null) {
                id = configService.resolveConfigId(barcode, request.getModel());
            }
            // Posts SUCCESS, or SUCCESS_NEW_ITEM when the item was just created, before the link
            // request is sent.
            postCheckIntermediate(callbacks, code);
            code = pricerLabelService.linkLabel(barcode, request.getValidItemId(), id, request.getLinkTrxGroup(), null,
                    new LinkParameters(request.getLinkOrder(), request.isVisible()), request.getEslProperties(),
                    callbacks, interactive);
            // A plain SUCCESS from linkLabel is raised to SUCCESS_NEW_ITEM when this call created
            // the item. Any other code from linkLabel is kept as is.
            if (code == ResultCode.SUCCESS && newItem) {
                code = ResultCode.SUCCESS_NEW_ITEM;
            }
        } catch (EslModelDoesNotExistException e) {
            log.warn("L18290 : Problem when linking: " + e.getMessage());
            code = ResultCode.ERROR_INVALID_MODEL;
            triggerAllCallbacks(callbacks, code);
        } catch (PLException e) {
            log.error("E18262 : Problem when linking: " + e.getMessage());
            code = ResultCode.ERROR_INVALID_PL_PRODUCT;
            triggerAllCallbacks(callbacks, code);
        } finally {
            // The finally block posts the final code as an intermediate result on the success path
            // and on both error paths.
            postCheckIntermediate(callbacks, code);
        }
    }

    /**
     * Wraps the code in a PostCheckResponse whose other two fields are null. It marks the response
     * as intermediate before handing it to the callbacks.
     */
    private void postCheckIntermediate(PLLifeCycleCallbacks callbacks, ResultCode code) {
        PLLifeCycleCallbacks.PostCheckResponse response =
                new PLLifeCycleCallbacks.PostCheckResponse(code, null, null);
        response.setIntermediateResult(true);
        callbacks.postChecks(response);
    }

    /**
     * A link department value takes precedence over the link transmission group. The explicit
     * group is read only when no department is given.
     */
    private LinkTrxGroup getTrxGroup(BackOfficeCommandPropertyUpdates command) {
        String departmentStr = getProperty(command,
                itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_DEPARTMENT).getId());
        if (departmentStr != null) {
            // Removes the 8-character "Subcell/" prefix, so "Subcell/12" is looked up as
            // department "12".
            if (departmentStr.startsWith("Subcell/")) {
                departmentStr = departmentStr.substring(8);
            }
            return linkDepartmentService.getLinkTrxGroupForDepartment(departmentStr);
        } else {
            String plFrame = getProperty(command,
                    itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_TRX_GROUP).getId());
            // When neither property is set, plFrame is null and the group is built with a null
            // frame.
            return new LinkTrxGroup(plFrame, null);
        }
    }

    /**
     * Absent or blank values give null. " 3 " trims and parses to 3. "abc" raises
     * SyntaxErrorException, which link maps to ERROR_SYNTAX_ERROR.
     */
    private Integer getLinkOrder(BackOfficeCommandPropertyUpdates command) {
        String linkOrderStr = getProperty(command,
                itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_ORDER).getId());
        try {
            return linkOrderStr != null && linkOrderStr.trim().length() != 0
                    ? Integer.parseInt(linkOrderStr.trim()) : null;
        } catch (NumberFormatException e) {
            throw new SyntaxErrorException("Link order is not a number.", e);
        }
    }

    /**
     * Collects every system-defined property whose source type is LABEL and that is not a label
     * column property. Each one is resolved to its configured id, and the command's values for
     * those ids are read.
     */
    private List<PropertyValue> getEslProperties(BackOfficeCommandPropertyUpdates command) {
        return getPropertyValues(command, Arrays.stream(SystemDefinedItemProperty.values())
                .filter(p -> p.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL
                        && !itemPropertyService.isLabelColumnProperty(p.getDefaultItemPropertyId()))
                .map(p -> itemPropertyService.getProperty(p).getId())
                .toArray(s -> new ItemPropertyId[s]));
    }

    /**
     * Facings is the only link property read from the command.
     */
    private List<PropertyValue> getLinkProperties(BackOfficeCommandPropertyUpdates command) {
        ItemPropertyId facingsId = itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId();
        return getPropertyValues(command, facingsId);
    }

    /**
     * Returns a new mutable list in the order of the given ids, leaving out ids with no value.
     * update relies on it being mutable when it appends link properties.
     */
    private List<PropertyValue> getPropertyValues(BackOfficeCommandPropertyUpdates command, ItemPropertyId... properties) {
        List<PropertyValue> list = new ArrayList<>();
        for (ItemPropertyId item : properties) {
            String value = getProperty(command, item);
            if (value != null) {
                list.add(new PropertyValue(new PropertyId(item), value));
            }
        }
        return list;
    }

    /**
     * Visibility defaults to true when absent. Otherwise only a value equal to "true", ignoring
     * case and surrounding spaces, is true, so "yes" gives false.
     */
    private boolean getVisible(BackOfficeCommandPropertyUpdates command) {
        String visibleStr = getProperty(command,
                itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_VISIBLE).getId());
        if (visibleStr == null) {
            return true;
        } else {
            return Boolean.parseBoolean(visibleStr.trim());
        }
    }

    /**
     * Refresh all labels.
     */
    void refresh(BackOfficeRefresh cmd) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(cmd);
        pricerLabelService.refreshAllLabels(cmd.getBackOfficeCommand().getSource().isInteractive());
        // Success is posted once refreshAllLabels returns. There is no exception handling here, so
        // a runtime exception propagates to the caller with no callback triggered.
        triggerAllCallbacks(callbacks, ResultCode.SUCCESS);
    }

    /**
     * Update PL.
     */
    void update(BackOfficeEslUpdate cmd) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(cmd);
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(cmd.getBarcode());
        } catch (InvalidBarcodeException e) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
            return;
        }
        try {
            // getEslProperties returns a fresh ArrayList, so addAll on it is allowed.
            List<PropertyValue> properties = getEslProperties(cmd);
            properties.addAll(getLinkProperties(cmd));
            ResultCode result = pricerLabelService.updateLabelProperties(barcode, properties, callbacks,
                    cmd.getBackOfficeCommand().getSource().isInteractive());
            // A result that is not failed triggers no callback here. The callbacks object has
            // already been passed to the label service.
            if (result.isFailed()) {
                triggerAllCallbacks(callbacks, result);
            }
        } catch (RuntimeException e) {
            log.error("L52706 : Exception when triggering update.", e);
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
        }
    }

    void updateLink(BackOfficeLinkUpdate cmd) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(cmd);
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(cmd.getBarcode());
        } catch (InvalidBarcodeException e) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
            return;
        }
        try {
            // Inside the try, so an exception here becomes ERROR_SERVER_FAILURE.
            ValidItemId validItemId = itemService.getValidItemId(cmd.getItemId());
            List<PropertyValue> properties = getLinkProperties(cmd);
            ResultCode result = pricerLabelService.updateLinkProperties(barcode, validItemId, properties, callbacks,
                    cmd.getBackOfficeCommand().getSource().isInteractive());
            // As in update, only failed results are reported here.
            if (result.isFailed()) {
                triggerAllCallbacks(callbacks, result);
            }
        } catch (RuntimeException e) {
            log.error("L44379 : Exception when triggering update.", e);
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SERVER_FAILURE);
        }
    }

    /**
     * Flash the LED of one label, or of all labels linked to the item.
     */
    public int updateLed(BackOfficeLed cmd) {
        BackOfficePlLifeCycleCallbacks callbacks = lifeCycleCallbacksFactory.create(cmd);
        ValidESLBarcode barcode = null;
        if (cmd.getBarcode() != null) {
            try {
                barcode = new ValidESLBarcode(cmd.getBarcode());
            } catch (InvalidBarcodeException e) {
                triggerAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
                return 0;
            }
        }

        ItemPropertyId realtimeId = itemPropertyService
                .getProperty(SystemDefinedItemProperty.REALTIME_TRANSMISSION).getId();
        ItemPropertyId minutesId = itemPropertyService
                .getProperty(SystemDefinedItemProperty.PRICER_API_DURATION).getId();
        ItemPropertyId strongFlashId = itemPropertyService
                .getProperty(SystemDefinedItemProperty.PRICER_API_STRONG_FLASH).getId();

        String str = getProperty(cmd, realtimeId);
        String minutesStr = getProperty(cmd, minutesId);
        String strongFlashStr = getProperty(cmd, strongFlashId);
        boolean realtime = false;
        // realtime and strongFlash default to false when absent. Any value other than a
        // case-insensitive "true" also gives false.
        if (str != null) {
            realtime = Boolean.parseBoolean(str);
        }
        short minutes;
        // The duration is required. A missing value is a semantic error, and a value that is not a
        // decimal short (for example "abc" or "40000", beyond 32767) is a syntax error.
        if (minutesStr == null) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SEMANTIC_ERROR);
            return 0;
        }
        try {
            minutes = Short.parseShort(minutesStr, 10);
        } catch (NumberFormatException e) {
            triggerAllCallbacks(callbacks, ResultCode.ERROR_SYNTAX_ERROR);
            return 0;
        }
        boolean strongFlash = false;
        if (strongFlashStr != null) {
            strongFlash = Boolean.parseBoolean(strongFlashStr);
        }

        if (barcode != null) {
            ResultCode code = flashLed(barcode, realtime, minutes, strongFlash);
            triggerAllCallbacks(callbacks, code);
            if (code.isSuccess()) {
                return 1;
            }
            return 0;
        } else {
            try {
                // With no barcode, the command's item id selects the item. Every label linked to
                // that item is flashed.
                Item item = itemService.getItem(new ItemId(cmd.getItemId()));
                Collection<MultiLink> multiLinks = pricerLabelService.getMultiLinks(item.getItemId());
                if (multiLinks.isEmpty()) {
                    triggerAllCallbacks(callbacks, ResultCode.ERROR_NO_LINK);
                    return 0;
                }
                ResultCode code = ResultCode.SUCCESS;
                int successCount = 0;
                // Each linked label is flashed even after a failure. code keeps the last failing
                // result, so with three links where the second fails with ERROR_NO_LINK, the
                // callbacks get ERROR_NO_LINK and the method returns 2.
                for (MultiLink multiLink : multiLinks) {
                    ResultCode labelCode = flashLed(multiLink.getBarcode(), realtime, minutes, strongFlash);
                    if (!labelCode.isSuccess()) {
                        code = labelCode;
                    } else {
                        successCount++;
                    }
                }
                triggerAllCallbacks(callbacks, code);
                return successCount;
            } catch (ItemNotExistException e) {
                triggerAllCallbacks(callbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                return 0;
            }
        }
    }

    /**
     * Maps the label service's FlashLedResult onto a ResultCode. A missing license becomes
     * ERROR_NOT_LICENSED, and UNKNOWN or any unlisted value becomes INTERNAL_ERROR.
     */
    private ResultCode flashLed(ValidESLBarcode barcode, boolean realtime, short duration, boolean strongFlash) {
        FlashLedResult result;
        try {
            result = pricerLabelService.flashLed(barcode, duration, realtime, strongFlash);
        } catch (NotLicensedException e) {
            return ResultCode.ERROR_NOT_LICENSED;
        }
        switch (result) {
            case SUCCESS: return ResultCode.SUCCESS;
            case SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING: return ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING;
            case ERROR_INVALID_BARCODE: return ResultCode.ERROR_INVALID_BARCODE;
            case ERROR_FLASH_NOT_SUPPORTED_BY_ESL: return ResultCode.ERROR_FLASH_NOT_SUPPORTED;
            case ERROR_NOT_LINKED: return ResultCode.ERROR_NO_LINK;
            case ERROR_UNKNOWN_DEVICE_TYPE: return ResultCode.ERROR_INVALID_PL_PRODUCT;
            case UNKNOWN: return ResultCode.INTERNAL_ERROR;
            default: return ResultCode.INTERNAL_ERROR;
        }
    }
}
