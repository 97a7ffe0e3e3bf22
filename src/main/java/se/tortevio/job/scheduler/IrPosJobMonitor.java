/*
 * Extends the job monitor with a per-barcode record of whether positioning covered every active
 * transceiver group, written by the initial task and queried per barcode.
 */
package se.tortevio.job.scheduler;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.util.AsyncJobDoneNotifier;

public abstract class IrPosJobMonitor extends JobMonitor {

    private static final Logger log = LogManager.getLogger(IrPosJobMonitor.class);

    protected final Map<ValidESLBarcode, Boolean> fullSweepInfo = new HashMap<>();

    public IrPosJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier) {
        super(asyncJobDoneNotifier);
    }

    public synchronized void addFullSweepInfo(ValidESLBarcode barcode, boolean fullSweep) {
        fullSweepInfo.put(barcode, fullSweep);
    }

    /**
     * A barcode with no recorded entry counts as fully swept, so only an explicit false reports a
     * partial sweep.
     */
    public boolean fullSweepPerformed(ValidESLBarcode barcode) {
        Boolean info = fullSweepInfo.get(barcode);
        return info == null || info;
    }

}
