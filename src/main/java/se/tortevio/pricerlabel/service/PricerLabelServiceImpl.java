/*
 * Front-end service for electronic shelf labels. It checks barcodes and device types, builds
 * PLRequest objects with a chosen TransmissionPriority, and hands them to the PLRequestQueue
 * singleton, so the work runs later and elsewhere. The link, unlink and IR key calls give their
 * callback object a Semaphore with no permits and wait on it for a bounded time. Links or unlinks
 * still pending after that wait get a numeric id. The id is kept with its callbacks in two maps
 * guarded by callbacksLock, and getLinkStatus or waitForLinks poll those maps. Read calls build
 * ESL views from PLDBManager, the item services and the label property stores. Dirty flags are
 * written under one lock and read back in bulk to force label updates.
 */
package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ESLRoamInfo;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.item.ItemProxyImpl;
import se.tortevio.jpa.entity.EslDirtyFlag;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.repositories.EslDirtyFlagRepository;
import se.tortevio.jpa.repositories.PricerLabelImageRepository;
import se.tortevio.jpa.repositories.PricerLabelPropertyRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.poster.PosterTimestampCache;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLActionController;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLDBManager.LinkInfo;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.PLGeneratorQueue;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.irKey.IRKeyPLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceInternal;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;
import se.tortevio.pricerlabel.service.validation.ValidationResult;
import se.tortevio.r3_3.remote.IRKey;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;

/**
 * Implementation of the {@link PricerLabelService} and {@link PricerLabelServiceInternal}.
 *
 */
@Service("PricerLabelService")
public class PricerLabelServiceImpl implements PricerLabelServiceInternal {
    private static final Logger logger = LogManager.getLogger(PricerLabelServiceImpl.class);

    private final PLActionController linkController;

    private final DeviceCapabilityReaderInternal deviceCapabilityReader;

    private final DateTimeService dateTimeService;

    private final PLGeneratorQueue generatorQueue;

    private final PricerLabelImageServiceInternal imageService;

    private final ChecksumService checksumService;

    private final ImageUtils imageUtils;

    private final ESLConfigurationServiceInternal eslConfigurationService;

    private final ItemServiceInternal itemService;

    private final PfiConfigurationService pfiConfigurationService;

    private final ItemPropertyServiceInternal itemPropertyService;

    private final PricerLabelValidationServiceInternal validationService;

    private final PricerLabelPropertyRepository propertyRepository;

    private final EslDirtyFlagRepository dirtyFlagRepository;

    private final PricerLabelPersistentPropertiesService persistentPropertiesService;

    private final PricerLabelImageRepository imageRepository;

    /**
     * Source of link status ids. incrementAndGet makes the first id 1, so handed-out ids differ
     * from the -1 that every LinkStatus without a pollable id carries.
     */
    private final AtomicLong linkIdCounter = new AtomicLong(0);

    /**
     * Maps registration time to link status id. It is sorted by time, so headMap(cutoff) returns
     * every registration older than the cutoff in one view. Only registerCallbacks adds to it, and
     * both registerCallbacks and getLinkStatus remove from it.
     */
    private final TreeMap<Date, Long> linkExpiryMap = new TreeMap<>();

    /**
     * Pending callbacks by link status id, read by getLinkStatus. An entry leaves when its final
     * result is read, or when registerCallbacks prunes it 15 minutes after registration.
     */
    private final Map<Long, LinkCallbacks> linkCallbacksById = new HashMap<>();

    /**
     * Guards linkExpiryMap and linkCallbacksById together, which are plain TreeMap and HashMap.
     * Both methods that touch them take the write lock, because each of them may remove entries.
     */
    private final ReadWriteLock callbacksLock = new ReentrantReadWriteLock();

    /**
     * The read lock wraps the bulk findAll in forcedUpdateDirtyLabels, and the write lock wraps
     * the batch of flagEsl calls in deleteBarcodes. Within this instance a bulk read therefore
     * never sees a batch half written.
     */
    private final ReadWriteLock dirtyFlagsLock = new ReentrantReadWriteLock();

    /**
     * Returns the service bean from the application context.
     */
    public static PricerLabelServiceInternal getInstance() {
        // Static access for code that is not wired by Spring. It looks the bean up by its
        // interface type on every call instead of caching it.
        return PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
    }

    /**
     * Constructor injection of every collaborator. The no-argument constructor at the end of the
     * class leaves all of them null.
     */
    @Autowired
    public PricerLabelServiceImpl(
                                  PLActionController linkController,
                                  DeviceCapabilityReaderInternal deviceCapabilityReader,
                                  DateTimeService dateTimeService,
                                  PLGeneratorQueue generatorQueue,
                                  PricerLabelImageServiceInternal imageService,
                                  ChecksumService checksumService,
                                  ImageUtils imageUtils,
                                  ESLConfigurationServiceInternal eslConfigurationService,
                                  ItemServiceInternal itemService,
                                  PfiConfigurationService pfiConfigurationService,
                                  ItemPropertyServiceInternal itemPropertyService,
                                  PricerLabelValidationServiceInternal validationService,
                                  PricerLabelPropertyRepository propertyRepository,
                                  EslDirtyFlagRepository dirtyFlagRepository,
                                  PricerLabelPersistentPropertiesService persistentPropertiesService,
                                  PricerLabelImageRepository imageRepository
    ) {
        this.linkController = linkController;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.dateTimeService = dateTimeService;
        this.generatorQueue = generatorQueue;
        this.imageService = imageService;
        this.checksumService = checksumService;
        this.imageUtils = imageUtils;
        this.eslConfigurationService = eslConfigurationService;
        this.itemService = itemService;
        this.pfiConfigurationService = pfiConfigurationService;
        this.itemPropertyService = itemPropertyService;
        this.validationService = validationService;
        this.propertyRepository = propertyRepository;
        this.dirtyFlagRepository = dirtyFlagRepository;
        this.persistentPropertiesService = persistentPropertiesService;
        this.imageRepository = imageRepository;
    }

    @Override
    public void refreshAllLabels(boolean activeRefresh) {
        // The activeRefresh flag is passed unchanged to the controller, which does all the work.
        this.linkController.refreshAll(activeRefresh);
    }

    @Override
    public void reset() {
        // Touches neither the pending-link maps nor the request queue. It only asks PLDBManager to
        // update its price display count.
        PLDBManager.getInstance().updatePriceDisplayCount();
    }

    /**
     * Link an item to a pricer label.
     * 
     * @param itemId
     *            Master Id
     * @param barcode
     *            Barcode
     * @param configId
     *            Config Id (may be null)
     * @param must_exist_special
     *            override of must_exist property for special requests
     * @param homecellparam
     *            Override of default parameter (null for default)
     * @param props
     *            pricer label properties provided by pfi
     * @param force
     *            true for link priority, false for batch link priority
     * @return the link status, with a link status id if the link is still pending
     *
     */
    protected LinkStatus linkItem(
            ValidItemId itemId,
            ValidESLBarcode barcode,
            ConfigId configId,
            LinkTrxGroup linkTrxGroup,
            boolean must_exist_special,
            Boolean homecellparam,
            LinkParameters params,
            List<PropertyValue> props,
            Integer timeout,
            boolean force
    ) {
        // The item is checked before anything is queued. With must_exist_special true, a missing
        // item ends the call with ERROR_ITEM_DOES_NOT_EXIST. With it false, an empty item (no
        // fields, no properties) is created first so that the link has something to point at.
        boolean itemExists = this.itemService.itemExists(itemId);
        // Attempt to create before link.
        if (must_exist_special && !itemExists) {
            return new LinkStatus(ResultCode.ERROR_ITEM_DOES_NOT_EXIST, -1);
        } else if (!must_exist_special && !itemExists) {
            try {
                // Any of the four item or SIC conflict exceptions becomes ERROR_NO_SUCH_ITEM, and
                // an ItemNameException becomes ERROR_SYNTAX_ERROR. Both give id -1, so the caller
                // has nothing to poll.
                this.itemService.createNewItem(new ItemUpdateRequest(itemId, new HashMap<>()), new ArrayList<>());
            } catch (ItemException | ItemSicException | ItemItemIdExistsAsSicException | ItemSicIdExistsAsItemException e) {
                logger.warn("W18351 : Attempt to create an item even though the item id exists as a SIC, item id: {}", itemId.getMasterId());
                return new LinkStatus(ResultCode.ERROR_NO_SUCH_ITEM, -1);
            } catch (ItemNameException e) {
                logger.debug("L44264 : Invalid character in item id: {}", itemId.getMasterId());
                return new LinkStatus(ResultCode.ERROR_SYNTAX_ERROR, -1);
            }
        }

        Semaphore mutex;
        LinkCallbacks linkCallbacks;

        // With zero permits, tryAcquire below blocks until the callbacks release a permit or the
        // timeout passes.
        mutex = new Semaphore(0);
        linkCallbacks = new LinkCallbacks(barcode, mutex);

        // linkLabel in this class always returns PENDING after queueing, or throws when params is
        // null. The non-PENDING branch turns any other code into a LinkStatus without an id.
        ResultCode linkLabel = this.linkLabel(barcode, itemId, configId, linkTrxGroup, homecellparam, params, props, linkCallbacks, force);
        if (linkLabel != ResultCode.PENDING) {
            return new LinkStatus(linkLabel, -1);
        }

        // Wait until operation is complete in queue or max time has elapsed
        if (timeout != null && timeout > 0) {
            try {
                // The boolean from tryAcquire is ignored. The outcome is read from the callbacks
                // afterwards, so a permit released just after the timeout is still seen if the
                // result code was set by then.
                mutex.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption. The method then goes on and reports whatever state the callbacks
                // hold.
                Thread.currentThread().interrupt();
            }
        }

        // A final result that arrived during the wait is returned directly with id -1 and is never
        // registered. Only requests still open get a pollable id.
        if (linkCallbacks.getResultCode() != null && linkCallbacks.getResultCode() != ResultCode.PENDING) {
            return new LinkStatus(linkCallbacks.getResultCode(), -1);
        }

        // Registration happens after the wait, so the id only exists for requests still open at
        // that point. Callers poll it through getLinkStatus.
        long id = this.linkIdCounter.incrementAndGet();
        this.registerCallbacks(linkCallbacks, id);
        return new LinkStatus(linkLabel, id);
    }

    /**
     * Adds one pending entry and prunes expired ones under the same write lock, so both maps stay
     * in step. Pruning only happens when a new id is registered.
     */
    private void registerCallbacks(LinkCallbacks linkCallbacks, long id) {
        Lock lock = this.callbacksLock.writeLock();
        lock.lock();

        try {
            // The registration time comes from dateTimeService instead of the system clock, and
            // the 15-minute cutoff below is computed from the same service.
            this.linkExpiryMap.put(this.dateTimeService.getCurrentDate(), id);
            this.linkCallbacksById.put(id, linkCallbacks);

            // Callbacks registered more than 15 minutes ago are dropped
            final Date expiryDate = new Date(this.dateTimeService.getCurrentTimeMillis() - 900000);

            // headMap excludes its bound. With current time 1,000,000 ms the cutoff is 100,000: an
            // entry stamped 99,999 is dropped, while one stamped exactly 100,000 stays until a
            // later registration.
            final Map<Date, Long> expiredEntries = this.linkExpiryMap.headMap(expiryDate);

            // Dates are collected first and removed after the loop, because expiredEntries is a
            // live view of linkExpiryMap. Removing from the backing map while the view is being
            // iterated would raise ConcurrentModificationException.
            final List<Date> expiredDates = new ArrayList<>(expiredEntries.size());

            expiredEntries.forEach((date, i) -> {
                this.linkCallbacksById.remove(i);
                expiredDates.add(date);
            });

            expiredDates.forEach(this.linkExpiryMap::remove);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the status of a link request, or null if the specified ID doesn't exist. A link request may be pending if the link is still in progress or the
     * response has already been given out but the local timeout was reached. If the result code is anything other than null or PENDING, the link
     * status id should be considered invalid.
     */
    @Override
    public ResultCode getLinkStatus(long id) {
        // The write lock is needed even though this is a query, because reading a final result
        // removes the entry from both maps.
        Lock lock = this.callbacksLock.writeLock();
        lock.lock();

        try {
            LinkCallbacks linkCallbacks = this.linkCallbacksById.get(id);
            // Ids never issued, already collected, or pruned after 15 minutes all come back as
            // null and not PENDING.
            if (linkCallbacks == null) {
                return null;
            }

            ResultCode resultCode = linkCallbacks.getResultCode();
            // A final result is handed out exactly once, and a second call with the same id
            // returns null. linkExpiryMap is keyed by date, so the matching entry is found by
            // scanning values.
            if (resultCode != null) {
                this.linkCallbacksById.remove(id);
                this.linkExpiryMap.entrySet().removeIf(e -> e.getValue().equals(id));
            }

            return resultCode == null ? ResultCode.PENDING : resultCode;
        } finally {
            lock.unlock();
        }
    }

    /**
     * get Latest Ok Image.
     * 
     * @throws InvalidBarcodeException
     *             invalid barcode
     * @throws UnknownDeviceTypeException
     *             unknown device type
     */
    @Override
    public byte[] readLatestOkImage(String barcode, int page) throws IOException, InvalidBarcodeException, UnknownDeviceTypeException {
        // Creating ValidESLBarcode may throw InvalidBarcodeException. The device type check runs
        // before any image is read.
        ValidESLBarcode validateBarcode = new ValidESLBarcode(barcode);
        if (!validationService.validateDeviceType(validateBarcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + validateBarcode.getPLId());
        }

        // Read the image on the page and turn it into a PNG byte array
        BufferedImage image = this.imageService.getImage(validateBarcode, page);

        // A missing image on that page gives null, not an empty array, so callers must tell the
        // two apart.
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream imagePixels = new ByteArrayOutputStream();
        // The PNG is encoded into memory. ByteArrayOutputStream needs no closing, so there is no
        // try-with-resources here.
        ImageIO.write(image, "png", imagePixels);
        return imagePixels.toByteArray();
    }

    /**
     * get Link Properties.
     * 
     * @throws InvalidBarcodeException
     *             invalid barcode
     * @throws UnknownDeviceTypeException
     *             unknown device type
     */
    @Override
    public Map<Integer, Collection<PropertyValue>> getLinkProperties(ESLBarcode eslBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
        // Turns the per-position LinkProperties from PLDBManager into lists of PropertyValue keyed
        // by link order. For example, order 0 holding name A with value 1 becomes {0:
        // [PropertyValue(PropertyId(A), 1)]}. A label without links yields an empty map.
        Map<Integer, Collection<PropertyValue>> propertyMap = new HashMap<>();

        ValidESLBarcode barcode = new ValidESLBarcode(eslBarcode);

        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        Map<Integer, LinkProperties> properties = PLDBManager.getInstance().getLinkPropertiesByOrder(barcode);

        properties.forEach((order, value) -> propertyMap.put(
                order,
                value.getAllLinkProperties().entrySet().stream()
                        .map((e) -> new PropertyValue(new PropertyId(e.getKey()), e.getValue()))
                        .collect(Collectors.toList())
        ));

        return propertyMap;
    }

    @Override
    public ResultCode updateLinkProperties(
            ValidESLBarcode barcode,
            ValidItemId itemId,
            List<PropertyValue> props,
            PLLifeCycleCallbacks lifeCycleCallbacks,
            boolean force
    ) {
        // Pure delegation. Validation and queueing of the property change happen in the
        // controller.
        return this.linkController.updateLinkProperties(
                barcode, itemId, props, lifeCycleCallbacks, force
        );
    }

    /**
     * Map the supplied linkData to the specified Pricer label.
     * 
     * @param barcode
     *            The barcode of the Pricer label
     * @param itemId
     *            The id of the item that will be linked to the label
     * @param linkTrxGroup
     *            The linktrxgroup for the transaction
     * @param homecellparam
     *            If homing should be allowed when linking
     * @param linkParams
     *            LinkParameters for when the final LINK request is sent to PL
     * @param props
     *            Pricer label properties
     * @param callbacks
     *            the callbacks to call when the link is complete or failed
     * @return the status of the linking request. If PENDING, the callbacks will be invoked upon completion of the request.
     */
    @Override
    public ResultCode linkLabel(
            ValidESLBarcode barcode,
            ValidItemId itemId,
            ConfigId configid,
            LinkTrxGroup linkTrxGroup,
            Boolean homecellparam,
            LinkParameters linkParams,
            List<PropertyValue> props,
            PLLifeCycleCallbacks callbacks,
            boolean force
    ) {
        // linkParams is a hard precondition. It is logged and rejected with
        // IllegalArgumentException before any request is built.
        if (linkParams == null) {
            logger.warn("L67317 : Internal Error - LinkParams must be set.");
            throw new IllegalArgumentException("Internal Error - LinkParams must be set.");
        }

        // force picks Link, otherwise LinkBatch. A label with the POSTER feature is switched to
        // PosterLink whatever force says.
        TransmissionPriority transmissionPriority = force ? TransmissionPriority.Link : TransmissionPriority.LinkBatch;

        if (validationService.validate(barcode, EslFeature.POSTER)) {
            transmissionPriority = TransmissionPriority.PosterLink;
        }

        PLRequest request = new PLRequest(
                PLRequestType.LINK,
                barcode,
                transmissionPriority
        );
        // All link details travel in the command data, and the request is carried out
        // asynchronously by the queue. Callbacks are attached before enqueue so that a fast
        // completion cannot be missed.
        request.addCommandData(new PLRequestTypeDataLink(
                itemId,
                configid,
                linkTrxGroup,
                homecellparam,
                linkParams,
                props
        ));
        request.setLifeCycleCallbacks(callbacks);
        PLRequestQueue.getInstance().enqueue(request);
        // The answer is always PENDING. The real outcome reaches the caller only through the
        // callbacks.
        return ResultCode.PENDING;
    }

    @Override
    public String insertIRKey(String rawEslBarcode, LinkTrxGroup linkTrxGroup) throws InvalidBarcodeException, UnknownDeviceTypeException {
        // The barcode is checked, then a LINK request without item, config, link parameters or
        // properties is queued at Link priority.
        ValidESLBarcode barcode = new ValidESLBarcode(rawEslBarcode);

        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        Semaphore mutex;
        IrKeyCallbacks irKeyCallbacks;

        mutex = new Semaphore(0);
        irKeyCallbacks = new IrKeyCallbacks(mutex);

        PLRequest request = new PLRequest(
                PLRequestType.LINK,
                barcode,
                TransmissionPriority.Link
        );
        // The homecell argument is false and the item, config, parameters and properties are all
        // null. Only the barcode and linkTrxGroup identify what is linked.
        request.addCommandData(new PLRequestTypeDataLink(null, null, linkTrxGroup, false, null, null));
        request.setLifeCycleCallbacks(irKeyCallbacks);

        PLRequestQueue.getInstance().enqueue(request);

        int maxTime = 5;

        try {
            // The wait lasts at most maxTime seconds. The name of SUCCESS is returned whether a
            // permit arrived or the wait timed out, because the callback result is never read
            // here.
            mutex.tryAcquire(maxTime, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return ResultCode.SUCCESS.name();
    }

    @Override
    public String removeIRKey(String rawEslBarcode, LinkTrxGroup linkTrxGroup) throws InvalidBarcodeException, UnknownDeviceTypeException {
        // This mirrors insertIRKey but queues UNLINK_ABSTRACT at Unlink priority. It waits up to
        // five seconds and then returns the name of SUCCESS without checking the callbacks.
        ValidESLBarcode barcode = new ValidESLBarcode(rawEslBarcode);

        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        Semaphore mutex;
        IrKeyCallbacks irKeyCallbacks;

        mutex = new Semaphore(0);
        irKeyCallbacks = new IrKeyCallbacks(mutex);

        PLRequest request = new PLRequest(
                PLRequestType.UNLINK_ABSTRACT,
                barcode,
                TransmissionPriority.Unlink
        );
        // allowModel false and position null are passed into the unlink command data.
        request.addCommandData(new PLRequestTypeDataUnlink(linkTrxGroup, false, null));
        request.setLifeCycleCallbacks(irKeyCallbacks);

        PLRequestQueue.getInstance().enqueue(request);

        int maxTime = 5;

        try {
            mutex.tryAcquire(maxTime, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return ResultCode.SUCCESS.name();
    }

    @Override
    public List<IRKey> getAllLinkedIRKeys() {
        // The list comes entirely from the controller, and this class adds no filtering.
        return this.linkController.getIrKeys();
    }

    /**
     * 
     * @param barcode
     *            Barcode to unlink, or null to unlink by item id.
     * @param id
     *            Itemid
     * @param linkTrxGroup
     *            LinkTrxGroup
     * @param position
     *            linkPosition
     * @param must_exist_special
     *            passed on to the unlink request data
     * @param timeout
     *            timeout for callbacks
     * @return the unlink status
     * @throws InvalidBarcodeException
     *             invalid barcode
     */
    @Override
    public LinkStatus unlinkByBarcode(String barcode, ValidItemId id, LinkTrxGroup linkTrxGroup, Integer position, boolean must_exist_special, 
            Integer timeout, boolean force) throws InvalidBarcodeException {
        // The callbacks start with a null barcode. queueUnlink stores the real one before the
        // request is queued, so the callbacks know their label even on the item path.
        Semaphore mutex = new Semaphore(0);

        LinkCallbacks callbacks = new LinkCallbacks(null, mutex);
        ResultCode code = this.unlinkByBarcodeWithCallbacks(barcode, id, linkTrxGroup, position, must_exist_special, callbacks, force);
        // The item-id path returns SUCCESS or an error, not PENDING, so it always ends here with
        // id -1.
        if (code != ResultCode.PENDING) {
            return new LinkStatus(code, -1);
        }

        // Wait until operation is complete in queue or max time has elapsed
        if (timeout != null && timeout > 0) {
            // This wait has the same rules as in linkItem: a null or non-positive timeout means no
            // wait, and an interrupt only restores the flag.
            try {
                mutex.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (callbacks.getResultCode() != null && callbacks.getResultCode() != ResultCode.PENDING) {
            return new LinkStatus(callbacks.getResultCode(), -1);
        }

        // Only a still-pending barcode unlink gets a pollable id. It shares the counter and the
        // 15-minute expiry with link requests.
        long id2 = this.linkIdCounter.incrementAndGet();
        this.registerCallbacks(callbacks, id2);
        return new LinkStatus(code, id2);
    }

    /**
     * A queue based invocation of unlink. If the callbacks referenced is an instance of LinkCallbacks, its barcode is set when the unlink
     * request is queued.
     *
     */
    @Override
    public ResultCode unlinkByBarcodeWithCallbacks(
            String barcode,
            ValidItemId itemId,
            LinkTrxGroup linkTrxGroup,
            Integer position,
            boolean must_exist_special,
            PLLifeCycleCallbacks callbacks,
            boolean force
    ) throws InvalidBarcodeException {
        // An empty barcode counts as no barcode. For the item id, "*" and the empty string count
        // as no item id. For example, barcode "" with item id "*" normalises both to null and
        // fails with ERROR_INVALID_BARCODE after notifying the callbacks.
        if (barcode != null && barcode.equals("")) {
            barcode = null;
        }
        if (itemId != null && itemId.getMasterId() != null && (itemId.getMasterId().equals("*") || itemId.getMasterId().isEmpty())) {
            itemId = null;
        }

        if (itemId == null && barcode == null) {
            this.notifyCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
            return ResultCode.ERROR_INVALID_BARCODE;
        }

        if (itemId != null && barcode != null) {
            // should never happen
            logger.warn("L65444 : Invalid state, both itemid and barcode != null, should never happen. Defaulting to barcode unlink. itemid: {} barcode: {}", itemId, barcode);
            // Clearing the item id makes the barcode path below handle the request.
            itemId = null;
        }

        if (itemId != null) {
            // A link position only makes sense for one label. On the item path it is rejected
            // before any lookup, and the callbacks get the same error code.
            if (position != null) {
                logger.debug("D65484 : Linkorder specified when unlinking with item id: {}", itemId);
                this.notifyCallbacks(callbacks, ResultCode.ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED);
                return ResultCode.ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED;
            }
            // Item Id unlink, gather barcodes.
            Collection<MultiLink> links = PLDBManager.getInstance().getMultiLinksByItem(itemId);
            // With no links, the callbacks get SUCCESS in both cases. Only the returned code shows
            // whether the item exists.
            if (links.isEmpty()) {
                // done
                this.notifyCallbacks(callbacks, ResultCode.SUCCESS);
                if (!ItemProxyImpl.getSingleton().isItemPresent(itemId)) {
                    return ResultCode.ERROR_ITEM_DOES_NOT_EXIST;
                }
                return ResultCode.SUCCESS;

            } else {
                final ValidItemId finalId = itemId;
                for (MultiLink link : links) {

                    // Collects every position on this label that holds the item. A label can carry
                    // the same item more than once.
                    List<Entry<Integer, ValidItemId>> matches = link.getItemIds().entrySet().stream()
                            .filter(currentLink -> currentLink.getValue().equals(finalId))
                            .collect(Collectors.toList());

                    if (matches.isEmpty()) {
                        this.notifyCallbacks(callbacks, ResultCode.SUCCESS);
                        return ResultCode.SUCCESS;
                    }

                    // One unlink request is queued per matching position. The callbacks go only on
                    // the first request and are then set to null, so completion is reported once.
                    // For example, an item at positions 0 and 2 gives two requests with callbacks
                    // only on position 0.
                    for (Entry<Integer, ValidItemId> match : matches) {
                        this.queueUnlink(link.getBarcode(), linkTrxGroup, match.getKey(), must_exist_special, callbacks, force);
                        callbacks = null;
                    }
                }
            }

            // The item-id path returns SUCCESS rather than PENDING. Callers such as unlinkByBarcode
            // therefore return at once with id -1 and never wait on the callbacks.
            return ResultCode.SUCCESS;

        }

        // The barcode path is where InvalidBarcodeException can arise, from the ValidESLBarcode
        // constructor. queueUnlink always answers PENDING.
        return this.queueUnlink(new ValidESLBarcode(barcode), linkTrxGroup, position, must_exist_special, callbacks, force);
    }

    private ResultCode queueUnlink(ValidESLBarcode barcode, LinkTrxGroup linkTrxGroup, Integer position, boolean allowModel, PLLifeCycleCallbacks callbacks, boolean force) {
        // The barcode is stored on LinkCallbacks before the request is queued, because
        // unlinkByBarcode creates them with a null barcode.
        if (callbacks instanceof LinkCallbacks) {
            ((LinkCallbacks) callbacks).setBarcode(barcode);
        }

        logger.debug("L44570 : {} Unlink Request generated for ESL.", barcode);

        // force picks Unlink, otherwise UnlinkBatch. Callers that pass force true get the more
        // urgent priority.
        PLRequest request = new PLRequest(
                PLRequestType.UNLINK_ABSTRACT,
                barcode,
                force ? TransmissionPriority.Unlink : TransmissionPriority.UnlinkBatch
        );
        // allowModel receives the caller's must_exist_special unchanged. A null position is passed
        // as is.
        request.addCommandData(new PLRequestTypeDataUnlink(linkTrxGroup, allowModel, position));
        request.setLifeCycleCallbacks(callbacks);
        PLRequestQueue.getInstance().enqueue(request);

        return ResultCode.PENDING;
    }

    @Override
    public void processResponse(PLFTResponse plfr) {
        // Responses are only enqueued here. Processing happens on the generator queue's side, not
        // on the caller's thread.
        this.generatorQueue.enqueue(plfr);
    }

    @Override
    public void forcedUpdate(ValidESLBarcode barcode, TransmissionPriority priority) {
        // Delegates to the controller's forceUpdateLinked with the caller's priority.
        this.linkController.forceUpdateLinked(barcode, priority);
    }

    @Override
    @Transactional
    public int forcedUpdateDirtyLabels() {
        // Flags are copied under the read lock, and updates are issued after it is released, so
        // flag writers are not held up while updates are queued. Flags are not cleared here.
        List<EslDirtyFlag> all;
        Lock lock = this.dirtyFlagsLock.readLock();
        lock.lock();

        try {
            all = dirtyFlagRepository.findAll();
        } finally {
            lock.unlock();
        }

        all.forEach((flag) -> {
            forcedUpdate(flag.getBarcode(), TransmissionPriority.Update);
        });

        // The count is the number of flags found, and each one has been sent an Update-priority
        // forced update.
        return all.size();
    }

    /**
     * Force update of the given labels.
     * 
     * @param barcodes
     *            ESLBarcodes
     * @throws UnknownDeviceTypeException
     *             unknown device type
     * @throws InvalidBarcodeException
     *             invalid barcode
     */
    @Override
    public void forceUpdate(Collection<ESLBarcode> barcodes) throws InvalidBarcodeException, UnknownDeviceTypeException {
        // A null collection is rejected before any update. Barcodes are then handled in order: the
        // first empty or unknown one throws, and those before it have already been sent their
        // update.
        if (barcodes == null) {
            logger.error("L66046 : Barcodes must be specified");
            throw new IllegalArgumentException("Barcodes must be specified", new IllegalArgumentException());
        }

        for (ESLBarcode barcode : barcodes) {
            if (ESLBarcode.isNullOrEmpty(barcode)) {
                logger.error("L66047 : Barcode must be specified");
                throw new IllegalArgumentException("Barcode must be specified", new IllegalArgumentException());
            }

            ValidESLBarcode validateBarcode = new ValidESLBarcode(barcode);

            if (!validationService.validateDeviceType(validateBarcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + validateBarcode.getPLId(), new IllegalArgumentException());
            }

            this.forcedUpdate(validateBarcode, TransmissionPriority.Update);
        }
    }

    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
    public FlashLedResult flashLed(ValidESLBarcode barcode, short rawInterval, boolean realtime, boolean strongFlash) {
        ValidationData validationData;
        ValidationResult validationResult;

        // Two checks run: the label must be linked, and it must have FLASHING_LED. If any
        // validation fails, nothing is queued.
        validationData = new ValidationData(barcode, EnumSet.of(ValidationOperations.LINK, ValidationOperations.FEATURES), EnumSet.of(EslFeature.FLASHING_LED));

        validationResult = this.validationService.runValidations(validationData);

        if (!validationResult.getFailedValidations().isEmpty()) {
            return mapValidationError(validationResult);
        }

        // Requests to roaming labels are dropped
        try {
            // A barcode error during the roaming check is only logged, and the flash request is
            // still queued.
            ESL esl = this.getESL(new ESLBarcode(barcode.getBarcode()));
            if (esl.getState().equals(ESLState.ROAMING)) {
                return FlashLedResult.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING;
            }
        } catch (UnknownDeviceTypeException | InvalidBarcodeException e) {
            logger.warn("L46486 : FlashLedOn failed due to error in barcode", e);
        }

        PLRequest plRequest = new PLRequest(
                PLRequestType.FLASH_LED,
                barcode,
                realtime ? TransmissionPriority.RealTime : TransmissionPriority.Update
        );
        // The config id is taken from the link found during validation, so the flash request
        // targets the linked model.
        plRequest.setConfigId(validationResult.getLink().getConfigId());

        // strongFlash is forced off for labels that have the SEGMENT feature.
        if (this.deviceCapabilityReader.hasFeature(EslFeature.SEGMENT, barcode))
            strongFlash = false;

        // The stats job mode is taken from strongFlash after the SEGMENT override, so a segment
        // label is recorded in the non-strong mode. Its duration is roundTime(rawInterval)
        // multiplied by 1000.
        PLRequestTypeDataLED dataLed = new PLRequestTypeDataLED(
                rawInterval,
                strongFlash,
                FlashLedStatsJob.create(
                        barcode,
                        FlashLedStatsJob.LedMode.forFlag(strongFlash),
                        PLRequestTypeDataLED.roundTime(rawInterval) * 1000
                )
        );
        plRequest.addCommandData(dataLed);

        PLRequestQueue.getInstance().enqueue(plRequest);

        return FlashLedResult.SUCCESS;
    }

    /**
     * LINK is checked before FEATURES, so an unlinked label without flash support reports
     * ERROR_NOT_LINKED. Any other failed validation maps to UNKNOWN.
     */
    private FlashLedResult mapValidationError(ValidationResult validationResult) {
        if (validationResult.getFailedValidations().contains(ValidationOperations.LINK)) {
            return FlashLedResult.ERROR_NOT_LINKED;
        }

        if (validationResult.getFailedValidations().contains(ValidationOperations.FEATURES)) {
            return FlashLedResult.ERROR_FLASH_NOT_SUPPORTED_BY_ESL;
        }

        return FlashLedResult.UNKNOWN;
    }

    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
    public FlashLedResult flashLedOnce(ValidESLBarcode barcode, boolean realtime) {
        ValidationData validationData;
        ValidationResult validationResult;

        // Same validation and roaming drop as flashLed. The request carries interval 0, no strong
        // flash and the createOff stats job, so flashLedOff ends here.
        validationData = new ValidationData(barcode, EnumSet.of(ValidationOperations.LINK, ValidationOperations.FEATURES), EnumSet.of(EslFeature.FLASHING_LED));

        validationResult = this.validationService.runValidations(validationData);

        if (!validationResult.getFailedValidations().isEmpty()) {
            return mapValidationError(validationResult);
        }

        // Requests to roaming labels are dropped
        try {
            ESL esl = this.getESL(new ESLBarcode(barcode.getBarcode()));
            if (esl.getState().equals(ESLState.ROAMING)) {
                return FlashLedResult.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING;
            }
        } catch (UnknownDeviceTypeException | InvalidBarcodeException e) {
            logger.warn("L46487 : FlashLedOff failed due to error in barcode", e);
        }

        PLRequest plRequest = new PLRequest(
                PLRequestType.FLASH_LED,
                barcode,
                realtime ? TransmissionPriority.RealTime : TransmissionPriority.Update
        );
        plRequest.setConfigId(validationResult.getLink().getConfigId());
        PLRequestTypeDataLED dataLed = new PLRequestTypeDataLED(
                (short) 0,
                false,
                FlashLedStatsJob.createOff(barcode)
        );
        plRequest.addCommandData(dataLed);

        PLRequestQueue.getInstance().enqueue(plRequest);
        return FlashLedResult.SUCCESS;
    }

    /*
     * performs a complete update of all PricerLabels linked to items in this store.
     */
    @Override
    public void forceUpdateAll(TransmissionPriority priority) {
        // Delegates to the controller, which clears its cache and forces an update of linked
        // labels at the given priority.
        this.linkController.clearCacheAndForceUpdate(priority);
    }

    @Override
    public MultiLink getMultiLink(ValidESLBarcode barcode) {
        return PLDBManager.getInstance().getMultiLink(barcode);
    }

    @Override
    public Collection<MultiLink> getMultiLinks(ItemId id) {
        return PLDBManager.getInstance().getMultiLinksByItem(id);
    }

    @Override
    public void setTransmissionPriority(TransmissionPriority priority) {
        // The priority is not stored here. It is passed to the controller's forceUpdateAll, which
        // is followed by refreshPLForUnlink in that order.
        this.linkController.forceUpdateAll(priority);
        this.linkController.refreshPLForUnlink();
    }

    @Override
    public void refresh() {
        // Only roaming labels are refreshed, through refreshRoaming on the controller.
        this.linkController.refreshRoaming();
    }

    @Override
    public PricerLabel getPricerLabel(ValidESLBarcode barcode) {
        // The lifecycle service is looked up from the context on every call instead of being
        // injected. The result is null when it finds no label.
        PLLifeCycleService lifeCycleService = PricerApplicationContextHolder.getBean(PLLifeCycleService.class);
        return lifeCycleService.findLabel(barcode);
    }

    @Override
    public ValidESLBarcode getBarcodeById(long id) {
        return PLDBManager.getInstance().getBarcodeById(id);
    }

    @Override
    public HashMap<String, Object> getPlInformation(String barcode) {
        return PLDBManager.getInstance().getPlInformation(barcode);
    }

    @Override
    public ResultCode updateLabelProperties(
            ValidESLBarcode barcode,
            List<PropertyValue> list,
            PLLifeCycleCallbacks lifeCycleCallbacks,
            boolean force
    ) {
        return this.linkController.updateEslProperties(barcode, list, lifeCycleCallbacks, force);
    }

    @Override
    public void updateESLKeyCode(String newKeycode) {
        // The new key code string goes unchanged to the controller's handleMessage, which does any
        // parsing.
        this.linkController.handleMessage(newKeycode);
    }

    @Override
    public List<LinkInfo> listLinkInfos(int firstElement, int numberOfElements) {
        // Paging parameters pass straight to PLDBManager. getItemLinksByLimit regroups the flat
        // rows it returns.
        return PLDBManager.getInstance().getLinkInfos(firstElement, numberOfElements);
    }

    @Override
    public String getDefaultKeyCode() {
        // Lower-case hexadecimal with no prefix and no zero padding. For example, a key code of
        // 4660 gives "1234".
        return Integer.toHexString(PLDBManager.getInstance().getStoreKeyCode());
    }

    @Override
    public void refreshItems(Collection<ItemId> itemIds) {
        // Each ItemId is converted to a ValidItemId by the item service before the controller
        // refreshes it, one at a time in iteration order.
        itemIds.stream()
                .map(this.itemService::getValidItemId)
                .forEach(this.linkController::refreshItem);
    }

    @Override
    public void updateBarcodes(Collection<ValidESLBarcode> updateBarcodes) {
        // Same as calling refreshLink once per barcode, in iteration order.
        updateBarcodes.forEach(this::refreshLink);
    }

    @Override
    public void refreshLink(ValidESLBarcode eslBarcode) {
        this.linkController.refreshLink(eslBarcode);
    }

    @Override
    public void showViewD2Dm(long showViewSeconds, byte page) {
        // The controller call comes first. Display-update timestamps are then recorded for the D2
        // barcodes and the two listed types that have an image stored at this page's register.
        this.linkController.showViewD2Dm(showViewSeconds, page);

        List<ValidESLBarcode> barcodes = DMPLDBManager.getDmInstance().getD2Barcodes();
        barcodes.addAll(DMPLDBManager.getDmInstance().getBarcodesByType(1314));
        barcodes.addAll(DMPLDBManager.getDmInstance().getBarcodesByType(1319));
        if (barcodes.isEmpty()) {
            return;
        }

        // A Set of strings removes barcodes found by more than one of the three lookups before the
        // image repository is queried.
        Set<String> barcodeStrings = barcodes.stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toSet());

        Set<String> activeBarcodes = this.imageRepository.findAllBarcodesInBatchWithExistingImageAtRegister(barcodeStrings, page);

        activeBarcodes.forEach((barcode) -> {
            this.persistentPropertiesService.updateLastDisplayUpdate(ValidESLBarcode.createFromSafeSource(barcode));
            this.persistentPropertiesService.updateLastDisplayUpdate(ValidESLBarcode.createFromSafeSource(barcode));
        });
    }

    @Override
    public void removeFailedUnlink(ESLBarcode barcode) throws UnknownDeviceTypeException, InvalidBarcodeException {

        // QueryExecutor is closed by try-with-resources on every path. A SQLException is logged at
        // debug level and swallowed, while an UnknownDeviceTypeException still reaches the caller.
        try (QueryExecutor qe = new QueryExecutor()) {

            ValidESLBarcode validateBarcode = new ValidESLBarcode(barcode);

            if (!validationService.validateDeviceType(validateBarcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + validateBarcode.getPLId());
            }

            PLDBManager.getInstance().deleteUnlinked(qe, validateBarcode);

        } catch (SQLException e) {
            logger.debug("L44590 : SQLException, unable to remove link, message: {}", e.getMessage(), e);
        }
    }

    @Override
    public void removeAllFailedUnlink() {
        // Clears every failed-unlink record in one call. No barcode or device check is made.
        PLDBManager.getInstance().clearUnlinked();
    }

    @Override
    public int registerCallback(LinkCallback callback) {
        // The callback is not stored by this class. PLDBManager applies it through
        // processAllLinks, and the int it returns is passed back.
        return PLDBManager.getInstance().processAllLinks(callback);
    }

    /**
     * Accepts null, so the unlink paths can pass callbacks that were never given or were already
     * used. The second argument is always null.
     */
    private void notifyCallbacks(PLLifeCycleCallbacks callbacks, ResultCode resultCode) {
        if (callbacks != null) {
            callbacks.callAllCallbacks(resultCode, null);
        }
    }

    @Override
    public ChecksumResult verifyChecksum(ValidESLBarcode validateBarcode, int page, boolean recover) {
        // The overload without an image passes null image bytes, so page 255 is rejected for it.
        return this.verifyChecksum(validateBarcode, page, null, recover);
    }

    @Override
    public ChecksumResult verifyChecksum(ValidESLBarcode validateBarcode, int page, byte[] imageBytes, boolean recover) {
        try {
            // Only SEGMENT and DM labels can be verified. UnknownDeviceType from either driver
            // lookup is mapped to INVALID_ESL_TYPE at the end of the method.
            EslDisplayType eslType = this.deviceCapabilityReader.getDefaultDriver(validateBarcode).getDisplayType();
            if (eslType != EslDisplayType.SEGMENT &&
                eslType != EslDisplayType.DM) {
                return new ChecksumResult(ChecksumResult.Result.INVALID_ESL_TYPE, null);
            }

            // DM labels are only verified when their screen size is checksum testable
            if (eslType == EslDisplayType.DM &&
                !this.deviceCapabilityReader.getExtendedDriver(validateBarcode).isScreenSizeChecksumTestable()) {
                return new ChecksumResult(ChecksumResult.Result.INVALID_ESL_TYPE, null);
            }

            int noOfPages = this.deviceCapabilityReader.getDefaultDriver(validateBarcode).getNoOfPages();

            // validate page; 255 requires an image, 254 is always accepted
            if (page < 0 || page >= noOfPages) {
                if (page != 255 || imageBytes == null) {
                    if (page != 254) {
                        return new ChecksumResult(ChecksumResult.Result.INVALID_PAGE, -1L);
                    }
                }
            }

            BufferedImage image = null;
            // The image is optional. Bytes that cannot be parsed end the call with INVALID_IMAGE
            // before any checksum result is allocated.
            if (imageBytes != null) {
                try {
                    image = imageUtils.getImage(imageBytes);
                } catch (UnsupportedImageTypeException | ImageUtilsImpl.ImageParseException imageUtilsException) {
                    return new ChecksumResult(ChecksumResult.Result.INVALID_IMAGE, -1L);
                }
            }

            // create result handler
            ChecksumResult result = this.checksumService.createResult();
            if (result.getResult() != ChecksumResult.Result.PENDING) {
                return result;
            }

            PLRequest request = new PLRequest(
                    PLRequestType.VERIFY_CHECKSUM,
                    validateBarcode,
                    TransmissionPriority.Update
            );
            request.addCommandData(new PLRequestTypeDataChecksum(
                    result.getId(),
                    (byte) (page & 0xFF),
                    image,
                    recover
            ));
            // A new VerifyCheckSumCallbacks is attached to each request. The caller tracks
            // progress through the result id with getChecksumRequestState.
            request.setLifeCycleCallbacks(new VerifyCheckSumCallbacks());
            PLRequestQueue.getInstance().enqueue(request);
            return result;
        } catch (UnknownDeviceType e) {
            return new ChecksumResult(ChecksumResult.Result.INVALID_ESL_TYPE, -1L);
        }
    }

    @Override
    public ChecksumResult verifyLedState(
            ValidESLBarcode barcode,
            boolean ledActive
    ) {
        // validate esl type
        try {
            // Only DM labels can have their LED state verified. Unlike verifyChecksum, this
            // request gets no lifecycle callbacks, so the checksum result id is the only way to
            // follow it.
            if (this.deviceCapabilityReader.getDefaultDriver(barcode).getDisplayType() != EslDisplayType.DM) {
                return new ChecksumResult(ChecksumResult.Result.INVALID_ESL_TYPE, null);
            }
        } catch (UnknownDeviceType e) {
            return new ChecksumResult(ChecksumResult.Result.INVALID_ESL_TYPE, -1L);
        }

        ChecksumResult checksumResult = this.checksumService.createResult();
        if (checksumResult.getResult() != ChecksumResult.Result.PENDING) {
            return checksumResult;
        }

        PLRequest plRequest = new PLRequest(
                PLRequestType.VERIFY_LED,
                barcode,
                TransmissionPriority.Update
        );

        plRequest.addCommandData(new PLRequestTypeDataVerifyLed(
                checksumResult.getId(),
                ledActive
        ));

        PLRequestQueue.getInstance().enqueue(plRequest);

        return checksumResult;
    }

    @Override
    public ChecksumState getChecksumRequestState(Long plRequestId) {
        // Looks up the state for an id taken from a ChecksumResult returned by verifyChecksum or
        // verifyLedState.
        return this.checksumService.getState(plRequestId);
    }

    /**
     * get ESL.
     * 
     * @param eslBarcode
     *            ESLBarcode
     * @throws InvalidBarcodeException
     *             invalid barcode
     * @throws UnknownDeviceTypeException
     *             unknown device type
     */
    @Override
    public ESL getESL(ESLBarcode eslBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException {

        // The device type is checked first. An unknown label or a label without a MultiLink gives
        // null instead of an exception.
        ValidESLBarcode barcode = new ValidESLBarcode(eslBarcode == null ? null : eslBarcode.getBarcode());

        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        PricerLabel pl = this.getPricerLabel(barcode);
        if (pl == null) {
            return null;
        }

        // Guards that the lifecycle lookup returned the label that was asked for. A mismatch is
        // logged and raised as IllegalStateException instead of building an ESL for another label.
        if (!pl.getBarcode().getBarcode().equals(barcode.getBarcode())) {
            logger.error("E36914 : Internal error, inconsistent barcode, request: {} response: {}", eslBarcode, pl.getBarcode());
            throw new IllegalStateException("Internal error, inconsistent barcode, request: " + eslBarcode + " response: " + pl.getBarcode());
        }
        MultiLink multiLink = this.getMultiLink(pl.getBarcode());
        if (multiLink == null) {
            return null;
        }

        // may be null.
        ConfigId configId = null;
        // configId stays null when the linked model is not supported by the configuration service;
        // the ESL then gets 0, which no model id takes.
        if (this.eslConfigurationService.isModelSupported(multiLink.getConfigId())) {
            configId = multiLink.getConfigId();
        }

        // One ItemOrder per link position, pairing the master id with the link properties stored
        // at that same position.
        List<ItemOrder> itemOrders = multiLink.getItemIds().entrySet().stream()
                .map(
                        (entry) -> new ItemOrder(entry.getKey(), entry.getValue().getMasterId(), multiLink.getLinkProperties().get(entry.getKey()))
                ).collect(Collectors.toList());

        // Two separate sources: plInfo from PLDBManager holds Timestamp and String values, and
        // properties from the item service holds strings. Each is scanned by key, ignoring case.
        final Map<String, Object> plInfo = this.getPlInformation(barcode.getBarcode());
        Map<String, String> properties = this.itemService.getPLInfo(barcode.getBarcode());
        // Defaults used when a key is absent or its value is null: state OK, not preloaded, roam
        // level FAST, sweep -1, price status OK, and no dates.
        ESLState eslState = ESLState.OK;
        boolean preLoaded = false;
        Date linkTime = null;
        Date lastUpdateTime1 = null;

        Date lastSuccessfulUpdate = null;
        RoamLevel roamLevel = RoamLevel.FAST;
        int roamSweep = -1;

        Date timeEnteredInRoaming = null;
        Date lastUpdateTime = null;
        ESLState priceStatus = ESLState.OK;

        List<PropertyValue> allPLInfos = new ArrayList<>();

        // Geo location and PL location always come first in the property list. Other label-sourced
        // properties follow in the order their keys are met.
        List<ItemProperty> allItemProperties = this.itemPropertyService.getProperties(ItemPropertyId.ItemPropertySourceType.LABEL);

        allPLInfos.add(new PropertyValue(SystemDefinedItemProperty.GEO_LOCATION, pl.getGeoLocation()));
        allPLInfos.add(new PropertyValue(SystemDefinedItemProperty.PL_LOCATION, pl.getPlLocation()));

        for (String key : properties.keySet()) {

            for (ItemProperty property : allItemProperties) {
                // A key matching a label-sourced property name, ignoring case, adds that property.
                // PL_LOCATION is skipped because it was already taken from the PricerLabel above.
                if (key.equalsIgnoreCase(property.getName()) && !key.equalsIgnoreCase(SystemDefinedItemProperty.PL_LOCATION.getName())) {
                    addProperty(allPLInfos, property, properties);
                }
            }

            if (key.equalsIgnoreCase("PLSTATE")) {
                String rawState = properties.get(key);
                if (rawState == null) {
                    continue;
                }
                // State, roam level and roam sweep are parsed with Integer.parseInt. A non-numeric
                // value throws NumberFormatException out of getESL.
                eslState = ESLState.getState(Integer.parseInt(rawState));
            } else if (key.equalsIgnoreCase("PRELOADED")) {
                String rawPlStatus = properties.get(key);
                if (rawPlStatus == null) {
                    continue;
                }
                // Preloaded is true only for the text "true" in any case. Any other value gives
                // false.
                preLoaded = rawPlStatus.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("ROAMLEVEL")) {
                String rawRoamLevel = properties.get(key);
                if (rawRoamLevel == null) {
                    continue;
                }
                roamLevel = RoamLevel.getRoamLevel(Integer.parseInt(rawRoamLevel));
            } else if (key.equalsIgnoreCase("ROAMSWEEP")) {
                String rawRoamSweep = properties.get(key);
                if (rawRoamSweep == null) {
                    continue;
                }
                roamSweep = Integer.parseInt(rawRoamSweep);
            }
        }
        for (String key : plInfo.keySet()) {
            if (key.equalsIgnoreCase("FIRSTLINKTIME")) {
                // The cast assumes PLDBManager returns Timestamp values for these keys. Each is
                // copied into a plain Date by its millisecond value.
                Timestamp firstLinkTime = (Timestamp) plInfo.get(key);
                if (firstLinkTime == null) {
                    continue;
                }
                linkTime = new Date(firstLinkTime.getTime());
            } else if (key.equalsIgnoreCase("LASTLINKTIME")) {
                Timestamp lastLinkTime = (Timestamp) plInfo.get(key);
                if (lastLinkTime == null) {
                    continue;
                }
                lastUpdateTime1 = new Date(lastLinkTime.getTime());
            } else if (key.equalsIgnoreCase("LASTOKUPDATE")) {
                Timestamp lastOKDisplayUpdate = (Timestamp) plInfo.get(key);
                if (lastOKDisplayUpdate == null) {
                    continue;
                }
                lastSuccessfulUpdate = new Date(lastOKDisplayUpdate.getTime());
            } else if (key.equalsIgnoreCase("TIMEENTEREDINROAMING")) {
                Timestamp rawRoamTimeSet = (Timestamp) plInfo.get(key);
                if (rawRoamTimeSet == null) {
                    continue;
                }
                timeEnteredInRoaming = new Date(rawRoamTimeSet.getTime());
            } else if (key.equalsIgnoreCase("LASTUPDATETIME")) {
                Timestamp lastUpdate = (Timestamp) plInfo.get(key);
                if (lastUpdate == null) {
                    continue;
                }
                lastUpdateTime = new Date(lastUpdate.getTime());
            } else

            if (key.equalsIgnoreCase("PRICESTATUS")) {
                // Price status is read as a numeric string and mapped with ESLState.getState in
                // the same way as PLSTATE.
                String eslPriceStatus = (String) plInfo.get(key);
                if (eslPriceStatus == null) {
                    continue;
                }
                priceStatus = ESLState.getState(Integer.parseInt(eslPriceStatus));
            }
        }

        ESLRoamInfo roamInfo = null;
        // Roam details are kept only when the label state is ROAMING. Otherwise roamInfo stays
        // null even if roam keys were present.
        if (eslState == ESLState.ROAMING) {
            roamInfo = new ESLRoamInfo(roamLevel, roamSweep, timeEnteredInRoaming, lastUpdateTime, priceStatus);
        }

        return new ESL(
                pl.getBarcode().getBarcode(),
                "" + pl.getBarcode().getPLTypeId(),
                eslState,
                pl.getBatteryState(),
                itemOrders,
                preLoaded,
                roamInfo,
                linkTime,
                lastUpdateTime1,
                lastSuccessfulUpdate,
                configId == null ? 0 : configId.getId(),
                allPLInfos
        );

    }

    /**
     * Properties with a null value are left out instead of being added with a null value.
     */
    private void addProperty(final List<PropertyValue> allPLInfos, ItemProperty property, Map<String, String> properties) {
        if (properties.get(property.getName()) == null) {
            return;
        }
        allPLInfos.add(
                new PropertyValue(
                        new PropertyId(property.getName(), property.getNumber()),
                        properties.get(property.getName())
                )
        );
    }

    @Override
    public LinkStatus unlink(ESLBarcode barcode, LinkTrxGroup linkTrxGroup, Integer linkPosition, Integer timeout) throws LinkError {
        // Checks run in order: an empty barcode, then an unknown device type, then the unlink
        // itself. Each failure becomes a LinkError carrying its ResultCode.
        try {
            if (ESLBarcode.isNullOrEmpty(barcode)) {
                throw new LinkError("Barcode not set", ResultCode.ERROR_INVALID_BARCODE);
            }
            if (!validationService.validateDeviceType(new ValidESLBarcode(barcode))) {
                throw new LinkError("Error when linking: " + ResultCode.ERROR_INVALID_PL_PRODUCT.toString() + ". See cause for details.",
                        ResultCode.ERROR_INVALID_PL_PRODUCT);
            }
            // Real unlink
            LinkStatus status = this.unlinkByBarcode(barcode.getBarcode(), null, linkTrxGroup, linkPosition, false, timeout, true);
            if (!status.getResultCode().isSuccess() && status.getResultCode() != ResultCode.PENDING) {
                logger.debug("D65443 : Error when unlinking: {}", status.toString());
                throw new LinkError(
                        "Error when unlinking: " + status.getResultCode().toString() + ". See cause for further details.", status.getResultCode());
            }
            return status;
        } catch (InvalidBarcodeException e) {
            // An InvalidBarcodeException from ValidESLBarcode or unlinkByBarcode is turned into
            // LinkError ERROR_INVALID_BARCODE.
            logger.debug("L67390 : Invalid barcode provided: {}", barcode);
            throw new LinkError("Barcode invalid", ResultCode.ERROR_INVALID_BARCODE);
        }
    }

    @Override
    public LinkStatus unlinkItem(ItemId itemId, LinkTrxGroup linkTrxGroup) throws LinkError {
        LinkStatus status = null;
        try {
            // With a null barcode and timeout, this takes the item-id path, which returns SUCCESS
            // or an error code. For example, item id "*" is normalised away and gives
            // ERROR_INVALID_BARCODE, which is rethrown as LinkError.
            status = this.unlinkByBarcode(null, new ValidItemId(itemId), linkTrxGroup, null, false, null, true);
        } catch (InvalidBarcodeException e) {

            // DO NOTHING, NOT POSSIBLE!
        }
        if (!status.getResultCode().isSuccess()) {
            logger.debug("D36843 : Error when unlinking: {}", status.toString());
            throw new LinkError(
                    "Error when unlinking: " + status.getResultCode().toString() + ". See cause for further details.",
                    status.getResultCode()
            );
        }
        return status;
    }

    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
    public FlashLedResult flashLedOn(String barcode, int rawInterval, boolean realtime, boolean strongFlash) {
        try {
            ValidESLBarcode validateBarcode = new ValidESLBarcode(barcode);
            if (!validationService.validateDeviceType(validateBarcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + validateBarcode.getPLId());
            }
            // A zero or negative interval is treated as a request to switch the LED off and is
            // routed to flashLedOff.
            if (rawInterval <= 0) {
                logger.debug("L44462 : {} Flash led on with <= zero time: {} converted to a flash led off.", barcode, rawInterval);
                return this.flashLedOff(barcode, realtime);
            }
            return this.flashLed(validateBarcode, (short) rawInterval, realtime, strongFlash);
        } catch (InvalidBarcodeException e) {
            return FlashLedResult.ERROR_INVALID_BARCODE;
        } catch (UnknownDeviceTypeException e) {
            return FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE;
        }
    }

    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
    public FlashLedResult flashLedOff(String barcode, boolean realtime) {
        try {
            ValidESLBarcode validateBarcode = new ValidESLBarcode(barcode);
            if (!validationService.validateDeviceType(validateBarcode)) {
                throw new UnknownDeviceTypeException("Unknown Device Type: " + validateBarcode.getPLId());
            }
            // Once the device type is known, this only delegates to flashLedOnce with the same
            // realtime flag.
            return this.flashLedOnce(new ValidESLBarcode(barcode), realtime);
        } catch (InvalidBarcodeException e) {
            return FlashLedResult.ERROR_INVALID_BARCODE;
        } catch (UnknownDeviceTypeException e) {
            return FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE;
        }
    }

    @Override
    public List<List<ItemESLLink>> getItemLinks(List<ItemId> itemIds) {
        // The outer list follows the order of the given ids, and the inner list has one entry per
        // label carrying the item. A null list or an empty id throws IllegalArgumentException.
        if (itemIds == null) {
            logger.error("L66048 : itemIds must be specified");
            throw new IllegalArgumentException("itemIds must be specified");
        }

        List<List<ItemESLLink>> allLinks = new ArrayList<>();

        for (ItemId id : itemIds) {
            if (id == null || id.getItemId() == null || id.getItemId().isEmpty()) {
                logger.error("L66042 : itemId must be specified");
                throw new IllegalArgumentException("itemId must be specified");
            }

            ValidItemId validateId = this.itemService.getValidItemId(id);

            Collection<MultiLink> links = this.getMultiLinks(validateId);

            List<ItemESLLink> itemESLLinks = new ArrayList<>(links.size());

            for (MultiLink link : links) {

                // Sorting then reversing puts the highest position first, so keys.get(0) + 1 is
                // the array size. For example, positions {0: A, 2: B} give [A, null, B].
                List<Integer> keys = new ArrayList<>(link.getItemIds().keySet());
                Collections.sort(keys);
                Collections.reverse(keys);
                String[] ids = new String[keys.get(0) + 1];

                for (Entry<Integer, ValidItemId> entry : link.getItemIds().entrySet()) {
                    // fill the entire array, even the empty ones.
                    ids[entry.getKey()] = entry.getValue().getMasterId();
                }

                itemESLLinks.add(new ItemESLLink(
                        link.getBarcode().getBarcode(),
                        Arrays.asList(ids)
                ));
            }

            allLinks.add(itemESLLinks);
        }

        return allLinks;
    }

    @Override
    @LicenseRequired(LicenseFeature.FEATURE_SMART_POSTER)
    public void updatePosterItems(List<PosterItem> itemIds, ESLBarcode eslBarcode, ConfigId posterFormatId) throws InvalidBarcodeException, LinkError, UnknownDeviceTypeException {
        // The previous config and current ESL are read before any change. Linking then places the
        // poster items at positions 0 to n-1, the surplus is unlinked, everything is awaited, and
        // the config change timestamp is updated if needed.
        ConfigId previousConfigId = this.getModelIdForLinkedESL(new ValidESLBarcode(eslBarcode));
        List<LinkStatus> linkStatii = new ArrayList<>();

        ESL esl = this.getESL(eslBarcode);

        int position = 0;
        for (PosterItem posterItemId : itemIds) { // linking

            // When the search finds supplementary items, the first one is linked in place of the
            // given item id.
            List<String> supplementaryItems = this.itemService.supplementaryItemSearch(posterItemId.getItemId());

            String validateItemId;
            if (supplementaryItems.isEmpty()) {
                validateItemId = posterItemId.getItemId();
            } else {
                validateItemId = supplementaryItems.get(0);
            }

            // link with new format
            LinkInformation info = new LinkInformation(
                    posterFormatId,
                    null,
                    null,
                    null,
                    true,
                    position,
                    posterItemId.isVisible(),
                    new ArrayList<>(),
                    0
            );

            linkStatii.add(this.link(
                    new ItemId(validateItemId),
                    eslBarcode,
                    info
            ));
            position++;
        }

        // unlink any additional
        if (esl != null) {
            for (ItemOrder itemOrder : esl.getItemOrder()) {
                if (itemOrder.getPosition() >= position) {
                    linkStatii.add(this.unlink(eslBarcode, null, itemOrder.getPosition(), 0));
                }
            }
        }

        waitForLinks(linkStatii);

        // Worked cases: no previous config means the timestamp is always updated. Previous 5 and
        // new null counts as a new format. Previous 5 and new 5 do not, so no update is made.
        boolean newFormat = false;
        if (posterFormatId == null) {
            newFormat = null != previousConfigId;
        } else if (null != previousConfigId) {
            newFormat = previousConfigId.getId() != posterFormatId.getId();
        }

        if (previousConfigId == null || newFormat) {
            PosterTimestampCache.updateConfigChangeTimestamp(new ValidESLBarcode(eslBarcode));
        }
    }

    /**
     * Polls for at most 20 rounds of 500 ms, about ten seconds. Statuses that are already final
     * are dropped at once. An unknown id returns null from getLinkStatus, which also counts as
     * finished.
     */
    private void waitForLinks(List<LinkStatus> linkStatii) {
        final long interval = 500;
        final int countDown = 20;
        int loops = 0;
        while (!linkStatii.isEmpty() && loops++ < countDown) {
            final Iterator<LinkStatus> iterator = linkStatii.iterator();
            while (iterator.hasNext()) {
                final LinkStatus status = iterator.next();
                if (status.getResultCode() != ResultCode.PENDING) {
                    iterator.remove();
                    continue;
                }
                final ResultCode linkStatus = this.getLinkStatus(status.getLinkStatusId());
                if (linkStatus != ResultCode.PENDING) {
                    // finish on success or failure...
                    iterator.remove();
                }
            }
            try {
                // An interrupt during the sleep stops the wait with IllegalStateException instead
                // of restoring the flag.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                throw new IllegalStateException("Interrupted.", e);
            }
        }

        // A timeout is only logged at info level. updatePosterItems then carries on with the
        // config check as if every request had finished.
        if (loops >= countDown)
            logger.info("L44541 : Poster item update timed out.");
    }

    @Override
    public ConfigId getModelIdForLinkedESL(ValidESLBarcode barcode) throws UnknownDeviceTypeException {
        // Returns the config of the current MultiLink, or null when the label is not linked.
        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }
        MultiLink link = this.getMultiLink(barcode);
        if (link != null) {
            return link.getConfigId();
        }
        return null;
    }

    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_LINK)
    public LinkStatus link(ItemId itemId, ESLBarcode eslBarcode, LinkInformation options) throws LinkError {

        ValidESLBarcode barcode;
        try {
            // Barcode problems become LinkError ERROR_INVALID_BARCODE, and an unknown device type
            // becomes ERROR_INVALID_PL_PRODUCT. Both are raised before the item id is looked at.
            barcode = new ValidESLBarcode(eslBarcode == null ? null : eslBarcode.getBarcode());

        } catch (InvalidBarcodeException e) {
            throw new LinkError(
                    "Error when linking: " + ResultCode.ERROR_INVALID_BARCODE + ". See cause for details.",
                    ResultCode.ERROR_INVALID_BARCODE
            );
        }

        if (!validationService.validateDeviceType(barcode)) {
            throw new LinkError(
                    "Error when linking: " + ResultCode.ERROR_INVALID_PL_PRODUCT + ". See cause for details.",
                    ResultCode.ERROR_INVALID_PL_PRODUCT
            );
        }

        if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
            throw new LinkError("Item id not set", ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
        }
        ValidItemId validateId = this.itemService.getValidItemId(itemId.getItemId());

        LinkInformation info;

        // With no options, a default LinkInformation supplies every setting.
        if (options == null) {
            info = new LinkInformation();
        } else {
            info = options;
        }

        // A blank model name is cleared before the conflict check, so a name of spaces together
        // with a model id is accepted. This writes back into the caller's LinkInformation.
        if (info.getModelName() != null && info.getModelName().trim().isEmpty())
            info.setModelName(null);

        if (info.getModelId() != null && info.getModelName() != null) {
            logger.error("L66018 : Both model name and model id supplied (one or both must be null)");
            throw new LinkError("Error when linking: " + ResultCode.ERROR_BOTH_MODEL_NAME_AND_ID_SUPPLIED, ResultCode.ERROR_BOTH_MODEL_NAME_AND_ID_SUPPLIED);
        }

        List<PropertyValue> eslProperties = info.getEslProperties();
        if (eslProperties != null) {
            // Every label property name must be known to the item property service. The first
            // unknown name aborts with LinkError before anything is queued.
            for (PropertyValue entry : eslProperties) {
                if (this.itemPropertyService.getProperty(entry.getId().getName()) == null) {
                    logger.error("L44940 : Invalid label property: {}", entry);
                    throw new LinkError("Error when linking: " + ResultCode.ERROR_UNKNOWN_ESL_PROPERTY, ResultCode.ERROR_UNKNOWN_ESL_PROPERTY);
                }
            }
        }

        ConfigId configuration = null;

        // A model id is used directly, and a model name is resolved for this barcode. Resolution
        // failures return a LinkStatus with id -1 instead of throwing. With neither, the config
        // stays null.
        if (info.getModelId() != null) {
            configuration = info.getModelId();
        } else if (info.getModelName() != null) {
            try {
                configuration = this.eslConfigurationService.resolveConfigId(barcode, info.getModelName());
            } catch (PLException e) {
                logger.error("E37106 : No corresponding Product found for {} {}", barcode, info.getModelName());
                return new LinkStatus(ResultCode.ERROR_INVALID_PL_PRODUCT, -1);
            } catch (EslModelDoesNotExistException e) {
                logger.debug("D37126 : Trying to link to model which does not exist: {}", info.getModelName(), e);
                return new LinkStatus(ResultCode.ERROR_INVALID_MODEL, -1);
            }
        }

        // overridable default properties
        boolean itemMustExist = ((info.getItemMustExist() == null) ? this.pfiConfigurationService.isItemMustExist() : info.getItemMustExist());
        boolean visible = (info.getVisible() == null) || info.getVisible();

        // force is true here, so the request goes at Link priority, or PosterLink for poster
        // labels. The caller's timeout decides how long linkItem waits.
        LinkStatus status = this.linkItem(
                validateId,
                barcode,
                configuration,
                info.getLinkTrxGroup(),
                itemMustExist,
                info.getAllowMovingPL(),
                new LinkParameters(info.getPosition(), visible),
                eslProperties,
                info.getTimeout(),
                true
        );

        // Success and PENDING are both returned to the caller, and PENDING carries an id for
        // getLinkStatus. Any other code is raised as LinkError.
        if (!status.getResultCode().isSuccess() && status.getResultCode() != ResultCode.PENDING) {
            logger.debug("D36854 : Error when linking: {}", status.toString());
            throw new LinkError(
                    "Error when linking: " + status.getResultCode() + ". See cause for further details.",
                    status.getResultCode()
            );
        }

        return status;
    }

    @Override
    public Map<Integer, ValidItemId> getLinkedItemIds(String barcode) {
        // Any exception, including an invalid barcode, is logged and gives null, the same answer
        // as for a label that is not linked.
        try {
            MultiLink multiLink = this.getMultiLink(new ValidESLBarcode(barcode));
            if (multiLink == null) {
                return null;
            } else {
                return multiLink.getItemIds();
            }
        } catch (Exception e) {
            logger.error("E36091 : Exception occurred while getting Linked Item Ids for PLBarcode {}", barcode, e);
            return null;
        }
    }

    @Override
    public List<ESL> getLinkedESLs(ItemId itemId) {
        logger.trace("T37075 : getLinkedESLs, entering");
        List<ESL> eslList = new ArrayList<>();

        // An empty item id throws IllegalArgumentException. Labels for which getESL returns null
        // are left out, so the list can be shorter than the number of links.
        if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
            logger.error("L66020 : Item id must be specified.");
            throw new IllegalArgumentException("Item id must be specified.");
        }

        ItemId validateId = this.itemService.getValidItemId(itemId.getItemId());
        Collection<MultiLink> multiLinks = this.getMultiLinks(validateId);

        for (MultiLink multiLink : multiLinks) {
            try {
                final String barcodeStr = multiLink.getBarcode().getBarcode();
                final ESL esl = this.getESL(new ESLBarcode(barcodeStr));
                if (esl == null) {
                    continue;
                }
                eslList.add(esl);
            } catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
                logger.debug("D37077 : Will never happen, only using already approved barcodes from the links", e);
            }
        }
        return eslList;
    }

    @Override
    public List<ItemESLLink> getItemLinksByLimit(Limit limit) {
        // Rows are grouped by comparing each barcode with the previous row's, so rows for one
        // barcode must be adjacent in the result of listLinkInfos.
        if (limit == null) {
            logger.error("L66040 : Limit must be specified");
            throw new IllegalArgumentException("Limit must be specified");
        }

        List<LinkInfo> allLinks = listLinkInfos(limit.getFirstElement(), limit.getNumberOfElements());

        List<ItemESLLink> linkInfos = new ArrayList<>();
        List<String> itemIds = new ArrayList<>();
        String prevBarcode = "";
        for (LinkInfo linkInfo : allLinks) {
            if (!prevBarcode.equals(linkInfo.getBarcode().getBarcode())) {
                itemIds = new ArrayList<>();
                linkInfos.add(new ItemESLLink(linkInfo.getBarcode().getBarcode(), itemIds));
                prevBarcode = linkInfo.getBarcode().getBarcode();
            }

            // The list is padded with nulls up to the link order, so every item lands at its
            // position. For example, rows (L1, 0, A) and (L1, 2, B) fill L1's list as [A, null,
            // B].
            while (itemIds.size() <= linkInfo.getLinkOrder()) {
                itemIds.add(null);
            }
            itemIds.set(linkInfo.getLinkOrder(), linkInfo.getItemId().getMasterId());
        }
        return linkInfos;
    }

    @Override
    public void forceUpdateIRKey(String irKeyBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException {

        // After the device check, the IR key is sent to forceUpdateEsl at Update priority, not
        // through forcedUpdate.
        ValidESLBarcode barcode = new ValidESLBarcode(irKeyBarcode);
        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        this.linkController.forceUpdateEsl(barcode, TransmissionPriority.Update);
    }

    @Override
    public HashMap<String, String> getIRKeyInfo(String irKeyBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException {

        ValidESLBarcode barcode = new ValidESLBarcode(irKeyBarcode);
        if (!validationService.validateDeviceType(barcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
        }

        return IRKeyPLDBManager.getIRKeyInstance().getIRKeyInfo(barcode);
    }

    @Override
    public int getActiveRegisterForPL(ValidESLBarcode validateBarcode, ESLType eslType, DeviceCapabilities tagCapabilities) {
        return DMPLDBManager.getDmInstance().getActiveRegisterId(validateBarcode, eslType, tagCapabilities);
    }

    @Override
    public String getPricerLabelPropertyValue(ValidESLBarcode eslBarcode, PropertyId propertyId) {
        // Only the property row marked current is read. A missing row gives null.
        return this.propertyRepository.findByBarcodeAndNameAndCurrentTrue(eslBarcode.getBarcode(), propertyId.getName())
                .map(PricerLabelProperty::getValue)
                .orElse(null);
    }

    @Override
    @Transactional
    public void deleteBarcodes(Set<ValidESLBarcode> barcodes) {
        // Each barcode is marked with flagEsl under the write lock in one transaction.
        // forcedUpdateDirtyLabels later reads these flags and forces an update for each of them.
        Lock lock = this.dirtyFlagsLock.writeLock();
        lock.lock();

        try {
            for (ValidESLBarcode validESLBarcode : barcodes) {
                this.dirtyFlagRepository.flagEsl(validESLBarcode.getBarcode());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every collaborator is null after this constructor. Only the counter, maps and locks set up
     * in field initialisers exist, so any method that reaches a collaborator throws
     * NullPointerException.
     */
    public PricerLabelServiceImpl() {
        this.linkController = null;
        this.deviceCapabilityReader = null;
        this.dateTimeService = null;
        this.generatorQueue = null;
        this.imageService = null;
        this.checksumService = null;
        this.imageUtils = null;
        this.eslConfigurationService = null;
        this.itemService = null;
        this.pfiConfigurationService = null;
        this.itemPropertyService = null;
        this.validationService = null;
        this.propertyRepository = null;
        this.dirtyFlagRepository = null;
        this.persistentPropertiesService = null;
        this.imageRepository = null;
    }

}
