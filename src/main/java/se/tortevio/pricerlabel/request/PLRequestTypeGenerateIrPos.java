/*
 * IR position request that collects responses for one label and asks its
 * GenerateIrPosDataJobMonitor whether a full sweep has been done for that barcode.
 */
package se.tortevio.pricerlabel.request;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.jobs.GenerateIrPosDataJobMonitor;
import se.tortevio.plframetransmission.response.ResponseInfoList;

public class PLRequestTypeGenerateIrPos extends PLRequestTypeIRPos {

    private final GenerateIrPosDataJobMonitor monitor;
    private final ValidESLBarcode barcode;
    private List<ResponseInfoList> responses = new ArrayList<>();

    public PLRequestTypeGenerateIrPos(UUID uuid, GenerateIrPosDataJobMonitor monitor, final ValidESLBarcode barcode) {
        super(uuid, monitor);
        this.monitor = monitor;
        this.barcode = barcode;
    }

    /**
     * The copy shares the uuid, monitor and barcode but starts with an empty response list and
     * without the loops or loop index, which must be set again.
     */
    @Override
    public PLRequestTypeIRPos copy() {
        return new PLRequestTypeGenerateIrPos(getUuid(), monitor, barcode);
    }

    @Override
    public boolean isFullSweepPerformed() {
        return monitor.fullSweepPerformed(barcode);
    }

    @Override
    public void addResponse(final ResponseInfoList response) {
        responses.add(response);
    }

    @Override
    public List<ResponseInfoList> getResponses() {
        // Returns the live list, so changes by callers change this request's responses.
        return responses;
    }
}
