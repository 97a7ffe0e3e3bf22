/*
 * Holds a serializable snapshot of one pricer label's diagnostic state, with Lombok generating
 * getters, setters, equals, hashCode and toString. It is built either with the full constructor or
 * with the string-only constructor that records just nullPtrErrorInfo. The queue of pending
 * requests is not a constructor argument and is filled afterwards through addOnQueueRequest.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.jpa.entity.EslAccessCode;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoPricerLabel implements Serializable {
    private DiagnosticsInfoPLRequest currentlyExecutingRequest;
    private Long plid;
    private ESLState plState;
    private ESLState lastPlState;
    private int plType;
    private String lastOverlayData;
    private String rawBarcode;
    private ESLBatteryState batteryState;
    private Boolean preloaded;
    private String lastTrxList;
    private Integer accessCode;
    private boolean accessCodeReleased;
    private EslAccessCode serverAccessCode;
    private byte keycodeStatus;
    private Map<String, String> eslProperties;
    /**
     * Initialised here so both constructors start with an empty, non-null list.
     */
    private List<DiagnosticsInfoPLRequest> requestsOnQueue = new ArrayList<>();
    private String nullPtrErrorInfo;

    /**
     * Leaves requestsOnQueue empty and nullPtrErrorInfo null, and keeps the given eslProperties
     * map by reference rather than copying it.
     */
    public DiagnosticsInfoPricerLabel(DiagnosticsInfoPLRequest currentlyExecutingRequest, Long plid, ESLState plState, ESLState lastPlState, int plType, String lastOverlayData, String rawBarcode, ESLBatteryState batteryState, Boolean preloaded, String lastTrxList, Integer accessCode, boolean accessCodeReleased, EslAccessCode serverAccessCode, byte keycodeStatus, Map<String, String> eslProperties) {
        this.currentlyExecutingRequest = currentlyExecutingRequest;
        this.plid = plid;
        this.plState = plState;
        this.lastPlState = lastPlState;
        this.plType = plType;
        this.lastOverlayData = lastOverlayData;
        this.rawBarcode = rawBarcode;
        this.batteryState = batteryState;
        this.preloaded = preloaded;
        this.lastTrxList = lastTrxList;
        this.accessCode = accessCode;
        this.accessCodeReleased = accessCodeReleased;
        this.serverAccessCode = serverAccessCode;
        this.keycodeStatus = keycodeStatus;
        this.eslProperties = eslProperties;
    }

    /**
     * Appends in call order; duplicates and nulls are kept as given.
     */
    public void addOnQueueRequest(DiagnosticsInfoPLRequest request) {
        requestsOnQueue.add(request);
    }

    /**
     * Sets only nullPtrErrorInfo, so object fields stay null, plType and keycodeStatus stay 0 and
     * accessCodeReleased stays false.
     */
    public DiagnosticsInfoPricerLabel(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
