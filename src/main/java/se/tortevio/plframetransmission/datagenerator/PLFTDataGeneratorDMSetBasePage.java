package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Sets the base page of one DM ESL Device, the way the broadcast generator does in its legacy
 * mode: the frame addressing the label, then a status frame for the base page with the block key
 * code and the registers in use.
 */
public class PLFTDataGeneratorDMSetBasePage extends PLFTDataGeneratorBase {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMSetBasePage.class);

    private final int basePage;
    private final int blockId;
    private final int pageCount;
    private final Supplier<Set<Byte>> usedRegisters;

    /**
     * @param basePage      the page the label shall show
     * @param blockId       the key code the page switch is sent with
     * @param pageCount     the number of pages of the label
     * @param usedRegisters the registers in use, read when the frames are generated
     */
    public PLFTDataGeneratorDMSetBasePage(PLFTRequest plftRequest, int basePage, int blockId, int pageCount,
                                          Supplier<Set<Byte>> usedRegisters) {
        super(plftRequest);
        this.basePage = basePage;
        this.blockId = blockId;
        this.pageCount = pageCount;
        this.usedRegisters = usedRegisters;
    }

    @Override
    public void generate() {
        logger.debug("L43677 : {} Generating set base page {} of {} pages with keycode {}/0x{}", plftRequest.getBarcode(),
                basePage, pageCount, blockId, Integer.toHexString(blockId));
        List<Frame> frames = new ArrayList<>();
        frames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        frames.add(PLFTDataGeneratorDMUtil.createFrame((short) basePage, basePage, blockId, true, usedRegisters.get(),
                plftRequest));
        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), frames);
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
