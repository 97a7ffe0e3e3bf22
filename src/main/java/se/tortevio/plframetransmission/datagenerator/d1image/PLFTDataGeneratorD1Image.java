package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorBase;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1Led;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceImpl;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Generates the D1 image transmission for one label. Price views get a primary transmission with
 * optional leading and ending control frames, LDB mode, lock page and LED frames. Other views get
 * only their register frames.
 */
public class PLFTDataGeneratorD1Image extends PLFTDataGeneratorBase {

    private final static Logger logger = LogManager.getLogger(PLFTDataGeneratorD1Image.class);

    private final PricerLabel label;
    private final ESLConfigurationServiceInternal configService;
    private final ESLView view;
    private final ESLFieldData data;
    private final SystemParameterInternal systemParameter;

    public PLFTDataGeneratorD1Image(PLFTRequest plftRequest, PricerLabel label, ESLConfigurationServiceInternal configService,
                                    ESLView view, ESLFieldData data, SystemParameterInternal systemParameter){
        super(plftRequest);
        this.label = label;
        this.configService = configService;
        this.view = view;
        this.data = data;
        this.systemParameter = systemParameter;
    }

    @Override
    public void generate() {
        // The log arguments are suppliers, so the stored view is looked up only when debug logging
        // is enabled.
        logger.debug("L45416 : {} Last transmitted Price View id: {}", plftRequest::getBarcode, () -> plftRequest.getRequest().getCommandData(PLRequestTypeDataViewTransmissionHandling.class).getStoredView());
        FrameGeneratorInfo frameGeneratorInfo = FrameGeneratorFactory.createFrameGeneratorInfo(view, plftRequest.getRequest().getRequestType(), label, plftRequest.getRequest().getCommandData(PLRequestTypeDataViewTransmissionHandling.class));
        logger.debug("L45415 : {} FGI: {}", label::getBarcode, () -> frameGeneratorInfo, this::toString);
        if(view.getType() == ViewType.PRICE) {
            buildPrimaryTransmission(data, frameGeneratorInfo, view);
        } else {
            buildTransmission(data, frameGeneratorInfo, view);
        }
    }

    @Override
    public boolean isChained() {
        // This always throws, so callers must not use it to decide chaining for this generator.
        throw new PricerRuntimeException("Internal error: Should never be called until this class is split in two parts.");
    }

    /**
     * Chains are added in this order: leading control frames, data frames, LDB mode, ending
     * display control, lock pages, then LED.
     */
    private PLFTRequest buildPrimaryTransmission(ESLFieldData data, FrameGeneratorInfo frameGeneratorInfo, ESLView view) {

        logger.trace("L42592 : {} Protocol used for the Primary Transmission is: {}",label.getBarcode(), plftRequest.getProtocol().name());
        FrameGenerator.FrameCollectionInfo frameListInfo = FrameGeneratorFactory.createFrameGenerator(frameGeneratorInfo, label, configService)
                .generate(view, plftRequest, data, frameGeneratorInfo);

        boolean anyFrameToTransmitted = frameListInfo.getFrameCollection().size() > 0;

        List<Frame> leadingFrameChain = new ArrayList<>();
        // Leading frames are added only when at least one data frame exists. The display control
        // frame is marked as the last frame only when no Ld2Byte frame follows it in the same
        // chain.
        if (anyFrameToTransmitted && frameGeneratorInfo.isUseLeadingDispCtrl()) {
            addFrame(leadingFrameChain, buildDispCtrlFrame(false, false, !frameGeneratorInfo.isUseLeadingLD2Byte()));
            logger.trace("L42593 : {} Display Control Added", label.getBarcode());
        }

        if (anyFrameToTransmitted && frameGeneratorInfo.isUseLeadingLD2Byte()) {
            addFrame(leadingFrameChain, buildLd2ByteFrame());
            logger.trace("L42594 : {} Ld2Byte Added", label.getBarcode());
        }

        FrameChainList frameChains = new FrameChainList();
        // The leading frames share one chain. Every later frame gets a chain of its own through
        // appendFrame.
        if (!leadingFrameChain.isEmpty()) {
            frameChains.addChainWithType(leadingFrameChain, plftRequest.getProtocol().getProtocolMask());
        }

        if(anyFrameToTransmitted){
            frameListInfo.getFrameCollection().forEach(frame -> appendFrame(frameChains, frame, plftRequest));
        }

        // The LDB mode frame does not depend on any data frame having been built.
        if(frameGeneratorInfo.isUseEndingLDBMode()) {
            addLdbModeFrame(frameChains, data, view);
        }

        boolean addedEndingDisplayCtrl = false;
        // An ending display control frame is also sent when no price frame was built but flash
        // changes are pending, so the flash state still updates without new data.
        if((anyFrameToTransmitted && frameGeneratorInfo.isUseEndingDispCtrl()) ||
                (!frameListInfo.isAddedPriceFrame() && frameGeneratorInfo.isHasFlashChangesToHandle())){
            addedEndingDisplayCtrl = true;
            addEndingDispCtrl(frameChains, view);
        }

        // Each lock page gets its own single-frame LDB mode chain, whether or not data frames
        // exist.
        frameGeneratorInfo.getLockPages().forEach(page -> {
            buildLdbModeFrame(page.byteValue(), frameChains, view);
        });

        // An LED frame is added only when the label has the FLASHING_LED feature, the view is a
        // price view, and the LED should flash or be forced off.
        boolean featureLed = PricerLabelValidationServiceImpl.getInstance().runValidations(
                new ValidationData(plftRequest.getBarcode(), EnumSet.of(ValidationOperations.FEATURES), EnumSet.of(EslFeature.FLASHING_LED))).isValid();
        boolean flashLed = false;
        if (featureLed && view.isPriceView() &&
                (data.isFlashLed() || data.isForceLedOffTransmission())) {

            PLRequestTypeDataLED ledRequestData;
            if (data.isFlashLed()) {
                // The stats job duration 1_800_000 ms is 1800 × 1000; keep it in step with the
                // 1800 passed to the LED request.
                ledRequestData = new PLRequestTypeDataLED((short) 1800, false,
                        FlashLedStatsJob.create(plftRequest.getBarcode(), FlashLedStatsJob.LedMode.forFlag(false), 1800_000L));
            } else {
                ledRequestData = new PLRequestTypeDataLEDOff(
                        FlashLedStatsJob.createOff(label.getBarcode()));
            }

            // The request's data is replaced by the LED request data before the LED frame is built
            // from it.
            plftRequest.getRequest().addCommandData(ledRequestData);

            Frame ledFrame = PLFTDataGeneratorD1Led.createLedFrame(plftRequest, label.getAccessCodeShort(), ledRequestData);
            appendFrame(frameChains, ledFrame, plftRequest);
            flashLed = true;
        }

        // Because && binds tighter than ||, the display control term reads as useEndingDispCtrl &&
        // addedEndingDisplayCtrl. Chains are stored only when one of these conditions holds; the
        // protocol is always set.
        if(flashLed || anyFrameToTransmitted ||
                frameGeneratorInfo.isUseEndingLDBMode() ||
                frameGeneratorInfo.isUseEndingDispCtrl() && addedEndingDisplayCtrl ||
                (!frameListInfo.isAddedPriceFrame() && frameGeneratorInfo.isHasFlashChangesToHandle()) ){
            ((PLFTRequestDataD1)PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(frameChains);
        }
        ((PLFTRequestDataD1)PLFTRequestDataFactory.getData(plftRequest)).setProtocol(plftRequest.getProtocol());

        return plftRequest;
    }

    private PLFTRequest buildTransmission(ESLFieldData data, FrameGeneratorInfo frameGeneratorInfo, ESLView view) {
        // A non-price view without registers is treated as an error and throws, rather than
        // producing an empty transmission.
        boolean noRegistersToTransmit = data.getRegisters().isEmpty();
        if(noRegistersToTransmit) {
            logger.debug("L44671 : {} No registers to transmit.", label.getBarcode());
            throw new PricerRuntimeException("No registers to transmit.");
        }

        logger.trace("L42590 : {} Protocol used for the Transmission is: {}", label.getBarcode(), plftRequest.getProtocol().name());
        FrameGenerator.FrameCollectionInfo frameListInfo = FrameGeneratorFactory.createFrameGenerator(frameGeneratorInfo, label, configService)
                .generate(view, plftRequest, data, frameGeneratorInfo);

        FrameChainList frameChains = new FrameChainList();
        // Frame chains are stored only when at least one frame was built; the protocol is set
        // either way.
        if(frameListInfo.getFrameCollection().size() > 0) {
            frameListInfo.getFrameCollection().forEach(frame -> appendFrame(frameChains, frame, plftRequest));
            ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(frameChains);
        }
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest)).setProtocol(plftRequest.getProtocol());
        return plftRequest;
    }

    private void addFrame(List<Frame> frameChain, Frame frame){
        frame.setRequest(plftRequest);
        frameChain.add(frame);
    }

    private Frame buildLd2ByteFrame(){
        Frame ld2ByteFrame = new Frame(PLFrameSpecification.buildLd2ByteFrame(
                plftRequest.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(), label.getAccessCodeShort(),
                (short) 96), FrameType.LD2BYTE_FRAME);
        return ld2ByteFrame;
    }

    private Frame buildLdbModeFrame(byte override, FrameChainList frameChains, ESLView view) {

        Frame ldbModeFrame = new Frame(PLFrameSpecification.buildLd2ByteFrameWithParams(
                label.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(), label.getAccessCodeShort(),
                (short) 96,
                override,
                (byte) 4), FrameType.LD2BYTE_FRAME);
        ldbModeFrame.setRequest(plftRequest);
        List<Frame> ldbModeFrameList = new ArrayList<>();
        ldbModeFrameList.add(ldbModeFrame);
        frameChains.addChainWithType(ldbModeFrameList, plftRequest.getProtocol().getProtocolMask());
        logger.debug("L65152 : {} LDBMode Added. BaseMode: {} ScrollMode: ", label.getBarcode(),
                view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
                view.hasScroll());
        return ldbModeFrame;
    }

    private void addLdbModeFrame(FrameChainList frameChains, ESLFieldData data, ESLView view){
        // The override key is the flash mode's value split into two bytes.
        byte[] overrideKey = FrameGenerator.toTwoBytes(data.getFlashMode().getMode());
        byte encodedMode = (byte) encodeMode(view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), view.hasScroll());
        appendFrame(frameChains, new Frame(PLFrameSpecification.buildLdbModeFrame(plftRequest.getProtocol().getProtocolCode(),
                        label.getAccessCodeShort(), label.getBarcode().getPLId(),
                        overrideKey, encodedMode), FrameType.LDBMODE_FRAME),
                plftRequest);
        logger.trace("L42598 : {} LDBMode Added. BaseMode: {} ScrollMode: {} ", label.getBarcode(),
                view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
                view.hasScroll());
    }

    private void addEndingDispCtrl(FrameChainList frameChains, ESLView view) {
        appendFrame(frameChains,
                buildDispCtrlFrame(
                        view.hasFlash() && !plftRequest.getRequest().getEslDriverType().isFreezer(),
                        view.hasScroll(),
                        true), plftRequest);
        logger.trace("L65136 : {} Ending DispCtrl Added. BaseMode: {} ScrollMode: {}", label.getBarcode(),
                view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
                view.hasScroll());
    }

    /**
     * Wraps a single frame in its own chain, tagged with the protocol mask.
     */
    private void appendFrame(FrameChainList frameChains, Frame frame, PLFTRequest plftRequest) {
        frame.setRequest(plftRequest);
        List<Frame> frameList = new ArrayList<>(1);
        frameList.add(frame);
        frameChains.addChainWithType(frameList, plftRequest.getProtocol().getProtocolMask());
    }

    /**
     * Creates a displayCtrl frame
     * @param flash if display should flash its content
     * @param scroll if display should scroll its content
     * @param lastframe whether this is the last frame of its chain
     * @return the display control frame
     */
    private Frame buildDispCtrlFrame(boolean flash, boolean scroll, boolean lastframe) {
        logger.trace("L42597 : {} Disp_Ctrl added", label.getBarcode());

        Frame f = new Frame(PLFrameSpecification.buildDisplayCtrlFrame(label.getBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(),
                label.getAccessCodeShort(),
                flash,
                scroll,
                lastframe), FrameType.DISP_CTRL_FRAME);
        f.setRequest(plftRequest);
        logger.trace("L42596 : {} DSP_CTR added in primary frame generation", label.getBarcode());
        return f;
    }

    /**
     * Scroll sets bit 2 (0x02 << 1 = 0x04) and the base mode starts at bit 3. For example, base
     * mode 1 with scroll gives 0x08 | 0x04 = 0x0C. The caller casts the result to a byte, so a
     * base mode of 32 or more loses high bits (32 << 3 = 256 becomes 0).
     */
    private int encodeMode(byte baseMode, boolean scroll) {
        int encodedMode = 0x00;
        /* Encode scroll and mode */
        if (scroll){ encodedMode |= 0x02 << 1;};
        encodedMode |= baseMode << 3;
        return encodedMode;
    }
}
