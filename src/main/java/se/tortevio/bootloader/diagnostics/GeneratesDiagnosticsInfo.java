/*
 * Callback through which beans add their own data to a diagnostics snapshot.
 */
package se.tortevio.bootloader.diagnostics;

public interface GeneratesDiagnosticsInfo {
	void addDiagnosticsInfo(DiagnosticsInfo diagnosticsInfo);
}
