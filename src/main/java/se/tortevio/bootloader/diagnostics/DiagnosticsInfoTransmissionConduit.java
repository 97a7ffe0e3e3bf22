/*
 * Serializable data holder built with Lombok that captures one transmission conduit's state for
 * diagnostics: protocol, flags, priorities, a recalculation time, request lists and a group name.
 * It is built either from the full set of values or from only an error text. Drained requests are
 * added one at a time through addDrainedRequest. Undrained requests, grouped by priority, are
 * reached through the generated getter.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Data
public class DiagnosticsInfoTransmissionConduit implements Serializable {
    private String protocol;
    private int idHashFaStatsRWL;
    private int idHashFaStatsR;
    private int idHashFaStatsW;
    private int idHashRequestsLock;
    private int idHashNewRequestsAddedDuringSleep;
    private boolean fcInterrupt;
    private boolean fcAddHigherRequests;

    private TransmissionPriority currentLeastPrioTransmission;
    private TransmissionPriority drainToPrio;
    private boolean needsTransmission;
    private TransmissionPriority prio;
    private DiagnosticsInfoTime needsRecalcAt;

    private List<DiagnosticsInfoPLFTRequest> drainedRequests;
    /**
     * Each priority maps to a list of requests; HashMap keeps no key order, so the priorities may
     * appear in any order in the generated toString.
     */
    private Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> undrainedRequests;

    private String prioErrorInfo;
    private String nullPtrErrorInfo;

    private String trxGroup;

    public DiagnosticsInfoTransmissionConduit(String protocol, int idHashFaStatsRWL, int idHashFaStatsR, int idHashFaStatsW,
                                              int idHashRequestsLock, int idHashNewRequestsAddedDuringSleep,
                                              boolean fcInterrupt, boolean fcAddHigherRequests,
                                              TransmissionPriority currentLeastPrioTransmission, TransmissionPriority drainToPrio,
                                              boolean needsTransmission, TransmissionPriority prio,
                                              DiagnosticsInfoTime needsRecalcAt, String trxGroup) {
        // Both collections are created before the fields are assigned, so either constructor
        // leaves non-null, empty collections that callers can fill.
        drainedRequests = new ArrayList<>();
        undrainedRequests = new HashMap<>();

        this.protocol = protocol;
        this.idHashFaStatsRWL = idHashFaStatsRWL;
        this.idHashFaStatsR = idHashFaStatsR;
        this.idHashFaStatsW = idHashFaStatsW;
        this.idHashRequestsLock = idHashRequestsLock;
        this.idHashNewRequestsAddedDuringSleep = idHashNewRequestsAddedDuringSleep;
        this.fcInterrupt = fcInterrupt;
        this.fcAddHigherRequests = fcAddHigherRequests;
        this.currentLeastPrioTransmission = currentLeastPrioTransmission;
        this.drainToPrio = drainToPrio;
        this.needsTransmission = needsTransmission;
        this.prio = prio;
        this.needsRecalcAt = needsRecalcAt;
        this.trxGroup = trxGroup;
    }

    /**
     * Error-only snapshot: every field except the two collections and nullPtrErrorInfo keeps its
     * Java default (null, 0 or false), so readers should check nullPtrErrorInfo before trusting
     * the rest.
     */
    public DiagnosticsInfoTransmissionConduit(String nullPtrErrorInfo) {
        drainedRequests = new ArrayList<>();
        undrainedRequests = new HashMap<>();

        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Appends in call order and keeps duplicates, because the backing list is an ArrayList.
     */
    public void addDrainedRequest(DiagnosticsInfoPLFTRequest request) {
        drainedRequests.add(request);
    }
}
