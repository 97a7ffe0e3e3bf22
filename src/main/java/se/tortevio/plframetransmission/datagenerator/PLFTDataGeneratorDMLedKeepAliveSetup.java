package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;

/**
 * Sets up LED keep alive on a DM ESL Device: a status frame announces the registers (providers)
 * the label shall use, the LED keep alive register among them when the label is added. A label
 * taken out of keep alive also gets a second chain that turns its LED off.
 */
public class PLFTDataGeneratorDMLedKeepAliveSetup extends PLFTDataGeneratorBase {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMLedKeepAliveSetup.class);

    private final short labelId;
    private final Supplier<Set<Byte>> providers;

    PLFTDataGeneratorDMLedKeepAliveSetup(PLFTRequest plftRequest, short labelId, Supplier<Set<Byte>> providers) {
        super(plftRequest);
        this.labelId = labelId;
        this.providers = providers;
    }

    @Override
    public void generate() {
        PLRequestTypeDataLEDKeepAliveSetup setupData = plftRequest.getRequest()
                .getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);
        Set<Byte> providerIds = providers.get();
        logger.debug("L44712 : {} Generating DM Led keep alive setup, add: {} providers: {}", plftRequest.getBarcode(),
                setupData.isAddToKeepAlive(), providerIds);

        List<Frame> setupChain = new ArrayList<>();
        setupChain.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        setupChain.add(PLFTDataGeneratorDMUtil.createFrame(labelId, 0, PLDBManager.getInstance().getStoreKeyCode(), true,
                providerIds, plftRequest));

        List<List<Frame>> fod = new ArrayList<>();
        fod.add(setupChain);

        if (!setupData.isAddToKeepAlive()) {
            fod.add(PLFTDataGeneratorDMLed.buildLedFrames(plftRequest, labelId, new PLRequestTypeDataLED((short) 0, false, null),
                    plftRequest.getProtocol().getProtocolCode()));
        }

        PLFTRequestData.addFrameChains((PLFTRequestData) PLFTRequestDataFactory.getData(plftRequest), new FrameChainList(), fod,
                plftRequest.getProtocol().getProtocolMask());
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
