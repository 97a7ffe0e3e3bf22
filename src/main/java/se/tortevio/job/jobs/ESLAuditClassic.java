/*
 * Asks for checksum verification on the barcodes the label database returns for audit. executeJob
 * keeps only barcodes whose extended driver type supports a checksum check and passes them with
 * VERIFY_CHECKSUM to the inherited addPlRequestsToQueue. It then returns RUNNING.
 * supportsChecksumCheck makes the decision for each barcode through the device capability reader.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.service.ChecksumService;

@Component("ESLAuditClassic")
public class ESLAuditClassic extends MonitorableScheduledJob {

    private final PLDBManager pldbManager;
    private final DeviceCapabilityReaderInternal deviceCapabilityReader;
    private static final Logger log = LogManager.getLogger(ESLAuditClassic.class);

    @Autowired
    public ESLAuditClassic(
            JobSchedulerInternal jobScheduler,
            PLRequestQueue plRequestQueue,
            @Qualifier("PLDBManager") PLDBManager pldbManager,
            ChecksumService checksumService,
            DeviceCapabilityReaderInternal deviceCapabilityReader) {
        super(jobScheduler, plRequestQueue, checksumService);

        this.pldbManager = pldbManager;
        this.deviceCapabilityReader = deviceCapabilityReader;
    }

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        List<ValidESLBarcode> barcodes = pldbManager.getBarcodesForAudit();
        // Filtering happens before queuing, so unsupported ESLs get no request; an empty result
        // still returns RUNNING.
        List<ValidESLBarcode> filteredBarcodes = barcodes.stream().filter(this::supportsChecksumCheck).collect(Collectors.toList());

        addPlRequestsToQueue(scheduledJobId, filteredBarcodes, PLRequestType.VERIFY_CHECKSUM);
        return ExecuteJobStatus.RUNNING;
    }

    /**
     * Segment displays always qualify, DM displays qualify only when their screen size is
     * checksum-testable, and every other display type is excluded. For example, a DM driver whose
     * isScreenSizeChecksumTestable is false returns false. The method is protected, so a subclass
     * can change the filter.
     */
    protected boolean supportsChecksumCheck(ValidESLBarcode validESLBarcode) {
        EslDriverType driverType = deviceCapabilityReader.getExtendedDriver(validESLBarcode);
        if (driverType.getDisplayType() == EslDisplayType.SEGMENT || (driverType.getDisplayType() == EslDisplayType.DM && driverType.isScreenSizeChecksumTestable())) {
            return true;
        }
        return false;
    }

}
