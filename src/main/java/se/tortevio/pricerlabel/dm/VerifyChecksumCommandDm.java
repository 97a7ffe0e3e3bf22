/*
 * Verifies the image on a DM label by computing a CRC-16 of the image locally and sending it to
 * the label in a checksum frame. execute resolves the register and takes the image from the
 * request, or else from the image service's cache. It packs the image into padded bit planes,
 * hashes them and sends the result. handleResponse turns the label's page-CRC answer into a
 * ChecksumState. Every outcome is reported to the checksum service under the id held in the
 * request's checksum data.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.d1dm.VerifyChecksumCommand;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class VerifyChecksumCommandDm extends VerifyChecksumCommand implements NeedsModelInfo {

    private static final Logger log = LogManager.getLogger(VerifyChecksumCommandDm.class);
    /**
     * Set through setModel and read only when the checksum page is -2.
     */
    private ESLModel model;

    public VerifyChecksumCommandDm(PricerLabel pl, CommonServices services) {
        super(pl, services);
    }

    private byte getRegister(PLRequest request) {
        byte register = request.getCommandData(PLRequestTypeDataChecksum.class).getPage();
        // -2 selects the current price register of the first price view
        if (register == -2) {
            // Pages other than -2 are used as given. A page of -2 needs the model to be set and to
            // have at least one price view, or this lookup fails.
            ESLView eslViewPriceDefault = model.getPriceViews().get(0);
            register = new DMRegistrySource(DMRegistrySource.PriceRegister.USE_CURRENT_PRICE, label, services.getConfigService()).getESLRegister(eslViewPriceDefault);
        }
        return register;
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
        byte register = getRegister(request);
        BufferedImage image = request.getCommandData(PLRequestTypeDataChecksum.class).getImage();

        // The request's own image wins; the cached image for this barcode and register is fetched
        // only when the request has none.
        if (image == null) {
            image = services.getImageService().getImage(getBarcode(), register);
        }

        // With neither image there is nothing to hash, so the state is reported at once and no
        // frame is sent.
        if (image == null) {
            reportChecksumState(request, ChecksumState.NO_IMAGE_PROVIDED_AND_NO_IMAGE_IN_CACHE);
            return CommandState.DONE_PROCESS_NEXT;
        }


        // Three-colour labels hash both planes, while other labels hash only the first.
        byte[] rawImageBits = imageToBits(image, label.hasFeature3(EslFeature.THREE_COLOR));

        int checksum = CRCCalculator.computeCrc16(rawImageBits, rawImageBits.length);

        log.debug("L44598 : {} Checksum : {}", getBarcode(), checksum);

        sendChecksumRequest(request, checksum, register);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
        PLFTRequest request = response.getPlftRequest();
        // Drivers whose screen size is not checksum-testable get UNKNOWN without their answer
        // being examined.
        if (request.getRequest().getEslDriverType().isScreenSizeChecksumTestable()) {
            // Both page-CRC flags are passed on, so the inherited determineChecksumState decides
            // what a missing or conflicting answer means.
            boolean isSuccess = hasDmResponse(request, DMIRCommand.PAGE_CRC_OK);
            boolean isFailure = hasDmResponse(request, DMIRCommand.PAGE_CRC_NOK);
            ChecksumState checksumState = determineChecksumState(response, isSuccess, isFailure, getBarcode());
            reportChecksumState(response.getRequest(), checksumState);
        } else {
            reportChecksumState(response.getRequest(), ChecksumState.UNKNOWN);
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    private void sendChecksumRequest(PLRequest request, int checksum, byte register) throws TransmissionRequestAddException {
        PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
        PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.createCheckSumGenerator(plftRequest, checksum, (short) register);
        plftRequest.getData().setDataGenerator(dataGenerator);
        sendRequest(plftRequest);
    }

    private void reportChecksumState(PLRequest request, ChecksumState checksumState) {
        PLRequestTypeDataChecksum requestData = request.getCommandData(PLRequestTypeDataChecksum.class);
        services.getChecksumService().setState(requestData.getId(), checksumState);
    }

    private byte[] imageToBits(BufferedImage image, boolean isTriColor) {

        // Each row is padded up to a multiple of 8 bits. For example, width 13 gives 13 % 8 = 5
        // and padding 3, so a padded width of 16; height 2 then gives 32 bits per plane.
        int padding = computePadding(image.getWidth());
        int widthIncludingPadding = image.getWidth() + padding;
        int sizePerColors = widthIncludingPadding * image.getHeight();

        // The two equally sized planes sit back to back, the first starting at bit 0 and the
        // second at bit sizePerColors.
        BitArrayImage bai = new BitArrayImage(sizePerColors * 2);

        int offsetFirst = 0;
        int offsetSecond = sizePerColors;

        int[] row = new int[image.getWidth()];

        for (int yDim = 0; yDim < image.getHeight(); yDim++) {
            // Extract a row in one call
            image.getRGB(0, yDim, image.getWidth(), 1, row, 0, image.getWidth());

            for (int xDim = 0; xDim < image.getWidth(); xDim++) {

                Color color = new Color(row[xDim]);
                int whiteness = color.getGreen() + color.getRed() + color.getBlue();

                // The summed channels range from 0 to 765. A sum of 755 or more sets both planes,
                // 10 or less sets the second plane only, and anything in between sets the first
                // only. For example, grey 128,128,128 sums to 384 and lands in the first plane.
                if (whiteness >= 0xfb * 3 + 2) {
                    bai.setBit(offsetFirst);
                    bai.setBit(offsetSecond);
                } else if (whiteness <= 10) {
                    bai.setBit(offsetSecond);
                } else /* any other shade is stored in the first page only */ {
                    bai.setBit(offsetFirst);
                }
                offsetFirst++;
                offsetSecond++;
            }
            // Skipping the padding leaves those bits unset and keeps each row starting on a
            // multiple of 8.
            offsetFirst += padding;
            offsetSecond += padding;
        }
        if (isTriColor) {
            return bai.getData();
        }
        byte[] data = bai.getData();
        // Only the first plane is kept, where white and mid shades are set and near-black is
        // clear. Halving works because both planes are the same length.
        return Arrays.copyOf(data, data.length / 2);
    }

    private int computePadding(int imageWidth) {
        // A width already divisible by 8 yields 8 here, which maps to zero padding.
        int temp = 8 - (imageWidth % 8);
        return temp == 8 ? 0 : temp;
    }

    @Override
    public void setModel(ESLModel model) {
        this.model = model;
    }
}
