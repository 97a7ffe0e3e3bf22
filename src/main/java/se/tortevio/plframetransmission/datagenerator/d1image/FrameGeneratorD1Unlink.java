/*
 * Builds the frame chain that unlinks a D1 label, using the request, view and field data stored at
 * construction. buildFrameChain adds chains in a fixed order. First comes a mode frame aimed at
 * the view's config register, then a leading two-byte frame, then a page frame with the config
 * register's bitmap. An LED-off frame follows only for labels that pass the flashing-LED feature
 * check. Building the page frame also records its checksum in the request. generate returns an
 * empty collection, so these frames come only from buildFrameChain.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1Led;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceImpl;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceInternal;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;

/**
 * Frame generator that builds the frame chain sent when unlinking a D1 label.
 */
public class FrameGeneratorD1Unlink extends FrameGenerator {

	private static final Logger logger2 = LogManager.getLogger(FrameGeneratorD1Unlink.class);

	/**
	 * buildFrameChain uses these stored values, not the parameters passed to generate.
	 */
	private final PLFTRequest request;
	private final ESLView view;
	private final ESLFieldData data;

	public FrameGeneratorD1Unlink(PricerLabel label, ESLConfigurationServiceInternal configService,
	  PLFTRequest request, ESLView newView, ESLFieldData data) {
		super(label, configService);
		this.request = request;
		this.view = newView;
		this.data = data;

	}

	/**
	 * Returns a single-frame list; the request is attached so the frame is sent as part of it.
	 */
	private ArrayList<Frame> createFrameList() {
		ArrayList<Frame> f2frames = new ArrayList<>();

		Frame frame = createConfigFrame();
		f2frames.add(frame);

		frame.setRequest(request);
		return f2frames;
	}

	private Frame createConfigFrame() {

		DeviceFileInfo deviceFileInfo =  internal.getDeviceFileInfo(label.getBarcode().getPLTypeId());

		// The config register found through the view's config registry source sets both the
		// bitmap's register and the frame's page.
		byte[] frameData = generateFrameData(data, deviceFileInfo.getDeviceInstance(), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), label.getBarcode());
		String frameString = encodeBase64(frameData);

		Frame f0Frame = new Frame(PLFrameSpecification.buildLdPageNFrame(label.getBarcode().getPLId(), request.getProtocol().getProtocolCode(), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
		  label.getAccessCodeShort(), frameData, view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
		  (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 49, 0, (byte) 0));


		// The frame's slot is the config register. The bitmap's Base64 text and CRC are recorded
		// in the request's checksum map.
		byte slot = view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE);
		f0Frame.setSlot(slot);
		request.getExtension(PLRequestTypeDataD1ChecksumMap.class).updateChecksum(slot -1, frameString, CRCCalculator.computeCrc(frameData));
		return f0Frame;
	}

	FrameChainList buildFrameChain() {
		FrameChainList frames = new FrameChainList();
		// The protocol mask is the type for the first three chains; the LED chain is added without
		// a type.
		byte pid = request.getProtocol().getProtocolMask();

		// Passes a zero bitmask and mode 0 with the config register as slot, so the packed control
		// byte is the register shifted left by 3; register 2 gives 16.
		Frame modeFrame =  createLdbModeFrame((byte) 0,view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),(byte) 0);

		modeFrame.setRequest(request);

		List<Frame> f8_1Frames = new ArrayList<Frame>();
		f8_1Frames.add(modeFrame);

		Frame leading2ByteFrame = createLeading2ByteFrame();
		List<Frame> f8_2Frames = new ArrayList<Frame>();
		leading2ByteFrame.setRequest(request);
		f8_2Frames.add(leading2ByteFrame);

		// Only the FLASHING_LED feature is validated for this barcode.
		ValidationData valData = new ValidationData(label.getBarcode(), EnumSet.of(ValidationOperations.FEATURES),
				EnumSet.of(EslFeature.FLASHING_LED));

		PricerLabelValidationServiceInternal pricerLabelValidationService = PricerLabelValidationServiceImpl.getInstance();

		List<Frame> f2LEDFrames = null;

		// Only labels with that feature get the LED-off frame. The same DTO is added to the
		// request's command data, so the off command is carried with the request.
		if (pricerLabelValidationService.runValidations(valData).isValid()) {
			f2LEDFrames = new ArrayList<>();
			PLRequestTypeDataLEDOff requestDTO = new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(label.getBarcode()));
			f2LEDFrames.add(PLFTDataGeneratorD1Led.createLedFrame(request, 0, requestDTO));
			request.getRequest().addCommandData(requestDTO);
		}

		// Building this list also updates the request's checksum map.
		ArrayList<Frame> f2frames = createFrameList();

		// Chain order is mode frame, two-byte frame, config page frame, then the LED chain if
		// present.
		frames.addChainWithType(f8_1Frames, pid);
		frames.addChainWithType(f8_2Frames, pid);
		frames.addChainWithType(f2frames, pid);
		if (f2LEDFrames != null) {
			frames.addChain(f2LEDFrames);
		}

		return frames;
	}

	private Frame createLeading2ByteFrame(){
		return new Frame(PLFrameSpecification.buildLd2ByteFrame(
			  label.getBarcode().getPLId(),
		  request.getProtocol().getProtocolCode(),
		  label.getAccessCodeShort(),
		  (short) 96)
		,FrameType.LD2BYTE_FRAME);
	}

	/**
	 * The bitmask becomes two bytes through toTwoBytes; slot and mode are packed into the third
	 * display-control byte.
	 */
	private Frame createLdbModeFrame(byte bitmask, byte slot, byte ldw2mode) {
		byte[] bitmaskArray = toTwoBytes(bitmask);
		byte dispCtrlB3 = (byte) packRegisterBits(slot, ldw2mode);
		Frame f8frame1 = new Frame(PLFrameSpecification.buildLdbModeFrame(
			  request.getProtocol().getProtocolCode(),
			  label.getAccessCodeShort(),
			  label.getBarcode().getPLId(),
			  bitmaskArray,
			  dispCtrlB3), FrameType.LDBMODE_FRAME);
		return f8frame1;
	}

	/**
	 * Puts the register from bit 3 upward and the mode from bit 1 upward, with bit 0 left clear;
	 * register 2 and mode 1 give 16 | 2 = 18.
	 */
	private int packRegisterBits(byte register, byte mode) {
		int b = 0;
		b = register << 3;
		b |= mode << 1;
		return b;
	}

	/**
	 * Unlink frames are built by {@link #buildFrameChain()}, so this returns an empty frame collection.
	 *
	 * @param newView The view to generate.
	 * @param request The current request.
	 * @param data The data.
	 * @return An empty frame collection.
	 */
	@Override
	public FrameGenerator.FrameCollectionInfo generate(ESLView newView, PLFTRequest request, ESLFieldData data,
	  FrameGeneratorInfo fgi) {
		// All flags of the returned collection keep their defaults and its frame list stays empty.
		FrameGenerator.FrameCollectionInfo result = new FrameGenerator.FrameCollectionInfo();


		return result;
	}
}
