/*
 * Sends this store's data to a cloud service and a license server over HTTP: map widgets with
 * published store images, queued label-to-item links, article groups, IR position requests and
 * results, pings, registration and store license requests. Most calls first look up a store hash
 * from the active license keys, and several also require that cloud registration is done; when
 * either is missing they return early or send a null hash. Submissions are serialized with Jackson
 * and posted as a multipart text part named "data" by one of three post helpers. The helpers build
 * the URL from a system-parameter base plus a path plus a "storeUuid-millis" query, and turn
 * non-200 replies or I/O failures into PricerCloudCommunicationException. The batch jobs delete or
 * mark their rows only after the post for those rows has returned 200.
 */
package se.tortevio.esl.cloud;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.weaver.tools.cache.SimpleCacheFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.file.FileServiceInternal;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.entity.IrpsLocation;
import se.tortevio.esl.cloud.entity.IrpsRequest;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestSubcellData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestTransceiverData;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.geo.PointSerializer;
import se.tortevio.esl.geo.WidgetSettings;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.util.HttpClientFactory;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseKey;
import se.tortevio.license.LicenseRequired;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.storeinformation.StoreInformationServiceInternal;

/**
 * Spring service; all collaborators arrive through the constructor and are held in final fields,
 * so the instance keeps no mutable state of its own between calls.
 */
@Service
public class CloudApiServiceImpl implements CloudApiServiceInternal {

    private static final Logger log = LogManager.getLogger();

    /**
     * Sent as the version field of every MapSubmission built by submitMapToCloud.
     */
    private static final String MAP_API_VERSION = "2.3";
    public static final String MapWidgetBundleVersion = "3.0.0";

    /**
     * Upper bound in bytes on the multipart entity length, checked by both postToCloudServer
     * overloads before any request is made; a larger payload fails with an exception and nothing
     * is sent.
     */
    private static final int MAX_CONTENT_LENGTH = 100_000_000;

    private final SystemParameterInternal systemParameter;

    private final FileServiceInternal fileService;

    private final LicenseServiceInternal licenseService;

    /**
     * Queue of barcodes whose label data must be re-sent; addLabelForSubmission writes to it and
     * submitLabelsToCloud reads, posts and deletes its rows.
     */
    private final CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository;

    private final ItemServiceInternal itemService;

    private final PricerLabelServiceInternal pricerLabelService;

    private final HttpClientFactory httpClientFactory;

    private final StoreInformationServiceInternal storeInformationService;

    private final ArticleGroupDao articleGroupDao;

    private final InfrastructureServiceInternal infraService;

    /**
     * Used only to find a label's display type, so that IRKEY labels are kept out of the queue.
     */
    private final DeviceCapabilityReader reader;

    /**
     * The store images are read locally under this name with a "published_" prefix but sent to the
     * cloud under the bare name.
     */
    private final String STORE_IMAGE_GRAPHICAL = "store-image-floor-0-graphical.png";

    private final String STORE_IMAGE_BLUEPRINT = "store-image-floor-0-blueprint.png";

    private final String STORE_IMAGE_SHADOW = "store-image-floor-0-graphical-shadow.png";

    @Autowired
    public CloudApiServiceImpl(final SystemParameterInternal systemParameter, final FileServiceInternal fileService,
            final LicenseServiceInternal licenseService,
            final CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository, final ItemServiceInternal itemService,
            final PricerLabelServiceInternal pricerLabelService, final HttpClientFactory httpClientFactory,
            final StoreInformationServiceInternal storeInformationService, final ArticleGroupDao articleGroupDao,
            final InfrastructureServiceInternal infraService, final DeviceCapabilityReader reader) {
        this.systemParameter = systemParameter;
        this.fileService = fileService;
        this.licenseService = licenseService;
        this.cloudLabelUpdateRequestRepository = cloudLabelUpdateRequestRepository;
        this.itemService = itemService;
        this.pricerLabelService = pricerLabelService;
        this.httpClientFactory = httpClientFactory;
        this.storeInformationService = storeInformationService;
        this.articleGroupDao = articleGroupDao;
        this.infraService = infraService;
        this.reader = reader;
    }

    /**
     * Registration counts as done as soon as the CLOUD_REGISTRATION parameter holds any non-empty
     * text; the map, label, article group and fingerprint paths return silently while it is empty.
     */
    @Override
    public boolean isCloudRegistrationCompleted() {
        return !systemParameter.getString(SystemParameters.CLOUD_REGISTRATION).isEmpty();
    }

    /**
     * Collects up to three published store images, requires a license store hash, then turns the
     * geo store into widget settings JSON (gzip plus Base64) and posts it together with the
     * images. Images that are not found are left out of the map rather than failing the call. Only
     * the IOException from building the JSON is caught here; communication failures arrive from
     * postToCloudServer as PricerCloudCommunicationException.
     */
    @Override
    @LicenseRequired(LicenseFeature.HIDDEN_FEATURE_GEO_MAP_CLOUD)
    public void submitMapToCloud(final GeoStoreWrapper geoStoreWrapper, final String mapName, final String mapUuid) {
        try {
            if (!isCloudRegistrationCompleted()) {
                return;
            }
            Map<String, byte[]> images = new HashMap<>();

            // The map key is the name without the prefix, so the cloud receives
            // "store-image-floor-0-blueprint.png" even though the local file is
            // "published_store-image-floor-0-blueprint.png".
            FileContentWrapper fileContent = fileService.getFile(FileType.Image,
                    "published_" + STORE_IMAGE_BLUEPRINT);
            if (fileContent != null) {
                images.put(STORE_IMAGE_BLUEPRINT, fileContent.getData());
            }

            fileContent = fileService.getFile(FileType.Image, "published_" + STORE_IMAGE_GRAPHICAL);
            if (fileContent != null) {
                images.put(STORE_IMAGE_GRAPHICAL, fileContent.getData());
            }

            fileContent = fileService.getFile(FileType.Image, "published_" + STORE_IMAGE_SHADOW);
            if (fileContent != null) {
                images.put(STORE_IMAGE_SHADOW, fileContent.getData());
            }

            // A null hash means no active license key carries a store hash; the images already
            // read are then discarded and only a warning is logged.
            byte[] storeHash = getStoreHash();

            if (storeHash == null) {
                log.warn("L44402 : Submitting maps to cloud is not supported by license.");
                return;
            }

            // mapJson is not plain JSON but the gzip-compressed, Base64-encoded text from
            // getObjectAsString, produced with the dimension and point serializers.
            String mapJson = getObjectAsString(new WidgetSettings(geoStoreWrapper.getGeoStore()));

            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

            MapSubmission submission = new MapSubmission(storeUuid, MAP_API_VERSION, images, mapName, mapJson, storeHash,
                    new byte[0]);
            // A null username means no credentials provider is built, so this post goes out
            // without basic authentication.
            postToCloudServer(submission, submission.getStoreUuid(), "/submission/3.0/uploadWidget", null, null);
        } catch (IOException ex) {
            log.error("L45110 : Unable to parse geostore", ex);
            throw new PricerCloudCommunicationException("Unable to parse geostore", ex);
        }
    }

    /**
     * Queues the barcode through the caller's JDBC connection for the next submitLabelsToCloud
     * run. Nothing is queued before registration, for broadcast barcodes, or for labels whose
     * default driver reports the IRKEY display type. Repeated calls for the same barcode are not
     * filtered here; the submit job drops duplicates within each page of 100.
     */
    @Override
    @LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
    public void addLabelForSubmission(final ValidESLBarcode barcode, Connection conn) {
        if (!isCloudRegistrationCompleted()) {
            return;
        }
        if (barcode.isBroadcastESL()) {
            return;
        }
        if (reader.getDefaultDriver(barcode).getDisplayType() == EslDisplayType.IRKEY) {
            log.debug("L45098 : {} IRKEY not sent to cloud.", barcode);
            return;
        }

        cloudLabelUpdateRequestRepository.saveLegacy(barcode, conn);
    }

    /**
     * Does not require prior registration. It is the only shown cloud post that sends credentials:
     * registrationCode is used as the basic-auth username and propertyName as the password. It
     * returns NO_LICENSE without any network call when no store hash exists, and SUCCESS once the
     * server answers 200. Any other status is thrown as an exception rather than returned.
     */
    @Override
    public ServerRegistrationResponse registerServer(final String registrationCode, final String propertyName)
            throws IOException, URISyntaxException {
        byte[] storeHash = getStoreHash();
        if (storeHash == null) {
            log.warn("L44329 : A valid license is required to register the store.");
            return ServerRegistrationResponse.NO_LICENSE;
        }
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

        final String storeName = systemParameter.getString(SystemParameters.STORE_NAME);

        final ServerRegistrationSubmission submission = new ServerRegistrationSubmission(storeUuid, storeName, storeHash);
        postToCloudServer(submission, storeUuid, "/submission/basic/2.0/register", registrationCode, propertyName);
        return ServerRegistrationResponse.SUCCESS;
    }

    /**
     * Returns the server's reply body on success. All failures are reported as text: "No license"
     * when there is no store hash, and "Connection failure" for any exception, including a non-200
     * reply or a content-length overrun.
     */
    @Override
    public String pingServer() throws IOException, URISyntaxException {
        byte[] storeHash = getStoreHash();
        if (storeHash == null) {
            log.warn("L45123 : A valid license is required to ping the server.");
            return "No license";
        }
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

        final CloudApiServiceImpl.Ping ping = new CloudApiServiceImpl.Ping(storeUuid, storeHash);
        try {
            return postToCloudServer(ping, storeUuid, "/submission/basic/2.0/ping");
        } catch (Exception e) {
            return "Connection failure";
        }
    }

    /**
     * Posts to the license server rather than the cloud server. The request combines the store and
     * chain UUIDs with the chain hash and license id from the chain license and with the stored
     * store information, and the raw reply body is returned unparsed.
     */
    @Override
    public String requestStoreLicense() {
        final String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        final String chainId = systemParameter.getString(SystemParameters.CHAIN_UUID);
        final LicenseKey chainLicense = licenseService.getChainLicense();
        final StoreInformation storeInformation = storeInformationService.getStoreInformation();

        final StoreLicenseRequest storeLicenseRequest = new StoreLicenseRequest(storeUuid, chainId, chainLicense.getChainHash(),
                chainLicense.getLicenseId(), storeInformation);

        return postToLicenseServer(storeLicenseRequest, "/api/1/requestStoreLicense", null, null);
    }

    /**
     * Returns a Bundle hash
     * 
     * @param bundleHash The bundle to hash
     * @return A hashed version of the provided bundle
     */
    private byte[] getBundleHash(final byte[] bundleHash) {
        final MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so in practice this lookup does not fail;
            // the catch only converts the checked exception into a runtime one.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new PricerRuntimeException("Failed to compute hash.", e);
        }
        digest.update(bundleHash);
        return digest.digest();
    }

    /**
     * Goes through all active licenses to find a valid store hash
     * 
     * @return the store hash
     */
    private byte[] getStoreHash() {
        // The first active key with a non-null store hash wins, in the order
        // getAllActiveLicenseKeys returns them; the result is null when there are no keys or none
        // carries a hash.
        for (LicenseKey key : licenseService.getAllActiveLicenseKeys()) {
            final byte[] storeHash = key.getStoreHash();
            if (storeHash != null) {
                return storeHash;
            }
        }
        return null;
    }

    /**
     * Runs 60 s after startup and then 60 s after each previous run ends. Each pass reads the
     * queue in pages of 100 rows, posts each page as one StoreItemSubmission and collects the row
     * ids, handling at most 50 pages. The rows are deleted only after the loop. If a post fails,
     * the catch logs the error and skips the delete, so rows from pages already posted in that run
     * are sent again next time. Exceptions other than PricerCloudCommunicationException propagate
     * to the scheduler.
     */
    @Override
    @Scheduled(fixedDelay = 60000, initialDelay = 60000)
    @LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
    public void submitLabelsToCloud() {
        try {
            if (!isCloudRegistrationCompleted()) {
                return;
            }

            List<Long> keysToDelete = new LinkedList<>();

            Page<CloudLabelUpdateRequest> page = cloudLabelUpdateRequestRepository.findAll(new PageRequest(0, 100));
            if (page.getNumberOfElements() == 0) {
                return;
            }

            // 100 * 50 = 5000 rows per run; with the page size of 100 this allows 5000 / 100 = 50
            // iterations, and a page size of 200 would give 25 iterations for the same 5000 rows.
            final int numberOfElementsThreshold = 100 * 50;
            for (int i = 0; i < numberOfElementsThreshold / page.getSize(); i++) {
                StoreItemSubmission storeItemSubmission = getStoreItemSubmission(page);
                postToCloudServer(storeItemSubmission, storeItemSubmission.getStoreUuid(), "/submission/2.0/uploadItems", null,
                        null);

                // We have successfully posted data to cloud. Delete all
                // CloudLabelUpdateRequest entities.
                page.getContent().forEach(r -> keysToDelete.add(r.getId()));
                // Paging by offset stays consistent because nothing is deleted until after the
                // loop, so rows do not shift between pages within a run.
                if (page.hasNext()) {
                    page = cloudLabelUpdateRequestRepository.findAll(page.nextPageable());
                } else {
                    break;
                }
            }

            // Deletes by collected id, one call per row; rows queued while the run was in progress
            // are only removed if a page read during this run included them.
            keysToDelete.forEach(cloudLabelUpdateRequestRepository::delete);
        } catch (PricerCloudCommunicationException pcce) {
            log.warn("L45112 : Cloud communication error. Retry will be performed next time the job runs.");
        }
    }

    /**
     * Posts article groups in batches of 100 and marks each batch submitted and saved right after
     * its post succeeds. The do-while loop always posts at least once, so an empty first page
     * still sends an empty list, which can carry the delete flag. The delete flag is sent only
     * with the first batch of a run. A failure stops the loop with an exception, while batches
     * already marked stay submitted.
     */
    @Override
    public void submitArticleGroupsToCloud(final boolean deleteOldArticleGroups) {
        if (!isCloudRegistrationCompleted()) {
            return;
        }

        Page<ArticleGroup> page = articleGroupDao.findBySubmittedAndPositionNotNull(new PageRequest(0, 100), false);
        boolean firstBatch = true;
        do {
            ArticleGroupsSubmission articleGroupsSubmission = getArticleGroupsSubmission(page,
                    deleteOldArticleGroups && firstBatch);
            firstBatch = false;
            postToCloudServer(articleGroupsSubmission, articleGroupsSubmission.getStoreUuid(),
                    "/submission/2.0/uploadArticleGroups", null, null);

            // We have successfully posted data to cloud. Set submitted to
            // true.
            page.getContent().forEach(ag -> ag.setSubmitted(true));
            // Persisting the flag before the next query is what lets the re-read of page 0 return
            // new rows; without it the same 100 groups would be posted again on every pass.
            articleGroupDao.update(page);
            if (page.hasNext()) {
                // Submitted groups drop out of the filtered query, so its first page is read again.
                page = articleGroupDao.findBySubmittedAndPositionNotNull(new PageRequest(0, 100), false);
            } else {
                break;
            }
        } while (true);
    }

    /**
     * Reads the store fingerprint with a GET request. The result is empty when there is no store
     * hash, when registration is not done, or when the server returns an empty body. A non-200
     * reply is thrown by getFromCloudServer, and a body that cannot be parsed is thrown here.
     */
    @Override
    public Optional<StoreFingerprint> getFingerprintState() {
        byte[] storeHash = getStoreHash();
        if (storeHash == null) {
            log.warn("L45101 : IR positions is not supported by license.");
            return Optional.empty();
        }
        if (!isCloudRegistrationCompleted()) {
            return Optional.empty();
        }
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

        String json = getFromCloudServer(storeHash, "/submission/2.0/" + storeUuid + "/fingerprint");
        ObjectMapper mapper = new ObjectMapper();
        // Fields in the reply that StoreFingerprint does not know are ignored instead of failing
        // the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            if (json == null || json.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(mapper.readValue(json, StoreFingerprint.class));
        } catch (IOException ex) {
            log.warn("L45104 : Failed to get data from cloud server. Path: " + SimpleCacheFactory.path, ex);
            throw new PricerCloudCommunicationException("Failed to get data from cloud server. Path: " + SimpleCacheFactory.path,
                    ex);
        }
    }

    /**
     * Unlike the posts, this GET request sends the store hash in the query string as URL-safe
     * Base64 without padding, using "-" and "_" in place of "+" and "/". It does not add the
     * storeUuid-millis suffix. The body is read as UTF-8 before the status is checked, so a
     * failure message carries the server's reply text together with its status code.
     */
    private String getFromCloudServer(final byte[] storeHash, final String path) {
        try {
            String serverPathTemplate = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);

            String storeHashEncoded = Base64.encodeBase64URLSafeString(storeHash);
            URI url = new URI(serverPathTemplate + path + "?" + ("storeHash=" + storeHashEncoded));
            try(final CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
                HttpGet get = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(get);
                String httpResult = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    return httpResult;
                } else {
                    String message = "Failed to get data from cloud server. URL: " + url.toString();
                    log.warn("L45102 : " + message);
                    throw new PricerCloudCommunicationException(
                            message + " HttpResult:" + System.lineSeparator() + httpResult, statusCode);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            String message = "Failed to get data from cloud server. Path: " + path;
            log.warn("L45103 : " + message, ex);
            throw new PricerCloudCommunicationException(message, ex);
        }
    }

    /**
     * Builds one transceiver entry for each transceiver and one subcell entry for each basestation
     * from the infrastructure, wraps them with the label data and barcodes, and serializes the
     * whole request as gzip-compressed JSON. It returns NoTransmissionNeccessary when no label was
     * serialized and no barcodes were given, and Failure when there is no store hash; otherwise it
     * posts and returns the reply body as the token URL. IOException and communication errors are
     * both wrapped in a new PricerCloudCommunicationException, so the original status code is
     * reachable only through the cause.
     */
    @Override
    public SubmitIrPositionResponse submitIrPositionRequest(final Collection<IrpsRequestLabelData> labelData,
            final IrpsRequestType type, final List<ValidESLBarcode> swededBarcodes, final Long eSTimestamp) {
        try {
            final List<Basestation> basestations = infraService.getBasestations();

            final List<IrpsRequestTransceiverData> irpsRequestTransceiverDataList = Lists.newArrayList();
            final List<IrpsRequestSubcellData> irpsRequestSubcellDataList = Lists.newArrayList();
            for (final Basestation basestation : basestations) {
                for (final Transceiver trx : basestation.getTransmissionEngine().getTransceivers()) {
                    // A transceiver without a location is sent with rotation 0 and a null
                    // location; a location without a position keeps its rotation but still gets a
                    // null location.
                    float rotation = 0;
                    IrpsLocation location = null;
                    if (trx.getLocation() != null) {
                        rotation = trx.getLocation().getRotation();
                        if (trx.getLocation().getPosition() != null) {
                            location = new IrpsLocation(trx.getLocation().getPosition().getX(),
                                    trx.getLocation().getPosition().getY(), trx.getLocation().getHeight(),
                                    trx.getLocation().getPosition().getFloor());
                        }
                    }

                    // A transceiver counts as transmitting only when it is in APPLICATION state
                    // and its basestation is ready.
                    final boolean transmits = trx.getState() == TransceiverState.APPLICATION
                            && !basestation.getState().isNotReady();
                    // The id joins basestation name and DB transceiver id with "|", e.g. "BS1" and
                    // "3" give "BS1|3".
                    final IrpsRequestTransceiverData transceiverData = new IrpsRequestTransceiverData(
                            (trx.getBsName() + "|" + trx.getTRXIdForDB()), trx.getHardwareID(), trx.getSoftwareID(),
                            location, rotation, transmits);
                    irpsRequestTransceiverDataList.add(transceiverData);
                }
                final String basestationName = basestation.getName();
                // The subcell's list uses the transceiver address in DB form, which comes from a
                // different accessor than the id built for the transceiver entries above.
                final List<String> trxList = basestation.getTransmissionEngine().getTransceivers().stream()
                        .map(trx -> basestationName + "|" + trx.getTransceiverAddress().getTrxAddressDB())
                        .collect(Collectors.toList());

                // The subcell name is the basestation name with "01" appended, e.g. "BS1" becomes
                // "BS101"; readiness uses the same basestation state test as the transmit flag.
                final IrpsRequestSubcellData subcellData = new IrpsRequestSubcellData(basestationName + "01", true,
                        !basestation.getState().isNotReady(), trxList);
                irpsRequestSubcellDataList.add(subcellData);
            }

            final String eslr3Version = JarVersionParser.getVersion("esl-r3server");
            // eSTimestamp is passed through unchanged, and the current time is added as a second
            // timestamp.
            final IrpsRequest irpsRequest = new IrpsRequest(eslr3Version, eSTimestamp, System.currentTimeMillis(), labelData,
                    irpsRequestTransceiverDataList, irpsRequestSubcellDataList,
                    swededBarcodes.stream().map(bc -> bc.getBarcode()).collect(Collectors.toList()), type);

            log.info("L45032 : Starting compression of IrpsRequest");
            byte[] compressedData;
            // Jackson writes through a counting stream into the gzip stream into a byte buffer, so
            // the logged count is the size of the uncompressed JSON.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOS = new GZIPOutputStream(os)) {
                // Closing the counting stream also closes the gzip stream, which writes the gzip
                // trailer; this must happen before toByteArray, or the buffer would hold an
                // incomplete gzip stream.
                try (CountingOutputStream cos = new CountingOutputStream(gzipOS)) {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writeValue(cos, irpsRequest);
                    log.info("L45021 : IR position request size before compression: " + cos.getByteCount());
                }
                compressedData = os.toByteArray();
                // The check is made after compression: when no label data entry was serialized and
                // the barcode list is empty, the method returns with a null token and nothing is
                // sent.
                if (labelData.stream().noneMatch(IrpsRequestLabelData::isWasSerialized) && swededBarcodes.isEmpty()) {
                    log.warn("L45141 : The fingerprint ESLs have no manual position, failing job.");
                    return new SubmitIrPositionResponse(null, SubmitIrPositionResponse.Status.NoTransmissionNeccessary);
                }
            }
            log.info("L45028 : IR position request size after compression: " + compressedData.length);

            // The license check comes after the request has been built and compressed; without a
            // hash the caller gets Failure with a null token.
            byte[] storeHash = getStoreHash();
            if (storeHash == null) {
                log.warn("L44954 : IR positions is not supported by license.");
                return new SubmitIrPositionResponse(null, SubmitIrPositionResponse.Status.Failure);
            }
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

            // The content encoding "gzip" tells the receiver how to read irpsRequest; byte arrays
            // are written by Jackson as Base64 strings in the JSON.
            final IrPositionRequestSubmission irPositionRequestSubmission = new IrPositionRequestSubmission(storeUuid, storeHash,
                    "gzip", compressedData);
            // The reply body becomes the token URL that downloadIrPositionResponse later sends
            // back to fetch the result.
            String urlPath = postToCloudServer(irPositionRequestSubmission, storeUuid, "/submission/2.0/uploadIrPositionRequest");
            return new SubmitIrPositionResponse(new IrpsRequestToken(urlPath),
                    SubmitIrPositionResponse.Status.OK);
        } catch (IOException | PricerCloudCommunicationException ex) {
            log.error("L44953 : Exception when submitting ir position data to cloud.", ex);
            throw new PricerCloudCommunicationException("Exception when submitting ir position data to cloud.", ex);
        }
    }

    /**
     * Asks the cloud for the result of an earlier IR position request, identified by the token
     * URL. It is empty without a store hash or when the cloud answers 404. A parse failure is
     * thrown inside the outer try, so it also passes through the 404 check before it is wrapped
     * again. The json that gets logged is null when the post itself failed.
     */
    @Override
    public Optional<CalculationResponse> downloadIrPositionResponse(final IrpsRequestToken irpsRequestToken) {
        byte[] storeHash = getStoreHash();
        if (storeHash == null) {
            log.warn("L44959 : IR positions is not supported by license.");
            return Optional.empty();
        }
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        final IrPositionDownloadResponse irPositionDownloadResponse = new IrPositionDownloadResponse(storeUuid, storeHash,
                irpsRequestToken.getUrl());
        String json = null;
        try {
            json = postToCloudServer(irPositionDownloadResponse, storeUuid, "/submission/2.0/downloadIrPositionResponse");
            ObjectMapper mapper = new ObjectMapper();
            // Unknown fields in the reply are ignored so that CalculationResponse can still be
            // read.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                return Optional.of(mapper.readValue(json, CalculationResponse.class));
            } catch (IOException ex) {
                log.error("L45107 : Unable to parse cloud response.");
                throw new PricerCloudCommunicationException("Unable to parse cloud response.", ex);
            }
        } catch (PricerCloudCommunicationException ex) {
            // Only a 404 status is turned into an empty result; every other failure is rethrown.
            if (ex.getStatus() == 404) {
                return Optional.empty();
            }
            log.warn("L44960 : Error from cloud server: {}", json);
            throw new PricerCloudCommunicationException("Error when communicating with cloud.", ex);
        }
    }

    /**
     * Posts to cloud.
     *
     * @param submission object to post
     * @param storeUuid   store uuid
     * @param path        local URL does not end with any character such as / or ?
     * @param username    basic auth username
     * @param password    basic auth password
     */
    private void postToCloudServer(final Object submission, final String storeUuid, final String path, String username,
            String password) {
        try {
            String serverPathTemplate = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
            // The query is the store UUID and the current millis joined by "-", e.g. "abc" at
            // 12345 gives "?abc-12345", so each request URL differs.
            URI url = new URI(serverPathTemplate + path + "?" + (storeUuid + "-" + System.currentTimeMillis()));
            CredentialsProvider credentialsProvider = null;
            // Credentials are created only when a username is given, and they are limited to the
            // URL's host and port; a URL without an explicit port gives -1, which AuthScope treats
            // as any port.
            if (username != null) {
                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()),
                        new UsernamePasswordCredentials(username, password));
            }

            try(final CloseableHttpClient httpClient = httpClientFactory.createHttpClient(credentialsProvider)) {
                ObjectMapper mapper = new ObjectMapper();
                final String submissionString = mapper.writeValueAsString(submission);
                // The whole submission travels as one multipart text part named "data" with a JSON
                // content type.
                HttpEntity multipartEntity = MultipartEntityBuilder.create().addTextBody("data", submissionString,
                        ContentType.APPLICATION_JSON).build();
                HttpPost httPost = new HttpPost(url);
                httPost.setEntity(multipartEntity);
                log.debug("L44254 : Post to cloud server. URL: {}, ContentLength: {}", url, multipartEntity.getContentLength());

                // The length is checked after the entity is built but before execute, so an
                // oversized payload never opens a connection.
                if (multipartEntity.getContentLength() > MAX_CONTENT_LENGTH) {
                    String errorMessage = "Failed to post data to cloud server. Max content length exceeded ("
                            + MAX_CONTENT_LENGTH + ")";
                    log.error("L45026 : " + errorMessage);
                    throw new PricerCloudCommunicationException(errorMessage);
                }

                HttpResponse httpResponse = httpClient.execute(httPost);
                // The body is read before the status is checked so that a failure message can
                // include it; on success this overload discards it.
                String httpResult = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Any status other than 200, including other 2xx codes, is treated as a failure
                // and thrown with its status code, which callers such as
                // downloadIrPositionResponse inspect.
                if (statusCode != 200) {
                    String errorMessage = "L44253 : Failed to post data to cloud server. URL: {} Result: {} Status: {}";
                    log.error(errorMessage, url.toString(), httpResult, statusCode);
                    throw new PricerCloudCommunicationException(
                            "Failed to post data to cloud server. URL: " + url.toString() + " HttpResult:"
                                    + System.lineSeparator() + httpResult,
                            statusCode);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            // Only I/O and URI errors are wrapped here; the unchecked
            // PricerCloudCommunicationException thrown above passes through unchanged.
            String message = "Error when communicating with cloud server.";
            log.error("L45109 : " + message);
            throw new PricerCloudCommunicationException(message, ex);
        }
    }

    /**
     * Posts to cloud.
     *
     * @param submission object to post
     * @param storeUuid   store uuid
     * @param path        local URL does not end with any character such as / or ?
     * @return the string
     */
    private String postToCloudServer(final Object submission, final String storeUuid, final String path) {
        try {
            String serverPathTemplate = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
            // The same URL scheme as the void overload; this overload sends no credentials.
            URI url = new URI(serverPathTemplate + path + "?" + (storeUuid + "-" + System.currentTimeMillis()));
            try(final CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
                ObjectMapper mapper = new ObjectMapper();
                final String submissionString = mapper.writeValueAsString(submission);
                HttpEntity multipartEntity = MultipartEntityBuilder.create().addTextBody("data", submissionString,
                        ContentType.APPLICATION_JSON).build();

                HttpPost httPost = new HttpPost(url);
                httPost.setEntity(multipartEntity);
                log.debug("L45022 : Post to cloud server. URL: {}, ContentLength: {}", url, multipartEntity.getContentLength());

                if (multipartEntity.getContentLength() > MAX_CONTENT_LENGTH) {
                    String message = "Failed to post data to cloud server. Max content length exceeded ("
                            + MAX_CONTENT_LENGTH + ")";
                    log.error("L45027 : " + message);
                    throw new PricerCloudCommunicationException(message);
                }

                HttpResponse httpResponse = httpClient.execute(httPost);
                String httpResult = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // This overload returns the reply body on 200, which is how pingServer, the IR
                // position upload and the download get their results.
                if (statusCode == 200) {
                    return httpResult;
                } else {
                    String message = "Failed to post data to cloud server. URL: " + url.toString();
                    log.error("L44471 : " + message);
                    throw new PricerCloudCommunicationException(
                            message + " HttpResult:" + System.lineSeparator() + httpResult, statusCode);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            String message = "Error when communicating with cloud server.";
            log.error("L45106 : " + message);
            throw new PricerCloudCommunicationException(message, ex);
        }
    }

    /**
     * Like the cloud posts, but against the LICENSE_SERVER base; it reads the store UUID itself.
     * The text part is sent without an explicit JSON content type, and there is no content-length
     * limit. The reply is read with the platform default charset, and on failure the status code
     * is not attached to the exception.
     */
    private String postToLicenseServer(final Object submission, final String path, String username, String password) {
        try {
            String licenseServerPathTemplate = systemParameter.getString(SystemParameters.LICENSE_SERVER);
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            URI url = new URI(licenseServerPathTemplate + path + '?' + (storeUuid + "-" + System.currentTimeMillis()));
            CredentialsProvider credentialsProvider = null;
            if (username != null) {
                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()),
                        new UsernamePasswordCredentials(username, password));
            }

            try(final CloseableHttpClient httpClient = httpClientFactory.createHttpClient(credentialsProvider)) {
                log.debug("L44417 : Post to cloud server. URL: {}", url);
                ObjectMapper mapper = new ObjectMapper();
                final String submissionString = mapper.writeValueAsString(submission);
                HttpEntity multipartEntity = MultipartEntityBuilder.create().addTextBody("data", submissionString).build();
                HttpPost httPost = new HttpPost(url);
                httPost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httPost);
                String httpResult = IOUtils.toString(httpResponse.getEntity().getContent());

                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    String message = "Failed to post data to cloud server. URL: " + url.toString();
                    log.error("L44418 : " + message);
                    throw new PricerCloudCommunicationException(
                            message + " HttpResult:" + System.lineSeparator() + httpResult);
                } else {
                    return httpResult;
                }
            }
        } catch (IOException | URISyntaxException ex) {
            String message = "Error when communicating with license server.";
            log.error("L45105 : " + message);
            throw new PricerCloudCommunicationException(message, ex);
        }
    }

    /**
     * Gets the store item submission.
     *
     * @param page the page
     * @return the store item submission
     */
    private StoreItemSubmission getStoreItemSubmission(final Page<CloudLabelUpdateRequest> page) {
        // Builds one label entry per distinct barcode in the page. The item map is shared across
        // the page's labels, so an item linked to several labels is loaded once. The capacity of
        // 1.5 times the row count, e.g. 150 for 100 rows, lets the default load factor of 0.75
        // hold up to 112 entries without rehashing.
        Set<ValidESLBarcode> set = new HashSet<>((int) (page.getNumberOfElements() * 1.5));
        Map<ValidItemId, Item> itemMap = new HashMap<>((int) (page.getNumberOfElements() * 1.5));

        List<LabelSubmission> labels = new ArrayList<>(page.getNumberOfElements());

        for (CloudLabelUpdateRequest cloudLabelUpdateRequest : page) {
            ValidESLBarcode barcode = cloudLabelUpdateRequest.getBarcode();
            if (!set.contains(barcode)) {
                set.add(barcode);

                List<ItemSubmission> itemSubmissions = getItems(itemMap, barcode);

                // The label's geo location is sent as the position string.
                PricerLabel label = pricerLabelService.getPricerLabel(barcode);
                labels.add(
                        new LabelSubmission(barcode.getBarcode(), label.getGeoLocation(), itemSubmissions));
            }
        }

        // A missing hash does not stop the batch: the submission is built with a null hash and
        // only a warning is logged.
        byte[] storeHash = getStoreHash();

        if (storeHash == null) {
            log.warn("L44403 : Item submission is not supported by license.");
        }

        // Our API version is currently one. Therefore we set it till 1
        return new StoreItemSubmission(systemParameter.getString(SystemParameters.STORE_UUID), 1, labels, storeHash);
    }

    /**
     * One entry per article group, combining the configuration's property name with the group's
     * value, position and shape; a missing store hash is handled the same way as for items.
     */
    private ArticleGroupsSubmission getArticleGroupsSubmission(final Page<ArticleGroup> page,
            final boolean deleteOldArticleGroups) {
        List<ArticleGroupSubmission> ags = new ArrayList<>(page.getNumberOfElements());

        for (ArticleGroup articleGroup : page) {
            ags.add(new ArticleGroupSubmission(articleGroup.getArticleGroupConfiguration().getPropertyName(),
                    articleGroup.getPropertyValue(), articleGroup.getPosition(), articleGroup.getShape()));
        }

        byte[] storeHash = getStoreHash();

        if (storeHash == null) {
            log.warn("L44795 : Article group submission is not supported by license.");
        }

        // Our API version is currently one. Therefore we set it till 1
        return new ArticleGroupsSubmission(systemParameter.getString(SystemParameters.STORE_UUID), 1, ags,
                deleteOldArticleGroups, storeHash);
    }

    /**
     * Gets Items.
     *
     * @param itemMap  map containing item
     * @param barcode  label barcode
     * @return items linked to label
     */
    private List<ItemSubmission> getItems(final Map<ValidItemId, Item> itemMap, final ValidESLBarcode barcode) {
        // The property list is split on commas without trimming, e.g. "price,unit" gives ["price",
        // "unit"], while "price, unit" gives " unit", which has a leading space. The parameter is
        // read again for each label.
        List<String> propertyNames = Arrays
                .asList(systemParameter.getString(SystemParameters.CLOUD_API_PROPERTIES).split(","));

        MultiLink multiLink = pricerLabelService.getMultiLink(barcode);
        Set<ValidItemId> itemIdSet;
        // A label without a multi-link produces an empty item list rather than an error.
        if (multiLink != null) {
            itemIdSet = multiLink.getItemIdSet();
        } else {
            itemIdSet = new HashSet<>();
        }
        List<ItemSubmission> itemSubmissions = new ArrayList<>(itemIdSet.size());
        for (ValidItemId validItemId : itemIdSet) {
            Item item = itemMap.get(validItemId);
            // Items are loaded once and cached in the shared map; a linked item that no longer
            // exists is logged and left out of this label's list.
            if (item == null) {
                try {
                    item = itemService.getItem(validItemId);
                } catch (ItemNotExistException e) {
                    log.error("L44252 : Linked item was not found.", e);
                    continue;
                }

                itemMap.put(validItemId, item);
            }

            Map<String, String> itemProperties = new HashMap<>();
            // Only properties the item actually has are included, keyed by the property's own
            // name.
            for (String p : propertyNames) {
                ItemPropertyName itemPropertyName = new ItemPropertyName(p);
                ItemPropertyValue itemProperty = item.getItemProperty(itemPropertyName);
                if (itemProperty != null) {
                    itemProperties.put(itemProperty.getName().getName(), itemProperty.getValue());
                }
            }

            itemSubmissions.add(new ItemSubmission(validItemId.getItemId(), item.getItemName(), itemProperties));
        }

        return itemSubmissions;
    }

    /**
     * Each call builds a fresh mapper with custom serializers for dimensions and points.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();

        {
            SimpleModule geoJsonModule = new SimpleModule("GeoModule", new Version(1, 0, 0, null));
            geoJsonModule.addSerializer(new DimensionSerializer());
            geoJsonModule.addSerializer(new PointSerializer());

            objectMapper.registerModule(geoJsonModule);
        }
        return objectMapper;
    }

    private String getObjectAsString(final Object object) throws IOException {
        // The widget JSON is pretty-printed, gzip-compressed and encoded with standard Base64;
        // getBytes uses the platform default charset.
        String jsonString = getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(object);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(jsonString.getBytes());
            // The explicit close writes the gzip trailer before the buffer is read; the second
            // close from try-with-resources has no further effect.
            gzipOutputStream.close();
            return java.util.Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        }
    }

    @Data
    @AllArgsConstructor
    public static class MapWidgetBundleSubmission {
        private String storeUuid;

        private byte[] storeHash;

        private byte[] mapWidgetBundleHash;

        private byte[] mapWidgetBundle;

        private String serverVersion;

        private String version;
    }

    /**
     * Sent by pingServer; Lombok's getters give Jackson the JSON keys storeUuid and storeHash.
     */
    @Data
    @AllArgsConstructor
    public static class Ping {
        private String storeUuid;
        private byte[] storeHash;
    }

    /**
     * Sent only to the license server by requestStoreLicense.
     */
    @Data
    @AllArgsConstructor
    private static class StoreLicenseRequest {
        private String storeId;
        private String chainId;
        private byte[] chainHash;
        private Long chainLicenseId;
        private StoreInformation storeInformation;
    }

    /**
     * Sent by registerServer along with the basic-auth credentials.
     */
    @AllArgsConstructor
    @Data
    public static class ServerRegistrationSubmission {
        private String storeUuid;
        private String storeName;
        private byte[] storeHash;
    }

    /**
     * The Class LabelSubmission.
     */
    @AllArgsConstructor
    @Data
    public static class LabelSubmission {

        /** The barcode. */
        private String barcode;

        /** The position. */
        private String position;

        /** The items. */
        private List<ItemSubmission> items;
    }

    /**
     * The Class ItemSubmission.
     */
    @AllArgsConstructor
    @Data
    public static class ItemSubmission {

        /** The item id. */
        private String itemId;

        /** The item name. */
        private String itemName;

        /** The item properties. */
        Map<String, String> itemProperties;
    }

    /**
     * The Class StoreItemSubmission.
     */
    @AllArgsConstructor
    @Data
    public static class StoreItemSubmission {

        /** The store uuid. */
        private String storeUuid;

        /** The api version. */
        private int apiVersion;

        /** The labels. */
        private List<LabelSubmission> labels;

        /** The store hash. */
        private byte[] storeHash;
    }

    /**
     * One entry of an ArticleGroupsSubmission; position and shape are passed through as strings
     * from the stored article group.
     */
    @AllArgsConstructor
    @Data
    public static class ArticleGroupSubmission {
        private String propertyName;

        private String propertyValue;

        private String position;

        private String shape;
    }

    /**
     * deleteOldArticleGroups is true only in the first batch of a run, and only when the caller
     * asked for it.
     */
    @AllArgsConstructor
    @Data
    public static class ArticleGroupsSubmission {
        private String storeUuid;

        private int apiVersion;

        private List<ArticleGroupSubmission> articleGroups;

        private boolean deleteOldArticleGroups;

        private byte[] storeHash;
    }

    /**
     * Carries the gzip-compressed JSON IrpsRequest; the content encoding field names the
     * compression used.
     */
    @AllArgsConstructor
    @Data
    public static class IrPositionRequestSubmission {
        private String storeUuid;
        private byte[] storeHash;
        private String irpsRequestContentEncoding;
        private byte[] irpsRequest;
    }

    /**
     * Sent to request the result for the token URL returned by the IR position upload.
     */
    @AllArgsConstructor
    @Data
    public static class IrPositionDownloadResponse {
        private String storeUuid;
        private byte[] storeHash;
        private String url;
    }

}
