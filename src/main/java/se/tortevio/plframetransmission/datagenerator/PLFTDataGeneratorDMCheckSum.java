/*
 * Builds a three-frame page CRC check chain for a DM label and sends it through sendFrameChain.
 * The chain holds the request frame from fromRequest, then OK and NOK provider frames. Both
 * provider frames carry the page and the CRC stored at construction, narrowed to a byte and a
 * short.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCNOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMCheckSum extends PLFTDataGeneratorBase
{
    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMCheckSum.class);

    /**
     * Stored as an int, but only its low 16 bits reach the frames.
     */
    private final int crc;
    /**
     * Stored as a short, but only its low 8 bits reach the frames.
     */
    private final short page;

    public PLFTDataGeneratorDMCheckSum(PLFTRequest plftRequest, int crc, short page)
    {
        super(plftRequest);
        this.crc = crc;
        this.page = page;
    }
    
    @Override
    public void generate() {
        LOGGER.debug("L44601 : {} Generating data for CRC {} check with crc: {}", plftRequest.getBarcode(), crc);
        List<Frame> commandFrames = new ArrayList<>();
        commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        // The casts truncate the values. For example, page 300 (0x012C) becomes 44 (0x2C). A crc
        // of 70000 (0x11170) becomes 0x1170, which is 4464.
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourcePageCRCOK((byte) page, (short) crc)));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourcePageCRCNOK((byte) page, (short) crc)));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
