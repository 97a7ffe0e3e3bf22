/*
 * Adds a diagnostics snapshot to the generic barcode lock: for each entry of the inherited
 * lockedObjects map it records the barcode with its lock count and the holding thread's name.
 */
package se.tortevio.pricerlabel;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoLifeLock;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleLockService;
import se.tortevio.common.lock.ObjectLockImpl;

public class BarcodeLockImpl extends ObjectLockImpl<ValidESLBarcode> implements BarcodeLock {
	private static final Logger logger = LogManager.getLogger(BarcodeLockImpl.class);

	@Override
	public DiagnosticsInfoPLLifeCycleLockService getLockDiagnostics() {

		try {

			final DiagnosticsInfoPLLifeCycleLockService result = new DiagnosticsInfoPLLifeCycleLockService();
			// A failure reading one entry is stored as that barcode's stack trace, so the
			// remaining entries are still reported; a failure outside the loop replaces the whole
			// result with a single stack trace.
			this.lockedObjects.entrySet().forEach(entry -> {
				try {
					final DiagnosticsInfoLifeLock diagnosticsInfoLifeLock = new DiagnosticsInfoLifeLock(entry.getValue().getLockCount(), entry.getValue().getThread().getName());
					result.addLockInfo(entry.getKey().getBarcode(), diagnosticsInfoLifeLock);
				} catch(RuntimeException e) {
					result.addLockInfo(entry.getKey().getBarcode(), new DiagnosticsInfoLifeLock(ExceptionUtils.getFullStackTrace(e)));
				}
			});

			return result;
		} catch (RuntimeException runtimeException) {
			return new DiagnosticsInfoPLLifeCycleLockService(ExceptionUtils.getFullStackTrace(runtimeException));
		}
	}
}
