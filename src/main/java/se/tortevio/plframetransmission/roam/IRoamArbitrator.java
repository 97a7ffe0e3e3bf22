package se.tortevio.plframetransmission.roam;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamArbitrator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 *
 * Interface towards the Roam-module of the PLFT. Provides the functionality used from the executing threads,
 * main methods for interaction
 */
public interface IRoamArbitrator {
    /**
     * Forces a full sweep of all PL Non-empty roam-levels
     */
    void runFullSweep();

    /**
     * @param level level to send out pinging for
     */
    void sweepLevel(RoamLevel level);

    /**
     * Forces a ping on the specified trx group
     * @param barcode Barcode to fetch tx group list for
     * @param trxGroup Trx Group enforced to be transmitted to
     * @param priority Priority to transmitt with.
     */
    void pingWithGroup(ValidESLBarcode barcode, TrxGroup trxGroup, TransmissionPriority priority);

    /**
     * Forces any schedulable roamings to be set to sweep asap
     * @param barcode PL to restart sweep for
     * @param prio Prio to transmitt pings/sweeps with
     */
    void restartRoam(ValidESLBarcode barcode, TransmissionPriority prio);

    /**
     * Adds a new ECIM request to registry. If request is already active, nothing is done.
     * @param plftRequest The request to add
     * @throws TransmissionRequestAddException if the arbitrator is not ready to register the new request
     */
    void registerRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException;

    /**
     * Handles ECIM-response, Responses can be an ACK or a NACK from ESL or a timeout
     * @param frame the frame with the response
     * @param request the request associated with the frame
     */
    void handleResponse(Frame frame, PLFTRequest request);

    /**
     * Handles a timeout from PLFT
     * @param request the request that timed out
     */
    void onTimedOut(PLFTRequest request);

    /**
     * ESL returned from Roaming with ACK, handle
     * @param plid Pl that has returned from Roaming.
     */
    void onEslAck(ValidESLBarcode plid);

    /**
     * build a diagnostics DTO-object contain information
     * @return DTO containing diagnostics information
     */
    DiagnosticsInfoRoamArbitrator getDiagnostics();

    /**
     * toString-method implementation
     * @return String representation
     */
    @Override
    String toString();
}
