/*
 * Drives the access code cycle for labels. updateEslAccessCodes first makes sure a store UUID
 * exists. It then frees codes marked released, requests codes for labels lacking one, and queues
 * set-new-access-code requests that send the stored codes to labels. resetAccessCode instead
 * queues requests that set the label code to 0, then blocks the calling thread until each of them
 * has been transmitted. Server traffic goes through AccessCodeService and label traffic through
 * the request queue.
 */
package se.tortevio.esl.security;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.SetNewAccessCodeData;

@Service("EslSecurityService")
public class EslSecurityServiceImpl implements EslSecurityServiceInternal {

    private static final Logger log = LogManager
            .getLogger(EslSecurityServiceImpl.class);

    private final PricerLabelRepository pricerLabelRepository;
    private final AccessCodeService accessCodeService;
    private final SystemParameterInternal systemParameter;
    private final PLRequestQueue plRequestQueue;
    private final UuidService uuidService;
    private final LicenseServiceInternal licenseService;

    @Autowired
    public EslSecurityServiceImpl(
            PricerLabelRepository pricerLabelRepository,
            AccessCodeService accessCodeService,
            SystemParameterInternal systemParameter,
            PLRequestQueue plRequestQueue, UuidService uuidService,
            LicenseServiceInternal licenseService) {
        this.pricerLabelRepository = pricerLabelRepository;
        this.accessCodeService = accessCodeService;
        this.systemParameter = systemParameter;
        this.plRequestQueue = plRequestQueue;
        this.uuidService = uuidService;
        this.licenseService = licenseService;
    }

    @Override
    public void updateEslAccessCodes(boolean forced) {

        // The boolean result is not used. The call matters for its side effect: a new UUID is
        // generated and stored when the stored one is missing or rejected, so later batches carry
        // a current store UUID.
        uuidService.verifyStoreUUID();

        // Any positive level runs the cycle, but AccessCodeService acts only on levels 1 and 2.
        // Releasing runs before requesting, and labels are updated last so that codes stored by
        // the request step are sent in the same run.
        if (systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0) {
            // Release used access codes, ask for new access codes and update
            // labels
            accessCodeService.secondStageRelease();
            getAccessCodes();
            updateLabels(forced);
        }
    }

    @Override
    public void resetAccessCode(Set<ValidESLBarcode> barcodes,
            TransmissionPriority prio) {

        // Acquire only succeeds once every transmission has completed
        Semaphore semaphore = new Semaphore(1 - barcodes.size(), true);

        // The semaphore starts at 1 minus the number of barcodes, and each finished transmission
        // adds one permit. With 3 barcodes it starts at -2 and reaches 1 after the third callback.
        // An empty set starts at 1, so acquire returns at once.
        barcodes.forEach(barcode -> {
            PricerLabelEntity plEntity = pricerLabelRepository
                    .findOne(barcode.getBarcode());
            PLRequest newRequest = new PLRequest(
                    PLRequestType.SET_NEW_ACCESS_CODE, barcode, prio);
            // As in updateLabels, the first value is the code to set, here 0; the label's
            // currently stored code is passed second.
            newRequest.addCommandData(new SetNewAccessCodeData(0,
                    plEntity.getAccessCode(), null));

            newRequest.setLifeCycleCallbacks(
                    new PLLifeCycleCallbacks() {

                        @Override
                        protected void beforeTransmissionCallback(
                                BeforeTransmissionResponse response) {
                        }

                        @Override
                        protected void afterTransmissionCallback(
                                AfterTransmissionResponse response) {
                            // Only this callback releases a permit; the other callbacks are empty.
                            semaphore.release();
                        }

                        @Override
                        protected void postChecksCallback(
                                PostCheckResponse response) {
                        }

                        @Override
                        protected void postCheckPostCommitCallback(
                                PostCheckPostCommitResponse response) {
                        }

                        @Override
                        protected void transmissionStartedCallback(
                                TransmissionStartedResponse response) {
                        }
                    });

            plRequestQueue.enqueue(newRequest);
        });

        // If the thread is interrupted while waiting, the method returns before all transmissions
        // finish and restores the interrupt flag for callers.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    private void getAccessCodes() {
        // Labels are grouped 1000 at a time, so 2300 labels without a server code give at most
        // three request calls. A group whose labels are all marked released makes no call.
        List<PricerLabelEntity> labels = pricerLabelRepository
                .findByServerAccessCodeIsNull();
        log.debug("L52453 : Getting access codes for " + labels.size()
                + " labels.");

        final List<List<PricerLabelEntity>> partitions = Lists
                .partition(labels, 1000);

        for (List<PricerLabelEntity> pls : partitions) {
            List<ValidESLBarcode> validESLBarcodes = new ArrayList<>(1000);

            final Iterator<PricerLabelEntity> iterator = pls.iterator();
            while (iterator.hasNext()) {
                final PricerLabelEntity pl = iterator.next();
                // Labels whose access code is marked released are not requested again here.
                if (!pl.isAccessCodeReleased()) {
                    validESLBarcodes.add(pl.getBarcode());
                }
            }

            if (!validESLBarcodes.isEmpty()) {
                accessCodeService.request(validESLBarcodes);
            }

        }
    }

    private void updateLabels(boolean forced) {
        List<PricerLabelEntity> labels = pricerLabelRepository
                .findByServerAccessCodeIsInvalid();
        // At most 10000 labels are handled per call. With 25000 eligible labels, only the first
        // 10000 in repository order are queued, and the rest wait for later calls.
        int labelsToGetSize = 10000;
        if (labels.size() < labelsToGetSize) {
            labelsToGetSize = labels.size();
        }
        labels = labels.subList(0, labelsToGetSize);
        log.debug("L52360 : Updating access codes on " + labels.size()
                + " labels.");
        for (PricerLabelEntity pl : labels) {
            // Labels that have no server code yet are logged and skipped instead of queued.
            if (pl.getServerAccessCode() == null) {
                log.debug("L67297 : {} No server access code available.",
                        pl.getBarcode());
            } else {
                PLRequest plReq = new PLRequest(
                        PLRequestType.SET_NEW_ACCESS_CODE, pl.getBarcode(),
                        TransmissionPriority.SNAC);
                // The stored server code is the value to set. When forced is true the request is
                // also tagged as a forced update; otherwise the tag is null.
                plReq.addCommandData(new SetNewAccessCodeData(
                        pl.getServerAccessCode().getAccessCode(), null,
                        forced ? PLRequestType.FORCED_UPDATE : null));
                plRequestQueue.enqueue(plReq);
            }
        }
    }

    @Override
    public RegistrationStatus registerServer(String baseUrl, String eslUsername,
            String eslPassword, String registerToken, int securityLevel,
            String storeUuid) {
        // Plain delegation; the level selection and the FAILED result for unknown levels happen in
        // AccessCodeService.
        return accessCodeService.registerServer(baseUrl, eslUsername,
                eslPassword, registerToken, securityLevel, storeUuid);
    }

}
