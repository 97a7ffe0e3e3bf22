/*
 * Scheduled job that takes a batch of labels from the firmware upgrade service and forces an
 * update on each one. The batch size comes from the LABELS_TO_UPGRADE job parameter and defaults
 * to 2000. The job waits until the upgrade service reports no pending requests, then queues the
 * forced updates at batch-job priority.
 */
package se.tortevio.job.jobs;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.EslFirmwareUpgradeService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component("ESLFirmwareUpgrade")
public class ESLFirmwareUpgrade extends SchedulableJob {
    private static final Logger log = LogManager.getLogger(ESLFirmwareUpgrade.class);

    /**
     * Parameter key that executeJob reads and getExtraParameters advertises, so both uses must
     * keep the same name.
     */
    static final String LABELS_TO_UPGRADE = "LABELS_TO_UPGRADE";

    private final EslFirmwareUpgradeService firmwareUpgradeService;
    private final PricerLabelServiceInternal pricerLabelService;

    @Autowired
    public ESLFirmwareUpgrade(final EslFirmwareUpgradeService firmwareUpgradeService,
                              final PricerLabelServiceInternal pricerLabelService) {
        this.firmwareUpgradeService = firmwareUpgradeService;
        this.pricerLabelService = pricerLabelService;
    }

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() {
        return Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(LABELS_TO_UPGRADE, true));
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer extraParam, final Map<String, String> parameters) {
        // Kept when the parameter map is null or the value is null or empty. A supplied value such
        // as "500" replaces it, and a negative value is passed on as parsed.
        int labelsToUpgrade = 2000;
        try {
            if (parameters != null) {
                String labels = parameters.get(LABELS_TO_UPGRADE);
                if (labels != null && !labels.isEmpty()) {
                    labelsToUpgrade = Integer.parseInt(labels);
                }
            }
        } catch (NumberFormatException e) {
            log.warn("L46183 : ESL Firmware Upgrade: Invalid number of labels entered.");
            // A non-numeric value such as "abc" fails the whole job before any barcodes are
            // fetched or updates sent.
            return ExecuteJobStatus.FAILED;
        }
        Collection<ValidESLBarcode> barcodesToUpgrade = firmwareUpgradeService.getUpgradableBarcodes(labelsToUpgrade);
        // Polls in 100 ms steps with no timeout, so the job stays here for as long as the service
        // reports pending requests.
        while (firmwareUpgradeService.hasPendingRequests()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // restore interrupted status
                Thread.currentThread().interrupt();
                // Returning here happens before any update is sent, so the chosen barcodes are
                // left untouched.
                return ExecuteJobStatus.FAILED;
            }
        }
        barcodesToUpgrade.forEach(barcode -> pricerLabelService.forcedUpdate(barcode, TransmissionPriority.JobsBatch));

        return ExecuteJobStatus.OK;
    }
}
