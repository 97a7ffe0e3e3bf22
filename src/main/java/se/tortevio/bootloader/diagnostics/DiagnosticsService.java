/*
 * Contract for producing transmission diagnostics; the method takes no input and returns nothing.
 */
package se.tortevio.bootloader.diagnostics;

public interface DiagnosticsService {
    void generateTransmissionDiagnostics();
}
