/*
 * IR position request variant that keeps no responses and never reports a full sweep. Copying
 * creates a fresh instance with the same uuid and job monitor.
 */
package se.tortevio.pricerlabel.request;

import java.util.List;
import java.util.UUID;

import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.response.ResponseInfoList;

public class PLRequestTypeFingerprintIrPos extends PLRequestTypeIRPos {

    public PLRequestTypeFingerprintIrPos(UUID uuid, IrPosJobMonitor jobMonitor) {
        super(uuid, jobMonitor);
    }

    @Override
    public PLRequestTypeIRPos copy() {
        return new PLRequestTypeFingerprintIrPos(getUuid(), getJobMonitor());
    }

    @Override
    public boolean isFullSweepPerformed() {
        return false;
    }

    /**
     * Responses are dropped, and getResponses returns null, so callers get null rather than an
     * empty list.
     */
    @Override
    public void addResponse(ResponseInfoList response) {

    }

    @Override
    public List<ResponseInfoList> getResponses() {
        return null;
    }
}
