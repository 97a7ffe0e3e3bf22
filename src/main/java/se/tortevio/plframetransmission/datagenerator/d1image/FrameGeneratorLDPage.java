package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

/**
 *  Generates Frame for LDPage
 */
public class FrameGeneratorLDPage extends FrameGenerator {

    public FrameGeneratorLDPage(PricerLabel pricerLabel, ESLConfigurationServiceInternal eslConfigService){
        super(pricerLabel, eslConfigService);
    }

    private final static Logger logger4 = LogManager.getLogger(FrameGeneratorLDPage.class);

    /**
     * build all LDPageNFrame that should be displayed given the current view
     * @param view the view to display
     * @param plftRequest request for the PriceLabel
     * @param data ESLFieldData for the label
     * @return a FrameCollectionInfo containing all LDPageNFrames necessary to display the specified view.
     */
    @Override
    public FrameCollectionInfo generate(ESLView view, PLFTRequest plftRequest, ESLFieldData data, FrameGeneratorInfo frameGeneratorInfo) {
        FrameCollectionInfo frameListInfo = new FrameCollectionInfo();
        Map<Integer, byte[]> frameDataByRegister = getFrameDataByRegister(data);

        List<Integer> pageNumbers = getPageNumbers(view);

        // An index loop is used because each page's config mode depends on the page that follows
        // it.
        for (int i = 0; i < pageNumbers.size(); i++) {
            Integer pageNumber = pageNumbers.get(i);
            logger4.debug("D42564 : {} The register id is {} ", plftRequest.getBarcode(), pageNumber);
            byte[] frameData = frameDataByRegister.get(pageNumber);
            // Missing data for a page is only logged, and the remaining pages are still built.
            if(frameData == null) {
                logger4.warn("L65137 : Internal error. Dataframe not generated. Recoverable but no meaningful transmission will be made.");
                //TODO: Inform the user?
                continue;
            }

            // Each page's config mode points to the next entry of getActualPages, which must be
            // indexed in step with getPageNumbers. The last page uses the view's config register,
            // or 0 when it is null.
            byte configMode = view.getConfigRegister()!= null ? view.getConfigRegister() : (byte) 0;
            if(i != pageNumbers.size()-1) {
                configMode = view.getActualPages().get(i + 1);
            }
            // The page number is cast to a byte, so values above 127 wrap, for example 200 becomes
            // -56.
            Frame frame = buildFrame(data, (byte) pageNumber.intValue(), frameData, configMode, plftRequest);
            frameListInfo.getFrameCollection().add(frame);
            if(view.getType() == ViewType.PRICE) {
                frameListInfo.setAddedPriceFrame(true);
            }
            frame.setRequest(plftRequest);
        }

        if (view.getType() == ViewType.PRICE) {
            return addFlashMaskFrame(data, view, plftRequest, frameListInfo, frameGeneratorInfo);
        }

        return frameListInfo;
    }

    /**
     * Unlike the LD data frames, no checksum comparison is made here. Every page with data is
     * always sent, and the checksum map is overwritten.
     */
    private Frame buildFrame(ESLFieldData data, byte fieldNo, byte[] frameData, byte confMode, PLFTRequest plftRequest) {
        String newChecksum = encodeBase64(frameData);
        byte[] ldB2Frame = PLFrameSpecification.buildLdPageNFrame(label.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(),
                fieldNo,
                label.getAccessCodeShort(),
                frameData,
                confMode,
                (byte) 0,
                data.getScrollTime4Ir(),
                (byte) 0, ESLType.FLASH_MASK_REGISTER,
                (byte) 0, (byte) 0x31,
                PLDBManager.getInstance().getStoreKeyCode(), (byte) 0x00);
        Frame frame = new Frame(ldB2Frame);
        frame.setSlot(fieldNo);
        // The CRC stored here is computed over the raw page data, not read from the tail of the
        // built frame.
        plftRequest.getExtension(PLRequestTypeDataD1ChecksumMap.class).updateChecksum(fieldNo, newChecksum, CRCCalculator.computeCrc(frameData));
        return frame;
    }

}
