/*
 * Holds a serializable snapshot of one request's settings for diagnostics, with Lombok @Data
 * generating the accessors, equals, hashCode and toString. It can be built in one of two ways:
 * with every setting given at once, or with only an error text when the snapshot could not be
 * taken. Command data is added as key/value strings after construction.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.ec.ConfigId;

@Data
public class DiagnosticsInfoPLRequest implements Serializable {
    /**
     * Each argument is assigned to its field as is, except protocols, which goes through a null
     * check and a copy.
     */
    public DiagnosticsInfoPLRequest(String validFrom, boolean ignoreResponse, PLRequestType requestType, String trxGroup,
                                    ConfigId modelId, ValidESLBarcode barcode, RoamStage roamStageOnAck,
                                    List<ProtocolSpecification> protocols, int idHashCodeProtocolsLock,
                                    String initialTask, long id, boolean isPriceChanged, boolean runAsNextCommand,
                                    TransmissionPriority priority, boolean priorityRaised, int numBroadcasts,
                                    int idHashCodeItemDelayedLock) {
        this.validFrom = validFrom;
        this.ignoreResponse = ignoreResponse;
        this.requestType = requestType;
        this.trxGroup = trxGroup;
        this.modelId = modelId;
        this.barcode = barcode;
        this.roamStageOnAck = roamStageOnAck;
        // If protocols is null, the field keeps the empty list from its initializer instead of
        // becoming null.
        if (protocols != null) {
            // Only the list is copied: the ProtocolSpecification elements are shared with the
            // caller.
            this.protocols.addAll(protocols); // protect from mutability
        }
        this.idHashCodeProtocolsLock = idHashCodeProtocolsLock;
        this.initialTask = initialTask;
        this.id = id;
        this.isPriceChanged = isPriceChanged;
        this.runAsNextCommand = runAsNextCommand;
        this.priority = priority;
        this.priorityRaised = priorityRaised;
        this.numBroadcasts = numBroadcasts;
        this.idHashCodeItemDelayedLock = idHashCodeItemDelayedLock;

    }
    /**
     * Error-only form: every other field keeps its default, meaning null references, false, 0, and
     * an empty protocol list and command map.
     */
    public DiagnosticsInfoPLRequest(String runtimeExceptionInfo) {
        this.runtimeExceptionInfo = runtimeExceptionInfo;
    }
    
    /**
     * HashMap put replaces any earlier value stored under the same key.
     */
    public void addCommandData(String key, String value) {
        this.commandData.put(key, value);
    }

    private String validFrom;
    private boolean ignoreResponse;
    private PLRequestType requestType;
    private String trxGroup;
    private ConfigId modelId;
    private ValidESLBarcode barcode;
    private RoamStage roamStageOnAck;
    private List<ProtocolSpecification> protocols = new ArrayList<>();
    private int idHashCodeProtocolsLock;
    private String initialTask;
    private long id;
    private boolean isPriceChanged;
    private boolean runAsNextCommand;
    private TransmissionPriority priority;
    private boolean priorityRaised;
    private int numBroadcasts;
    private int idHashCodeItemDelayedLock;
    /**
     * Starts empty and is filled only through addCommandData or the generated setter.
     */
    private Map<String, String> commandData = new HashMap<>();
    private String runtimeExceptionInfo;
}
