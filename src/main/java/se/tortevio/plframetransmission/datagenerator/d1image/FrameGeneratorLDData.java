package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.FlashModes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Builds one LD data frame per register of the view, sending only registers whose data changed
 * since the last transmission. Price views also get the flash mask frame added at the end.
 */
public class FrameGeneratorLDData extends FrameGenerator {

    private final static Logger logger3 = LogManager.getLogger(FrameGeneratorLDData.class);

    public FrameGeneratorLDData(PricerLabel pricerLabel, ESLConfigurationServiceInternal eslConfigService){
        super(pricerLabel, eslConfigService);
    }

    @Override
    public FrameCollectionInfo generate(ESLView view, PLFTRequest plftRequest, ESLFieldData data,
                                        FrameGeneratorInfo frameGeneratorInfo) {
        FrameCollectionInfo frameListInfo = new FrameCollectionInfo();
        Map<Integer, byte[]> frameDataByRegister = getFrameDataByRegister(data);

        for(Integer registerId : getPageNumbers(view)) { //Key is the registerid

            logger3.debug("D42548 : {} The register id is {}", plftRequest.getBarcode(), registerId);
            byte[] frameData = frameDataByRegister.get(registerId);
            // A register listed by the view but missing from the field data is skipped without
            // logging.
            if(frameData == null){
                continue;
            }
            Optional<Frame> ldDataNFrame = buildFrame(registerId, frameData, false, view, plftRequest, data);
            // Empty means the checksum matched, so this register needs no frame.
            if(!ldDataNFrame.isPresent()){
                logger3.debug("L65155 : {} Data not generated for register: {}", label.getBarcode(), registerId);
                continue;
            }
            // The flag is set only after a frame was actually built, so it tells the caller
            // whether any price data goes out.
            if(view.getType() == ViewType.PRICE) {
                frameListInfo.setAddedPriceFrame(true);
            }
            Frame frame = ldDataNFrame.get();
            frameListInfo.getFrameCollection().add(frame);
            frame.setRequest(plftRequest);
        }

        // The flash mask frame is added even when every register was skipped.
        if (view.getType() == ViewType.PRICE) {
            return addFlashMaskFrame(data, view, plftRequest, frameListInfo, frameGeneratorInfo);
        }

        return frameListInfo;
    }


    /**
     * Flash bits are 0 for non-price views or FLASH_OFF, 7 for FLASH_ANY and 4 for any other mode.
     */
    private byte getFlashBits(ESLView view, ESLFieldData data) {
        FlashModes flashMode = data.getFlashMode();
        if(flashMode == FlashModes.FLASH_OFF || !(view.getType() == ViewType.PRICE)){
            return 0;
        }else if(flashMode == FlashModes.FLASH_ANY){
            return 7;
        }else{
            return 4;
        }
    }

    private Optional<Frame> buildFrame(int registerId, byte[] frameData, boolean addPrimaryAnyway,
                                       ESLView view, PLFTRequest plftRequest, ESLFieldData data){
        String newChecksum = encodeBase64(frameData);
        // An unchanged checksum is trusted only when the label's last state is OK; in any other
        // state every register is resent.
        boolean checksumOk = label.getLastState() == ESLState.OK
                && plftRequest.getExtension(PLRequestTypeDataD1ChecksumMap.class).getChecksum(registerId).equals(newChecksum);
        if (checksumOk && !addPrimaryAnyway) {
            return Optional.empty(); // Checksum is the same, no new data to transmit
        }
        byte [] ldNFrame = PLFrameSpecification.buildLdDataNFrame(label.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(),
                registerId,
                label.getAccessCodeShort(),
                frameData,
                getFlashBits(view, data));
        Frame f = new Frame(ldNFrame);
        f.setSlot(registerId);
        // The CRC is read from the last two bytes of the built frame, second-to-last byte first,
        // so the frame must be at least two bytes long.
        int newCrcFromFrame = ByteCharConvUtil.convertTwoByteArrayToInt(new byte[]{ldNFrame[ldNFrame.length-2], ldNFrame[ldNFrame.length-1]});
        // The checksum map is updated only for registers that got a frame; skipped registers keep
        // their stored values.
        plftRequest.getExtension(PLRequestTypeDataD1ChecksumMap.class).updateChecksum(registerId, newChecksum, newCrcFromFrame);
        return Optional.of(f);
    }
}
