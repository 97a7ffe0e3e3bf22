package se.tortevio.plframetransmission.datagenerator;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequestData;

/**
 * Util class for generating data used for transmission
 */
public class PLFTDataGeneratorUtil {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorUtil.class);

    /**
     * Adds the specified frames to the single frame chain list which is sent to
     * the label
     *
     * @param plftRequestData the request data to set the frame chains on
     * @param frameData       the frames to send
     */
    public static void sendFrameChain(PLFTRequestData plftRequestData, List<Frame> frameData) {
        // A new list replaces any chains set earlier, so the frames become the only chain. It is
        // typed with the protocol mask of the request.
        FrameChainList frameChainList = new FrameChainList();
        frameChainList.addChainWithType(frameData, plftRequestData.getPlftRequest().getProtocol().getProtocolMask());
        plftRequestData.setFrameChains(frameChainList);
    }
}
