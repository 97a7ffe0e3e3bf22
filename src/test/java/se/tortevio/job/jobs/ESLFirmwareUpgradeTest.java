/*
 * Gives ESLFirmwareUpgrade a service stub that always reports pending requests and offers no
 * barcodes. With the test thread's interrupt flag already set, executeJob is expected to return
 * FAILED.
 */
package se.tortevio.job.jobs;

import static org.junit.Assert.assertEquals;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.SchedulableJob.ExecuteJobStatus;
import se.tortevio.pricerlabel.EslFirmwareUpgradeService;
import se.tortevio.pricerlabel.PLRequest;

public class ESLFirmwareUpgradeTest {

	/**
	 * An interrupt while requests are still pending, as at a shutdown or a cancel, ends the job as
	 * FAILED instead of polling on.
	 */
	@Test(timeout = 10000)
	public void interruptWhileRequestsArePendingFailsTheJob() {
		EslFirmwareUpgradeService pending = new EslFirmwareUpgradeService() {
			@Override
			public Collection<ValidESLBarcode> getUpgradableBarcodes(int batchSize) {
				return Collections.emptyList();
			}

			@Override
			public void removeRequest(PLRequest plRequest) {
			}

			@Override
			public boolean hasPendingRequests() {
				return true;
			}
		};
		// The flag is set before the call, so the job runs with it already raised; the timeout
		// fails the test if the job polls on instead of returning.
		Thread.currentThread().interrupt();
		assertEquals(ExecuteJobStatus.FAILED, new ESLFirmwareUpgrade(pending, null).executeJob(1, null, null));
	}
}
