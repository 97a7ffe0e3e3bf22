package se.tortevio.pricerlabel.dm;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslFirmwareVersion;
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
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckHardware;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Command for checking hardware revisions for a Digital Media label.
 */
public class CheckHardwareCommandDM extends AbstractCommand {
	private static final Logger L = LogManager.getLogger(CheckHardwareCommandDM.class);

	public CheckHardwareCommandDM(PricerLabel barcode, CommonServices plService) {
		super(barcode, plService);
	}

	@Override
	public CommandState execute(PLRequest plRequest) throws TransmissionRequestAddException {
		L.debug("L45901 : {} System get the DMESLCheckHardwareCommand", getBarcode());
		// If the hardware revisions were already checked, There is no need check the hardware
		PricerLabelPersistentPropertiesService persistentPropertiesService = services.getPricerLabelPersistentPropertiesService();
		// The hardware revision is already known.
		if (persistentPropertiesService.getHardwareState(getBarcode()) == HardwareState.OK) {
			return CommandState.DONE_PROCESS_NEXT;
		}
		// Older firmware cannot report the ESL hardware revision
		if (!FirmwareFeature.isFirmwareAtLeast(FirmwareFeature.FIRMWARE_4608, getBarcode())) {
			L.debug("L45903 : {} Firmware does not support checking the hardware revision.", getBarcode());
			return CommandState.DONE_PROCESS_NEXT;
		}
		//Add Hardware Revisions to the PlrequestTypeData as Data Transmission Request Extension
		Set<Byte> checkedHardwareRevisions = persistentPropertiesService.getCheckedHardwareRevisions(getBarcode());
		DeviceCapabilities deviceCapabilities = services.getDevCap().getDeviceCapabilities(getBarcode());
		PLRequestTypeDataCheckHardware data = new PLRequestTypeDataCheckHardware(deviceCapabilities, checkedHardwareRevisions);
		// buildRequest peeks the head of the revision queue, so an empty queue must end here.
		if (data.getHardwareRevisions().isEmpty()) {
			L.debug("L46143 : No hardware revisions available for ESL type: {}", plRequest.getBarcode().getPLTypeId());
			return CommandState.DONE_PROCESS_NEXT;
		}
		//Add the hardware revisions to command data for next execution
		plRequest.addCommandData(data);
		// Build and send the request
		sendRequest(buildRequest(plRequest));
		return CommandState.WAITING_FOR_RESPONSE;
	}

	/**
	 * Method to generate and build the request checking the next hardware revision
	 *
	 * @param plRequest PLRequest to build request from
	 * @return the PLFTRequest
	 */
	private PLFTRequest buildRequest(PLRequest plRequest) {
		//Create and build the PLFTRequest
		PLFTRequest request = PLFTRequestFactory.createRequest(plRequest, getRechargeTime());
		// The same revision stays at the head through both rounds.
		PLFTDataGenerator generator = PLFTDataGeneratorFactory.createCheckHardwareGenerator(request,
				request.getExtension(PLRequestTypeDataCheckHardware.class).getHardwareRevisions().peek());
		request.getData().setDataGenerator(generator);
		return request;
	}

	@Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
		PLFTRequest request = response.getPlftRequest();
		// Do a check that the required extension is attached
		PLRequestTypeDataCheckHardware data = request.getRequest()
				.findCommandData(PLRequestTypeDataCheckHardware.class)
				.orElseThrow(() -> new PricerRuntimeException("Missing expected command data"));

		final PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService = services.getPricerLabelPersistentPropertiesService();

		Byte hardwareRevision = data.getHardwareRevisions().peek();
		//Find responses in the transmission response
		boolean oKResponse = hasDmResponse(request, DMIRCommand.HW_OK);
		boolean nOKResponse = hasDmResponse(request, DMIRCommand.HW_NOK);
		L.debug("L45902 : {} Hardware check: Count: {} Hardware Revision {} OK {} NOK {}",
				response.getEslBarcode(), data.getCount(), Integer.toHexString(hardwareRevision),
				oKResponse, nOKResponse);
		// Recorded as checked on every response, before the pair is evaluated, so it stays
		// recorded even when the outcome is undecided.
		pricerLabelPersistentPropertiesService.addCheckedHardwareRevision(getBarcode(), hardwareRevision);
		//Add responses to the data extension
		data.getResponses()[data.getCount() * 2] = oKResponse;
		data.getResponses()[data.getCount() * 2 + 1] = nOKResponse;
		if (data.getCount() == 0) {
			// If this is the first tx request, send a second one to verify the result
			data.setCount(1);
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Time to process the acquired hardware check data. Take the first element in the array
		Byte checkedRevision = data.getHardwareRevisions().removeFirst();
		// The revision is confirmed and stored. A NOTOK firmware state turns OK when a firmware
		// entry for this revision matches the stored version.
		if (data.isAlternatingEven()) {
			pricerLabelPersistentPropertiesService.updateHardwareRevision(getBarcode(), checkedRevision);
			if (pricerLabelPersistentPropertiesService.getFirmwareState(getBarcode()) == FirmwareState.NOTOK) {
				// Check if the unsupported firmware is the one belonging to the detected hardware revision.
				Optional<EslFirmwareVersion> eslFirmwareVersion = services.getDevCap().getDeviceCapabilities(getBarcode())
						.getFirmwares().keySet()
						.stream()
						.filter(x -> x.getHardwareRevision() == checkedRevision)
						.filter(x -> x.getFirmwareVersion() == pricerLabelPersistentPropertiesService.getFirmwareVersion(getBarcode()))
						.findAny();
				if (eslFirmwareVersion.isPresent() &&
						eslFirmwareVersion.get().getFirmwareVersion() == pricerLabelPersistentPropertiesService.getFirmwareVersion(getBarcode())) {
					// The stored firmware version belongs to this hw revision. Set firmware state to OK.
					pricerLabelPersistentPropertiesService.updateFirmwareState(getBarcode(), FirmwareState.OK);
				}
			}
			// Refreshes the label so it is handled with the detected revision.
			services.getPricerLabelService().refreshLink(getBarcode());
			return CommandState.DONE_PROCESS_NEXT;
		}
		// This revision was rejected. The next one gets a fresh pair of rounds.
		if (data.isAlternatingOdd() && !data.getHardwareRevisions().isEmpty()) {
			// If there are more hardware revisions, continue checking
			data.setCount(0);
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Unable to determine the hardware revision, reset it
		pricerLabelPersistentPropertiesService.updateHardwareRevision(getBarcode(), null);
		return CommandState.DONE_PROCESS_NEXT;
	}
}
