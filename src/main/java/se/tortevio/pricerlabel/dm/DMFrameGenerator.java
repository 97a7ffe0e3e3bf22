/*
 * Builds the transmission request that carries one view of a label to the transmitter.
 * generateRequest picks a key code, decides whether the LED and register update apply, and turns
 * the rendered frame into transmittable image data. It then creates a PLFTRequest whose delay
 * depends on the LED decision and attaches a PLFTDataGeneratorDMImage holding all of these values.
 * The label and capability reader come from the superclass, and the configuration service and
 * system parameters are read on every call, so one instance serves one label.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMImage;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.dm.image.ImageTransformerFactory;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.posttransmission.DisplayUpdateTrackerJob;
import se.tortevio.serverapi.errors.EslTypeDoesNotExistException;

/**
 * Generates transmission request, begins with a view to be transmitted and end up with an PLFTRequest ready to transmit Helps in constructing needed
 * data transmission request from RequestType to be transmitted to transmitter packet construction.
 */
public class DMFrameGenerator extends AbstractFrameGenerator implements FrameGenerator {

	private static final Logger LOGGER = LogManager.getLogger(DMFrameGenerator.class);

	/**
	 * Resolves ESL types both for the preload check and for the image transformer.
	 */
	private final ESLConfigurationServiceInternal eslConfigurationService;
	private final SystemParameterInternal systemParameters;

	public DMFrameGenerator(PricerLabel pricerLabel,
			DeviceCapabilityReaderInternal deviceCapabilityReader,
			ESLConfigurationServiceInternal eslConfigurationService,
			SystemParameterInternal systemParameters) {
		super(deviceCapabilityReader, pricerLabel);

		this.eslConfigurationService = eslConfigurationService;
		this.systemParameters = systemParameters;
	}

	/**
	 * Returns null when pricepage is -1; otherwise returns a request whose data is produced later
	 * by the attached data generator, not here.
	 */
	@Override
	public PLFTRequest generateRequest(PLRequest pushRequest, ESLView view,
			ESLFieldData dataFields, int pricepage,
			TransmissionParameters transmissionParameters, ESLModel model) {

	    LOGGER.trace("L43520 : {} View Data Content is generated for view {}", pricerLabel.getBarcode(),view.getName());

		// The key code may be replaced twice below: first by a preload key code, then by 0 for a
		// final update, so the last matching rule wins.
		int code = 0;
		if (!pricerLabel.hasFeature3(EslFeature.DMPL)) {
			code = getShowViewCode(view);
		}

		final EslDriverType defaultDriver = deviceCapabilityReader
				.getDeviceCapabilities(pushRequest.getBarcode())
				.getDefaultDriver();

		// A missing type leaves eslType null, which only disables the preload branch; the request
		// is still built.
		ESLType eslType = null;
		try {
			eslType = eslConfigurationService.getType(defaultDriver.getType());
		} catch (EslTypeDoesNotExistException e) {
			LOGGER.debug("L52169 : Type: {} does not exist. If appears during arbitrary unlink of unconfigured type this is not a problem.",defaultDriver.getType());
		}

		// The type lookup above has already run, so its debug log can appear even for a request
		// that ends here.
		if (pricepage == -1) {
			return null;
		}

		// If multiple register, ask for keycode for update
		if (pricerLabel.supportsPageSwitching() && eslType != null && eslType.supportsPreloading(pushRequest.getBarcode()) && pushRequest.getRequestType().isPreload()) {
			// All four conditions must hold before a preload key code is fetched; if none is
			// available, code keeps its earlier value, either the show-view code or 0.
			try {
				code = PricerApplicationContextHolder.getBean(PreloadKeyCodes.class)
						.getKeyCode(pushRequest.getName(), defaultDriver.getSecondaryPricePage());
			} catch (PreloadKeyCodeNotAvailableException e) {
				LOGGER.warn("L43681 : Key code not available: " + e.getMessage(), e);
			}
		}
		LOGGER.debug("A44680 : {} Generating transmission request for {} for page {} with keycode {}/0x{}",
	            pushRequest.getBarcode(), pushRequest, pricepage, code, Integer.toHexString(code));

		// a final update is sent with keycode 0
		if (transmissionParameters.isFinalUpdate()) {
			// This runs after the preload lookup on purpose, so a final update always goes out
			// with key code 0.
			code = 0;
		}

		// Starts true for any non-info view outside preload; info views can still gain the LED
		// below.
		boolean ledFeature = !view.isInfoView() && !pushRequest.isPreload();

		// register update is only shown for price and off views
		boolean registerUpdate = false;
		// For example, a price view with an update-or-link request gets true, while an info view
		// never does, whatever the request type.
		if ((view.isPriceView() || view.isOffView())
				&& (pushRequest.getRequestType().isUpdateOrLink() || pushRequest.getRequestType().isLinkOrForcedUpdate())) {
			registerUpdate = true;
		}

		// info views use the LED while a smart tag show-view job is running
		if (view.isInfoView() &&
				JobSchedulerImpl.getSingleton().isJobTypeRunning(SchedulableJobType.ShowViewSmartTag)) {
			ledFeature = true;
		}

		// An empty transform result becomes a zero-sized placeholder, so the code below needs no
		// empty checks.
		final ImageTransmissionInfo imageTransmissionInfo = getTransformedImage(pricepage, dataFields, transmissionParameters)
				.orElse(new ImageTransmissionInfo(new ImageInformation((short)0, (short)0, (short)0, (short)0),
						new BitArrayImage(0),
						false,
						false,
						0));

		boolean strongLed = systemParameters.getBoolean(SystemParameters.STRONG_LED);

		// The LED also needs image data that is not minimal; this flag drives the delay, the
		// tracker job and the data generator.
		final boolean enableLed = ledFeature && !imageTransmissionInfo.isMinimalImage();

		// The delay uses enableLed, so LED-enabled requests also wait for the screen refresh time.
		final PLFTRequest transmissionRequest = PLFTRequestFactory.createRequestWithView(pushRequest,
				new ViewInfo(view.getId(), pricepage, view.getType()),
				getProcessingDelay(enableLed));

		// Track the display update when the LED is enabled
		if (enableLed) {
			pushRequest.addPostTransmissionJob(new DisplayUpdateTrackerJob(pricerLabel.getBarcode()));
		}

		// The supplier defers the register lookup until the data generator asks for it; requests
		// without a register update get the empty register set.
		final Supplier registersSupplier = registerUpdate ? () -> model.getUsedRegistersNoLed(pricerLabel.getBarcode(), pushRequest.getEslDriverType()) :
				ESLModel::getEmptyUsedRegisters;
		PLFTDataGeneratorDMImage dataGeneratorImage = new PLFTDataGeneratorDMImage(registersSupplier,
				view, pricepage, code,
				enableLed,
				imageTransmissionInfo,
				transmissionRequest,
				pricerLabel,
				dataFields.isFlashLed(),
				dataFields.isForceLedOffTransmission(),
				registerUpdate,
				strongLed);
		// The generator is only attached, not run; the caller transmits the returned request.
		transmissionRequest.getData().setDataGenerator(dataGeneratorImage);
		return transmissionRequest;
	}

	/**
	 * With a processing time of 100 and a screen refresh time of 300, this returns 400 when
	 * hasViewData is true and 100 otherwise; it reads the extended driver, not the default driver.
	 */
	private int getProcessingDelay(boolean hasViewData) {
		final EslDriverType eslDriverType = deviceCapabilityReader.getExtendedDriver(pricerLabel.getBarcode());
		if (hasViewData) {
			return eslDriverType.getProcessingTime() + eslDriverType.getScreenRefreshTime();
		} else {
			return eslDriverType.getProcessingTime();
		}
	}

	/**
	 * With smart-tag show-view enabled, it packs a register: 0 for main views, or the view's
	 * config register for info views on labels with LONG_BROADCAST_TEMPPAGE. Otherwise it uses the
	 * store key code cast to short.
	 */
	private short getShowViewCode(ESLView view) {
		short showViewCode;
		byte register = 0;
		if (systemParameters.getBoolean(SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE)) {
			// Set 0 for main view
			if (view.isInfoView() && pricerLabel.hasFeature3(EslFeature.LONG_BROADCAST_TEMPPAGE)) {
				register = view.getConfigRegister().byteValue();
			}

			showViewCode = ShowViewD2DMCommand.packRegister(register);
		} else {
			showViewCode = (short) PLDBManager.getInstance().getStoreKeyCode();
		}

		return showViewCode;
	}

	/**
	 * Renders the frame, then transforms it for the label's type; if the type is not configured,
	 * it builds one from the type id and the extended driver so the transform can still run.
	 */
	private Optional<ImageTransmissionInfo> getTransformedImage(int pricepage, ESLFieldData data, TransmissionParameters transmissionParameters) {
		BufferedImage frameImage = createFrameImage(data);
		ESLType type;
		try {
			type = eslConfigurationService.getType(pricerLabel.getBarcode().getPLTypeId());
		} catch (EslTypeDoesNotExistException e) {
			type = new ESLType(pricerLabel.getBarcode().getPLTypeId(),
					null,
					deviceCapabilityReader.getExtendedDriver(pricerLabel.getBarcode()));
		}
		Optional<ImageTransmissionInfo> imageInfo = ImageTransformerFactory.create(
				pricerLabel,
				deviceCapabilityReader,
				type).transform(frameImage, pricepage, transmissionParameters);
		return imageInfo;
	}
}
