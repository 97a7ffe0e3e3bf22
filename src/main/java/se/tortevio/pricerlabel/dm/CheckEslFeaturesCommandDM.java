/*
 * Probes which queryable features a label supports, one feature at a time, sending each probe
 * twice. execute skips probing when the hardware state is OK, the firmware is too old, a driver
 * exists for the stored hardware revision, or every queryable feature is already checked.
 * Otherwise it attaches the unchecked features to the request as command data. handleResponse
 * records both replies in that shared data, stores the result, and probes the next feature until
 * none are left.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckEslFeatures;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class CheckEslFeaturesCommandDM extends AbstractCommand {
	private static final Logger L = LogManager.getLogger(CheckEslFeaturesCommandDM.class);

	private final PricerLabelPersistentPropertiesService persistentPropertiesService;

	private final DeviceCapabilityReaderInternal deviceCapabilityReader;

	public CheckEslFeaturesCommandDM(PricerLabel barcode, CommonServices plService) {
		super(barcode, plService);
		this.persistentPropertiesService = plService.getPricerLabelPersistentPropertiesService();
		this.deviceCapabilityReader = plService.getDevCap();
	}

	@Override
	public CommandState execute(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		if (persistentPropertiesService.getHardwareState(getBarcode()) == HardwareState.OK) {
			L.debug("L46250 : {} Hardware revision already known, not necessary to check ESL features", getBarcode());
			return CommandState.DONE_PROCESS_NEXT;
		}
		if (!FirmwareFeature.isFirmwareAtLeast(FirmwareFeature.FIRMWARE_4912, getBarcode())) {
			L.debug("L46248 : {} Firmware does not support checking ESL features.", getBarcode());
			return CommandState.DONE_PROCESS_NEXT;
		}
		DeviceCapabilities deviceCapabilities = deviceCapabilityReader.getDeviceCapabilities(getBarcode());
		final byte hardwareRevision = persistentPropertiesService.getHardwareRevision(getBarcode());
		if (deviceCapabilities.getExtendedDrivers().containsKey(hardwareRevision)) {
			L.debug("L46285 : {} Driver for hardware revision {} exists, not necessary to check ESL features", getBarcode(), hardwareRevision);
			return CommandState.DONE_PROCESS_NEXT;
		}
		Set<EslFeature> eslFeatures = EslFeature.getQueryableFeatures();
		Integer checkedFeatures     = persistentPropertiesService.getCheckedEslFeatures(getBarcode());
		// Checked features are kept as a bit field. When it equals the bit field of all queryable
		// features, nothing is left to probe.
		if (checkedFeatures == EslFeature.getFeatureBitField(eslFeatures)) {
			L.debug("L46249 : {} ESL Features already known", getBarcode());
			return CommandState.DONE_PROCESS_NEXT;
		}
		Set<EslFeature> uncheckedFeatures = getUncheckedFeatures(eslFeatures, checkedFeatures);
		// Add the features, count and responses to the request data
		plRequest.addCommandData(new PLRequestTypeDataCheckEslFeatures(uncheckedFeatures));
		// Build and send the request
		sendRequest(buildRequest(plRequest));
		return CommandState.WAITING_FOR_RESPONSE;
	}

	/**
	 * Keeps the features whose bit is not set in checkedFeatures. For example, with checked 5
	 * (binary 101), feature 4 is dropped since 4 & 5 = 4, while feature 2 stays since 2 & 5 = 0.
	 */
	protected Set<EslFeature> getUncheckedFeatures(Set<EslFeature> eslFeatures, Integer checkedFeatures) {
		return eslFeatures.stream().filter(feature -> (feature.getFeatureNumber() & checkedFeatures) == 0).collect(Collectors.toSet());
	}

	/**
	 * Method to generate and build the request checking the next ESL feature.
	 *
	 * @param plRequest PLRequest to build request from
	 * @return the PLFTRequest
	 */
	private PLFTRequest buildRequest(PLRequest plRequest) {
		PLFTRequest request         = PLFTRequestFactory.createRequest(plRequest, getRechargeTime());
		// peek leaves the feature in the queue, so the repeat probe targets the same feature. It
		// is removed only in handleResponse, after both replies.
		PLFTDataGenerator generator = PLFTDataGeneratorFactory.createCheckEslFeatureGenerator(request,
				request.getExtension(PLRequestTypeDataCheckEslFeatures.class).getFeatures().peek());
		request.getData().setDataGenerator(generator);
		return request;
	}

	@Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
		PLFTRequest request = response.getPlftRequest();
		// Do a check that the required extension is attached
		PLRequestTypeDataCheckEslFeatures features = request.getRequest()
				.findCommandData(PLRequestTypeDataCheckEslFeatures.class)
				.orElseThrow(() -> new PricerRuntimeException("Missing expected command data"));
		// The head of the queue is the feature this response answers, since buildRequest probed
		// it.
		EslFeature eslFeature = features.getFeatures().peek();
		boolean okResponse    = hasDmResponse(request, DMIRCommand.HWFEATURE_OK);
		boolean nokResponse   = hasDmResponse(request, DMIRCommand.HWFEATURE_NOK);
		L.debug("L46247 : {} Check ESL features: Count: {} ESL Features {} OK {} NOK {}", response.getEslBarcode(), features.getCount(),
				eslFeature, okResponse, nokResponse);
		// Replies are stored in pairs, OK then NOK. Count 0 fills slots 0 and 1; count 1 fills
		// slots 2 and 3.
		features.getResponses()[features.getCount() * 2] = okResponse;
		features.getResponses()[features.getCount() * 2 + 1] = nokResponse;
		// On the first reply for a feature, count becomes 1 and the same feature is probed again.
		if (features.getCount() == 0) {
			// If this is the first tx request, send a second one to verify the result
			features.setCount(1);
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Time to process the acquired ESL feature check data. Take the first element in the array
		EslFeature feature = features.getFeatures().removeFirst();
		// An even reply pattern stores the feature for the label and marks it checked. The link is
		// then refreshed so the new feature set takes effect.
		if (features.isAlternatingEven()) {
			persistentPropertiesService.updateEslFeatures(getBarcode(), feature);
			persistentPropertiesService.addCheckedEslFeature(getBarcode(), feature);
			services.getPricerLabelService().refreshLink(getBarcode());
			return continueFeatureCheck(response, features);
		}
		// An odd reply pattern only marks the feature checked, so it is not probed again.
		if (features.isAlternatingOdd()) {
			persistentPropertiesService.addCheckedEslFeature(getBarcode(), feature);
			return continueFeatureCheck(response, features);
		}
		// In case we have been very unlucky we log this to follow it up
		L.warn("L46251 : {} Check ESL features: Unable to interpret response from ESL", getBarcode());
		return CommandState.DONE_PROCESS_NEXT;
	}

	private CommandState continueFeatureCheck(PLFTResponse response, PLRequestTypeDataCheckEslFeatures features)
			throws TransmissionRequestAddException {
		// If there are more ESL features, continue checking
		if (!features.getFeatures().isEmpty()) {
			// Count goes back to 0 so the next feature's replies fill slots 0 and 1 before its
			// repeat probe.
			features.setCount(0);     // reset count
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		return CommandState.DONE_PROCESS_NEXT;
	}
}
