/*
 * Collects frame chains under one identity hash, or holds only an error text when built with the
 * string constructor.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DiagnosticsInfoFrameChainList implements Serializable {
    /**
     * Starts empty in both constructors; addFrameChain appends without checking for null or
     * duplicates.
     */
    List<DiagnosticsInfoFrameChain> frameChains = new ArrayList<>();
    private int idHashCode;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoFrameChainList(int idHashCode) {
        this.idHashCode = idHashCode;
    }

    public DiagnosticsInfoFrameChainList(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public void addFrameChain(DiagnosticsInfoFrameChain frameChainAlerts){
        frameChains.add(frameChainAlerts);
    }
}
