/*
 * Scheduled task that broadcasts one frame to every cached transmission group each time the
 * Scheduler runs it. For each group, execute builds a fresh SHOWVIEW request at JobsBatch
 * priority. It wraps one frame from buildScroll1ntFrame, carrying the task's show time, register
 * and current store key code, and adds the request through TransmissionRequestServiceInternal
 * without retransmission. The ShowViewCommand reference is used only in toString.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.scheduler.ISchedulableTask;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class ShowViewTask implements ISchedulableTask {

    private static final Logger log = LogManager.getLogger(ShowViewTask.class);
    /**
     * Time placed in the frame, one of the values ShowViewCommand passes: 0, 480, 1800 or 3600
     * seconds.
     */
    private final short showViewTime;
    private final TrxGroupService trxGroupService;
    private final ShowViewCommand showViewCommand;
    private final byte register;

    public ShowViewTask(short showViewTime, ShowViewCommand showViewCommand, byte register, TrxGroupService trxGroupService) {
        this.showViewTime = showViewTime;
        this.showViewCommand = showViewCommand;
        this.register = register;
        this.trxGroupService = trxGroupService;

    }

    @Override
    public void execute() throws TransmissionRequestAddException {
        log.info("I42358 : ShowViewTask started at :" + new Date());
        final List<TrxGroup> trxGroups = trxGroupService.getCachedTrxGroups();
        for (TrxGroup trxGroup : trxGroups) {
            PLRequest plRequest = new PLRequest(PLRequestType.SHOWVIEW, TransmissionPriority.JobsBatch, EslDisplayType.SEGMENT);
            // Each group gets its own PLRequest, and it is marked cancelled before the
            // transmission request is built from it.
            plRequest.setCancelled(true);
            // Read again for each group, so every frame carries the key code current at the moment
            // it is built.
            int storeKeyCode = PLDBManager.getInstance().getStoreKeyCode();
            PLFTRequest plftRequest = createTransmissionRequest(showViewTime, register, storeKeyCode, plRequest, trxGroup);
            TransmissionRequestServiceInternal trxService = PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class);
            // Added without retransmission, so this call does not resend a lost frame.
            trxService.addRequestNoRetransmit(plftRequest);
        }
    }

    /**
     * Builds a broadcast request at transmission attempt 0 holding a single chain of one frame.
     * The data is cast to PLFTRequestDataD1 to attach that chain.
     */
    private PLFTRequest createTransmissionRequest(short showViewTime, byte register, int storeKeyCode, PLRequest request, TrxGroup trxGroup) {
        PLFTRequest plftRequest = new PLFTRequest(request, null, trxGroup, 0);
        plftRequest.setData(new PLFTRequestDataBroadcast(plftRequest));
        final FrameChainList frameChainList = new FrameChainList();
        final List<Frame> frameChain = new ArrayList<>();
        frameChain.add((new Frame(PLFrameSpecification.buildScroll1ntFrame((byte) 4, storeKeyCode, register, showViewTime),
                plftRequest)));
        frameChainList.addChain(frameChain);
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(frameChainList);
        return plftRequest;
    }

    @Override
    public String toString() {
        return "ShowViewTask(showViewTime=" + showViewTime + ", trxGroupService=" + trxGroupService + ", showViewCommand=" + showViewCommand
                + ", register=" + register + ")";
    }

}
