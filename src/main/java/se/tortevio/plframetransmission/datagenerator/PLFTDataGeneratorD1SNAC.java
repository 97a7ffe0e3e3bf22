/*
 * D1 variant of the SNAC generator: generate() only calls the inherited sendSnacFrames. It
 * therefore sends one SNAC frame for each frame id given to the constructor, all carrying the same
 * chain length.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorD1SNAC extends PLFTDataGeneratorDMD1SNAC {

    @SuppressWarnings("unused")
    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorD1SNAC.class);

    /**
     * Package-private, so only classes in this package can create it; the arguments go straight to
     * the base class.
     */
    PLFTDataGeneratorD1SNAC(PLFTRequest plftRequest, Collection<Integer> frameIds, int chainLength) {
        super(plftRequest, frameIds, chainLength);
    }

    @Override
    public void generate() {
        sendSnacFrames();
    }

    @Override
    public boolean isChained() {
        return true;
    }

}
