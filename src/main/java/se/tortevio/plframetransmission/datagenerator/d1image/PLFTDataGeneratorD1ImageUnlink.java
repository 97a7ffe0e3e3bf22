package se.tortevio.plframetransmission.datagenerator.d1image;

import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorBase;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * This class is used to create only the frame which unlinks and prepare a PriceLabel to receive other new view.
 */
public class PLFTDataGeneratorD1ImageUnlink extends PLFTDataGeneratorBase{

    private final PricerLabel label;
    private final ESLConfigurationServiceInternal configService;
    private final ESLView view;
    private final ESLFieldData data;

    public PLFTDataGeneratorD1ImageUnlink(PLFTRequest plftRequest, PricerLabel label, ESLConfigurationServiceInternal configService,
                                          ESLView view, ESLFieldData data){
        super(plftRequest);
        this.label = label;
        this.configService = configService;
        this.view = view;
        this.data = data;
    }

    @Override
    public void generate() {
        // All unlink frames come from FrameGeneratorD1Unlink. The resulting chain is always
        // stored, and unlike the image generator this class does not set the protocol.
        final FrameGeneratorD1Unlink d1Unlink = new FrameGeneratorD1Unlink(label, configService, plftRequest, view, data);
        FrameChainList chain = d1Unlink.buildFrameChain();
        ((PLFTRequestDataD1)PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(chain);
    }

    @Override
    public boolean isChained() {
        // Unlink transmissions always report themselves as chained.
        return true;
    }
}
