/*
 * The constructor only stores settings. generate builds the chains and hands them to the request's
 * data through PLFTRequestData.addFrameChains. generate can run again for the same request, so its
 * side effects on the request are guarded to happen once. Each image chain takes a fresh pipe id
 * from DMPLFrameSpecification. The LED chain's data is also added to the request as command data,
 * so its statistics job goes with the request. isChained reports true for every instance.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;
import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.posttransmission.DataTransferTrackerJob;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;

/**
 * Generates the image transmission of one view page to a DM ESL Device. The image chain is the
 * frame addressing the label, the packet info frame describing the image and the page, the image
 * data frames and the verify frame, all sharing one pipe id. An LED chain follows when the LED is
 * enabled and shall flash or be forced off. Without image data only the LED chain is sent.
 */
public class PLFTDataGeneratorDMImage extends PLFTDataGeneratorBase {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMImage.class);

    /**
     * LED on time, in seconds, of a flashing price view.
     */
    private static final short LED_TIME = 1800;

    /**
     * Called every time image frames are built, so the register set is the one current at that
     * moment, not at construction.
     */
    private final Supplier<Set<Byte>> registersSupplier;
    private final ESLView view;
    private final int page;
    private final int keyCode;
    private final boolean enableLed;
    private final ImageTransmissionInfo imageTransmissionInfo;
    private final PricerLabel label;
    private final boolean flashLed;
    private final boolean forceLedOff;
    private final boolean registerUpdate;
    private final boolean strongLed;
    /**
     * Set by the first generate that has image data and never reset, so later calls on this
     * instance add no second DataTransferTrackerJob.
     */
    private boolean transferTracked;

    public PLFTDataGeneratorDMImage(Supplier<Set<Byte>> registersSupplier, ESLView view, int page, int keyCode, boolean enableLed,
                                    ImageTransmissionInfo imageTransmissionInfo, PLFTRequest plftRequest, PricerLabel label,
                                    boolean flashLed, boolean forceLedOff, boolean registerUpdate, boolean strongLed) {
        // The base class holds plftRequest, which every build method and the tracker job use.
        super(plftRequest);
        this.registersSupplier = registersSupplier;
        this.view = view;
        this.page = page;
        this.keyCode = keyCode;
        this.enableLed = enableLed;
        this.imageTransmissionInfo = imageTransmissionInfo;
        this.label = label;
        this.flashLed = flashLed;
        this.forceLedOff = forceLedOff;
        this.registerUpdate = registerUpdate;
        this.strongLed = strongLed;
    }

    /**
     * @return true when the transmission carries no image, only the LED frames
     */
    public boolean isLedOnly() {
        // Example: an image of length 0 gives true even when the LED is disabled. In that case
        // generate sends no frames at all.
        return !hasImage();
    }

    private boolean hasImage() {
        // The length counts bits, so any positive count means there is image data to send.
        return imageTransmissionInfo.getImage().getLength() > 0;
    }

    private boolean hasLed() {
        // Example: enableLed true, flashLed false and forceLedOff true still give an LED chain,
        // which turns the LED off. enableLed false suppresses both cases.
        return enableLed && (flashLed || forceLedOff);
    }

    @Override
    public void generate() {
        // The image chain is added before the LED chain, so the LED frames follow the image in the
        // request.
        List<List<Frame>> chains = new ArrayList<>();
        if (hasImage()) {
            chains.add(buildImageFrames());
            // Frames are generated again when the request is armed again; the image is counted once.
            if (!transferTracked) {
                // Queued to run after the transmission, with the label barcode and the image info.
                plftRequest.getRequest().addPostTransmissionJob(new DataTransferTrackerJob(plftRequest.getBarcode(), imageTransmissionInfo));
                transferTracked = true;
            }
        }
        if (hasLed()) {
            chains.add(buildLedFrames());
        }
        // keyCode is logged both in decimal and in hex. Example: 26 appears as 26/0x1a.
        logger.debug("L44714 : {} Generated DM image transmission for page {} with keycode {}/0x{}, image: {} led: {}",
                plftRequest.getBarcode(), page, keyCode, Integer.toHexString(keyCode), hasImage(), hasLed());

        // An empty chain list leaves the request without frames, so nothing is sent.
        PLFTRequestData.addFrameChains((PLFTRequestData) PLFTRequestDataFactory.getData(plftRequest), new FrameChainList(), chains,
                plftRequest.getProtocol().getProtocolMask());
    }

    private List<Frame> buildImageFrames() {
        // A new sequence is drawn on every build, so a regenerated chain does not reuse the pipe
        // of the previous one.
        byte pipe = DMPLFrameSpecification.getInstance().nextSequence();
        ImageInformation info = imageTransmissionInfo.getInformation();
        // The packet info gives the data size in bytes; the image length is in bits.
        int dataSize = imageTransmissionInfo.getImage().getBlockCount();
        // The packet info receives minimalImage negated.
        boolean minimalImage = imageTransmissionInfo.isMinimalImage();
        // page is narrowed to byte and keyCode to short, so larger values wrap. Example: page 300
        // becomes 44. The flag given dataSize > 0xFFFF is true from 65536 bytes up.
        PIDataImage packetInfo = new PIDataImage(dataSize, imageTransmissionInfo.getCompressionType(), (byte) page,
                info.getWidth(), info.getHeight(), info.getXPos(), info.getYPos(), (short) keyCode,
                !minimalImage, registerUpdate, registersSupplier.get(), true, view.hasScroll(), false, view.hasFlash(),
                null, true, false, dataSize > 0xFFFF, view.isInfoView());

        // The order is fixed: the addressing frame, packet info, data frames, then the verify
        // frame. All but the first share the pipe.
        List<Frame> frames = new ArrayList<>();
        frames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        frames.add(Utils.buildProviderFrame(plftRequest, 0, pipe, new DMIRSourceLDDataPI(packetInfo)));
        // splitImageIntoFrames decides how many data frames there are. Each byte array it returns
        // becomes one request frame.
        for (byte[] data : PLFTDataGeneratorDMUtil.splitImageIntoFrames(plftRequest, imageTransmissionInfo.getImage(), false)) {
            frames.add(Utils.buildRequestFrame(plftRequest, 0, pipe, data));
        }
        // The verify frame closes the chain on the same pipe as the packet info.
        frames.add(Utils.buildRequestFrame(plftRequest, 0, pipe, new DMIRSourceVerifyDM().encode()));
        // Every frame, including the addressing frame, is tied back to this request.
        frames.forEach(frame -> frame.setRequest(plftRequest));
        return frames;
    }

    /**
     * A flashing view lights the LED, otherwise it is turned off. The LED data is also added to the
     * request, unless it already holds LED data of that type, so its statistics job runs after the
     * transmission.
     */
    private List<Frame> buildLedFrames() {
        PLRequestTypeDataLED ledData;
        // The stats job gets the on time in milliseconds: 1800 * 1000L = 1,800,000. strongLed sets
        // both the LED data and the job's LedMode.
        if (flashLed) {
            ledData = new PLRequestTypeDataLED(LED_TIME, strongLed,
                    FlashLedStatsJob.create(plftRequest.getBarcode(), FlashLedStatsJob.LedMode.forFlag(strongLed), LED_TIME * 1000L));
        } else {
            // buildLedFrames runs only when hasLed holds, so without flash, forceLedOff is true
            // and this sends an LED-off command.
            ledData = new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(plftRequest.getBarcode()));
        }
        // Data is generated again when the request is armed again, and a request keeps one entry per
        // type.
        if (!plftRequest.getRequest().hasCommandData(ledData.getClass())) {
            plftRequest.getRequest().addCommandData(ledData);
        }
        // The LED frames are addressed with the label's short access code and the protocol code.
        // They are built from ledData whether or not it was added above.
        return PLFTDataGeneratorDMLed.buildLedFrames(plftRequest, label.getAccessCodeShort(), ledData,
                plftRequest.getProtocol().getProtocolCode());
    }

    @Override
    public boolean isChained() {
        // Returns true for every instance, whatever the image or LED settings.
        return true;
    }
}
