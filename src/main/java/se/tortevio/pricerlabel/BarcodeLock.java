/*
 * Lock keyed by ESL barcode that can also report which barcodes are currently held, for
 * diagnostics.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleLockService;
import se.tortevio.common.lock.ObjectLock;

public interface BarcodeLock extends ObjectLock<ValidESLBarcode> {

    DiagnosticsInfoPLLifeCycleLockService getLockDiagnostics();
}
