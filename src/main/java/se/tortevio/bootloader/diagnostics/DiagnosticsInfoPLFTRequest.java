/*
 * Holds a serializable snapshot of one PLFT request for diagnostics, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString. The full constructor fills the
 * scalar fields, and setters attach the nested request and request data afterwards. The
 * single-string constructor builds a snapshot that only reports a null pointer.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.plframetransmission.request.PLFTRequestState;

@Data
public class DiagnosticsInfoPLFTRequest implements Serializable {

    private long id;
    private DiagnosticsInfoTime lastTransmitTime;
    private DiagnosticsInfoTime nextTransmitTime;
    private int minimumTransmitInterval;
    private PLFTRequestState state;
    private int idHashCodeStateLock;
    private boolean usesArbitraryDataGeneration;
    private String trxGroup;
    private String viewInfo;
    private boolean armed;
    private int numberOfTransmissions;
    private int idHashCodeRegistrationLock;
    /**
     * Neither constructor sets this field or plftRequestData, so both stay null until their
     * setters are called.
     */
    private DiagnosticsInfoPLRequest plRequest;
    private DiagnosticsInfoPLFTRequestData plftRequestData;

    // Null pointer variables
    private String nullPtrErrorInfo;

    /**
     * Copies each scalar argument as given without any check, so null times or a null state pass
     * straight through.
     */
    public DiagnosticsInfoPLFTRequest(long id, DiagnosticsInfoTime lastTransmitTime, DiagnosticsInfoTime nextTransmitTime, int minimumTransmitInterval, PLFTRequestState state, int idHashCodeStateLock, boolean usesArbitraryDataGeneration, String trxGroup, String viewInfo, boolean armed, int numberOfTransmissions, int idHashCodeRegistrationLock) {
        this.id = id;
        this.lastTransmitTime = lastTransmitTime;
        this.nextTransmitTime = nextTransmitTime;
        this.minimumTransmitInterval = minimumTransmitInterval;
        this.state = state;
        this.idHashCodeStateLock = idHashCodeStateLock;
        this.usesArbitraryDataGeneration = usesArbitraryDataGeneration;
        this.trxGroup = trxGroup;
        this.viewInfo = viewInfo;
        this.armed = armed;
        this.numberOfTransmissions = numberOfTransmissions;
        this.idHashCodeRegistrationLock = idHashCodeRegistrationLock;
    }

    /**
     * Every other field keeps its default (0, false or null), so readers should check
     * nullPtrErrorInfo before trusting them.
     */
    public DiagnosticsInfoPLFTRequest(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
