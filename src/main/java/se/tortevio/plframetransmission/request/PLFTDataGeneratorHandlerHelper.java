/*
 * Holds the data generator for one PLFTRequest and its PLFTRequestData, and runs it on demand.
 * setDataGenerator installs a generator, and generateData runs it. After a run, the generator is
 * dropped unless the request has a fallback protocol or is flagged, so a plain request generates
 * only once. hasData reports the generator's chained flag while a generator is held; otherwise it
 * asks whether the request data already has frames. generateData, setDataGenerator and hasData all
 * reach the generator field through one lock object.
 */
package se.tortevio.plframetransmission.request;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.diagnostics.DiagnosticsInfoDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;

public class PLFTDataGeneratorHandlerHelper implements DataGeneratorHandling {
	private static final Logger LOG = LogManager.getLogger(PLFTDataGeneratorHandlerHelper.class);

	private PLFTDataGenerator dataGenerator;

	private final Object lock = new Object();

	private final PLFTRequest request;

	private final PLFTRequestData data;

	public PLFTDataGeneratorHandlerHelper(PLFTRequest request, PLFTRequestData data) {
		this.request = request;
		this.data = data;
	}

	@Override
	public void generateData() {
		synchronized (lock) {
			// check if there is work to be done
			if (dataGenerator != null) {
				LOG.debug("L65984 : {} PLFTRequest generating data for transmission.", request.getRequest().getBarcode());
				dataGenerator.generate();

				// Keeping the generator lets a later generateData call run it again for a request
				// with a fallback protocol or one that is flagged.
				if (!request.getRequest().hasFallbackProtocol() && !request.isFlagged()) {
					LOG.debug("L65985 : {} PLFTRequest has no futher need for datagenerator.", request.getRequest().getBarcode());
					dataGenerator = null;
				}
			}
			else {
				LOG.debug("L65983 : {} PLFTRequest no datagenerator, preparation caused no changes.", request.getRequest().getBarcode());
			}
		}
	}

	@Override
	public void setDataGenerator(PLFTDataGenerator dataGenerator) {
		synchronized (lock) {
			this.dataGenerator = dataGenerator;
		}
	}

	@Override
	public boolean hasData() {
		synchronized (lock) {
			if (dataGenerator != null) {
				return dataGenerator.isChained();
			}
		}

		// Reached outside the lock, once no generator is set.
		return data.hasFrames();
	}

	public DiagnosticsInfoDataGenerator createDiagnosticsInfo() {
		try {
			return new DiagnosticsInfoDataGenerator(dataGenerator != null ? dataGenerator.getClass().toString() : "", System.identityHashCode(lock));
		}
		catch (RuntimeException ex) {
			return new DiagnosticsInfoDataGenerator(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	@Override
	public PLFTDataGenerator getDataGenerator() {
		return dataGenerator;
	}
}
