/*
 * Tracks one ESL request of a back-office command through the pricer-label lifecycle and reflects
 * each stage into server status counters, ESL history and the command entry's result. The barcode
 * is set once, at construction or later, and until then the transmission callbacks do nothing.
 * Setting it adds a history row in WAITING_FOR_UPDATE and releases a permit that
 * afterTransmissionCallback waits for, so a history update is never written before its row exists.
 * Post-check callbacks write the entry's result code and mark it processed on the final result,
 * and the post-commit callback wakes the result thread.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

/**
 * Simple implementation of LifeCycleCallbacks
 */
public class BackOfficePlLifeCycleCallbacks extends PLLifeCycleCallbacks {

	private static final Logger log = LogManager.getLogger(BackOfficePlLifeCycleCallbacks.class);

	private Long backofficeCommandId;
	private Long backofficeUpdateEntryId;
	private ServerStatusServiceInternal serverStatusService;
	/**
	 * The three counters are static, so they total requests across every instance until
	 * resetCounters sets them back to zero. Each is only incremented and then published.
	 */
	private static AtomicLong queuedRequests = new AtomicLong();
	private static AtomicLong processedRequests = new AtomicLong();
	private static AtomicLong transmittedRequests = new AtomicLong();
    /**
     * Last code written to the command entry; null means no post-check result has been stored yet.
     */
    private ResultCode lastReportedPostCheckResultCode = null;
    /**
     * Starts with no permits, so an acquire blocks until setBarcode has released one.
     */
    private Semaphore eslDbEntry = new Semaphore(0);

	static void resetCounters() {
		queuedRequests.set(0);
		processedRequests.set(0);
		transmittedRequests.set(0);
	}

	public BackOfficePlLifeCycleCallbacks(Long backofficeCommandId, Long backofficeUpdateEntryId, ValidESLBarcode barcode, ServerStatusServiceInternal serverStatusService) {
		this.backofficeCommandId = backofficeCommandId;
		this.backofficeUpdateEntryId = backofficeUpdateEntryId;
		this.serverStatusService = serverStatusService;
		setBarcode(barcode);
	}

	@Override
	public void setBarcode(ValidESLBarcode barcode) {
		// A barcode is accepted only once: a null barcode or a second one is ignored, so each
		// instance counts at most one queued request. Pairing the same ids with a new barcode
		// needs a new instance.
		if (barcode == null || this.barcode != null) return;
		this.barcode = barcode;
		serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS, queuedRequests.incrementAndGet());
		if (backofficeUpdateEntryId != null) {
			// Without an update-entry id there is no history to write and no permit is released.
			PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class).addEsl(backofficeUpdateEntryId, barcode, ESLState.WAITING_FOR_UPDATE);
            eslDbEntry.release();
        }
	}

	/**
	 * Add transmission result to database.
	 */
	@Override
	protected void afterTransmissionCallback(AfterTransmissionResponse response) {
		if (barcode == null) return;
		ESLState state = response.getState();
		// A null state or a missing update-entry id means there is nothing to record.
		if (state != null && backofficeUpdateEntryId != null) {
			BackOfficeHistoryService bean = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
            try {
                eslDbEntry.acquire();
            } catch (InterruptedException e) {
                log.error("L44689 : Interrupted");
                Thread.interrupted();
                // When interrupted, the history state for this ESL is left unchanged.
                return;
            }
			bean.updateEsl(backofficeUpdateEntryId, barcode, state);
		}
	}

	@Override
	protected void transmissionStartedCallback(TransmissionStartedResponse response) {
		if (barcode == null) return;
		serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED, transmittedRequests.incrementAndGet());
	}

	@Override
    protected void beforeTransmissionCallback(BeforeTransmissionResponse response) {
    	if (barcode == null) return;
		serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED, processedRequests.incrementAndGet());
    }

	@Override
	protected void postChecksCallback(PostCheckResponse response) {
        // Callbacks without an update-entry id ignore post-check results entirely.
        if (backofficeUpdateEntryId == null) return;

		BackOfficeCommandService bean = PricerApplicationContextHolder.getBean(BackOfficeCommandService.class);
		ResultCode resultCode = response.getResultCode();

        // Once a code is stored, a later non-null, non-PENDING code replaces it only when it turns
        // a success into a non-success: either the stored code reports isSuccess() and the new one
        // does not, or the stored code is SUCCESS and the new one differs. A stored code that is
        // neither SUCCESS nor reports isSuccess() is never replaced here.
        if (resultCode != null && resultCode != ResultCode.PENDING && lastReportedPostCheckResultCode != null) {
            if (lastReportedPostCheckResultCode.isSuccess() && !resultCode.isSuccess()) {
                lastReportedPostCheckResultCode = resultCode;
                bean.setResultCode(backofficeUpdateEntryId, resultCode);
            } else if (lastReportedPostCheckResultCode == ResultCode.SUCCESS && resultCode != ResultCode.SUCCESS) {
                lastReportedPostCheckResultCode = resultCode;
                bean.setResultCode(backofficeUpdateEntryId, resultCode);
            }
        } else if (lastReportedPostCheckResultCode == null) {
            lastReportedPostCheckResultCode = resultCode;
            bean.setResultCode(backofficeUpdateEntryId, resultCode);
        }

        // Only the final, non-intermediate response marks the entry processed.
        if (!response.isIntermediateResult()) {
            bean.setProcessed(backofficeUpdateEntryId);
        }

        // Add result code to history even if there is a PENDING code.
        BackOfficeHistoryService bean1 = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
        bean1.setResultCode(backofficeUpdateEntryId, resultCode);

        // Only the back-office post-commit response type carries the price-change flag; other
        // responses skip this step.
        if (response instanceof AbstractBackOfficeCommandService.BackOfficePostCheckPostCommitResponse) {
            if (((AbstractBackOfficeCommandService.BackOfficePostCheckPostCommitResponse) response).isPriceChange()) {
                bean1.setPriceChange(backofficeUpdateEntryId);
            }
        }
    }
    
    @Override
    protected void postCheckPostCommitCallback(PostCheckPostCommitResponse response) {
        // Each post-commit signals the result thread. Signals that arrive before it wakes are
        // folded into one processing pass.
        PricerApplicationContextHolder.getBean(BackOfficeResultService.class).processResponses();
    }

	public Long getBackofficeCommandId() {
		return backofficeCommandId;
	}

	public Long getBackofficeUpdateEntryId() {
		return backofficeUpdateEntryId;
	}

}
