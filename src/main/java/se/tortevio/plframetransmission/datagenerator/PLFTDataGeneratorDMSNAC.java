package se.tortevio.plframetransmission.datagenerator;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Sends the new access code to a DM ESL Device, one SNAC frame per access code the label may still
 * answer to.
 */
public class PLFTDataGeneratorDMSNAC extends PLFTDataGeneratorDMD1SNAC {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMSNAC.class);

    private final boolean hasPreloadPages;

    PLFTDataGeneratorDMSNAC(PLFTRequest plftRequest, Collection<Integer> frameIds, int chainLength, boolean hasPreloadPages) {
        super(plftRequest, frameIds, chainLength);
        this.hasPreloadPages = hasPreloadPages;
    }

    @Override
    public void generate() {
        LOGGER.debug("L44713 : {} Generating DM SNAC frames for access codes {}, dual access code: {}", plftRequest.getBarcode(),
                frameIds, hasPreloadPages);
        sendSnacFrames();
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
