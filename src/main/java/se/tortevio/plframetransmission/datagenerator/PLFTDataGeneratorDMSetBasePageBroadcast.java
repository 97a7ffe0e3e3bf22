/*
 * Builds one broadcast frame chain that resets preload labels to a base page, for each distinct
 * secondary price page used by a configured ESL type. Type ids come from the configuration
 * service, and each type's default driver is asked whether it has PRELOAD. The key code comes
 * either from PreloadKeyCodes, per request name and page, or from the store key code in
 * PLDBManager. Non-legacy mode sends button frames for the price page and then page 0. Legacy mode
 * sends status data frames through PLFTDataGeneratorDMUtil.createFrame. Every command is preceded
 * by its own prime frame built from the request, and all frames end up in a single chain stored on
 * the request data.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.dm.PreloadKeyCodeNotAvailableException;
import se.tortevio.pricerlabel.dm.PreloadKeyCodes;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * Responsible for setting up base page according to information in the
 * {@link ESLType}. For each secondary price page of the configured ESL types,
 * broadcast commands are generated for that page and for page 0.
 */
public class PLFTDataGeneratorDMSetBasePageBroadcast extends PLFTDataGeneratorBase {

	private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMSetBasePageBroadcast.class);

	/**
	 * Only the legacy path reads this; it is passed as the data type argument of
	 * PLFTDataGeneratorDMUtil.createFrame.
	 */
	private final short basePage;
	/**
	 * When true, status data frames are built instead of broadcast button frames.
	 */
	private final boolean legacyBroadcast;
	private final DeviceCapabilityReaderInternal deviceCapabilityReader;
	private final ESLConfigurationServiceInternal eslConfigurationService;
	/**
	 * When true, the single store key code is used, and the legacy path stops after its first
	 * iteration.
	 */
	private final boolean useDbKeyCode;

	public PLFTDataGeneratorDMSetBasePageBroadcast(PLFTRequest plftRequest, boolean legacyBroadcast, short basePage,
			DeviceCapabilityReaderInternal deviceCapabilityReader, ESLConfigurationServiceInternal eslConfigurationService,
			boolean useDbKeyCode) {
		super(plftRequest);
		this.basePage = basePage;
		this.legacyBroadcast = legacyBroadcast;
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.eslConfigurationService = eslConfigurationService;
		this.useDbKeyCode = useDbKeyCode;
	}

	@Override
	public void generate() {
		Map<List<Frame>, Integer> frameMap = new HashMap<>();
		List<Frame> frames = new ArrayList<>();

		// A set, so types sharing a secondary page produce frames once: two types both on page 3
		// give one page-3 command. Iteration order is not defined.
		Collection<Integer> pricePageIds = new HashSet<>();
		Collection<Integer> eslTypeIds = collectEslTypeIds();
		for (Integer eslTypeId : eslTypeIds) {
			EslDriverType driver = deviceCapabilityReader.getDeviceCapabilities(eslTypeId).getDefaultDriver();
			// Only drivers with the PRELOAD feature contribute a page; if none has it, an empty
			// chain is still set on the request.
			if (driver.hasFeature(EslFeature.PRELOAD, null)) {
				Integer secondaryPricePage = driver.getSecondaryPricePage();
				pricePageIds.add(secondaryPricePage);
			}
		}

		// The request name serves as the timestamp key for the per-page key code lookup.
		String timestamp = plftRequest.getRequest().getName();

		for (Integer pricePageId : pricePageIds) {
			// Stays 0 if the PreloadKeyCodes lookup throws, and frames are then sent with key code
			// 0.
			int keyCode = 0;
			if (!useDbKeyCode) {
				try {
					keyCode = PricerApplicationContextHolder.getBean(PreloadKeyCodes.class).getKeyCode(timestamp, pricePageId);
				} catch (PreloadKeyCodeNotAvailableException e) {
					logger.warn("L43659 : Key code not available for set base page - transmitting with key code 0", e);
				}

			} else {
				keyCode = PLDBManager.getInstance().getStoreKeyCode();
			}

			Frame primeFrame = FrameCodecStaticFrameGen.fromRequest(plftRequest);

			if (!legacyBroadcast) {
				DMPLFrameSpecification bes = DMPLFrameSpecification.getInstance();
				long barcodeId = ValidESLBarcode.getBroadcastBarcode().getPLId();
				byte dest = plftRequest.getProtocol().getProtocolCode();
				// Addressed to the broadcast barcode with 0xFFFF as the second short, switching
				// labels to the price page.
				byte[] data = bes.buildButtonFrame(barcodeId, dest, (short) keyCode, (short) 0xFFFF, pricePageId.byteValue(),
						false, false);
				frames.add(primeFrame);
				frames.add(new Frame(data, plftRequest));

				// Then send back to page 0, so single label still gets correct page
				Frame primeFrame0 = FrameCodecStaticFrameGen.fromRequest(plftRequest);
				byte[] data0 = bes.buildButtonFrame(barcodeId, dest, (short) keyCode, (short) 0xFFFF, (byte) 0, false, false);
				frames.add(primeFrame0);
				frames.add(new Frame(data0, plftRequest));
				logger.debug("A44682 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}",
						plftRequest.getBarcode(), keyCode, Integer.toHexString(keyCode), 0, timestamp);
			} else {
				frames.add(primeFrame);
				// Provider event ids 0 through 7, boxed into a set for createFrame.
				byte[] providerData = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 };
				Set<Byte> providerIds = new HashSet<>();
				Collections.addAll(providerIds, ArrayUtils.toObject(providerData));
				// The first legacy command targets page 0. keyPage follows useDbKeyCode, so the
				// store key code is flagged as the page's key.
				Frame data = PLFTDataGeneratorDMUtil.createFrame(basePage, 0, keyCode, useDbKeyCode, providerIds,
						plftRequest);
				frames.add(data);

				logger.debug("A44681 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}",
						plftRequest.getBarcode(), keyCode, Integer.toHexString(keyCode), 0, timestamp);

				if (useDbKeyCode) {
					// Exits the whole page loop, so with the DB key code only one page-0 command
					// is produced and no price-page command.
					break;
				}

				primeFrame = FrameCodecStaticFrameGen.fromRequest(plftRequest);

				// Second legacy command targets the price page itself, with keyPage false because
				// the key code is per timestamp.
				data = PLFTDataGeneratorDMUtil.createFrame(basePage, pricePageId, keyCode, false, providerIds,
						plftRequest);
				frames.add(primeFrame);

				frames.add(data);
				logger.debug("A44679 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}",
						plftRequest.getBarcode(), keyCode, Integer.toHexString(keyCode), pricePageId, timestamp);
			}
		}

		frameMap.put(frames, 0);

		// Add the frames to transmission
		FrameChainList frameChainList = new FrameChainList();
		PLFTRequestData data = PLFTRequestDataFactory.getData(plftRequest);

		// The whole list, covering all pages, is added at once using the request protocol's mask.
		PLFTRequestData.addFrames(data, frameChainList, frames, plftRequest.getProtocol().getProtocolMask());
		plftRequest.getData().setFrameChains(frameChainList);
		logger.debug("L43676 : {} Set Base Page Transmission Request Generated", plftRequest.getBarcode());
	}

	/**
	 * Duplicate type ids collapse in the set, so each driver is queried once.
	 */
	private Collection<Integer> collectEslTypeIds() {
		Collection<Integer> eslTypeIds = new HashSet<>();
		for (ESLType type : eslConfigurationService.getAllTypes()) {
			eslTypeIds.add(type.getEslTypeId());
		}
		return eslTypeIds;
	}

	@Override
	public boolean isChained() {
		return true;
	}

}
