package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.bootloader.CommonServices;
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
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckFirmware;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Probes candidate firmware versions one at a time, two rounds each, and stores the resulting
 * firmware state and version.
 */
public class CheckFirmWareCommandDM extends AbstractCommand {
	private static final Logger L = LogManager.getLogger(CheckFirmWareCommandDM.class);

	public CheckFirmWareCommandDM(PricerLabel barcode, CommonServices plService) {
		super(barcode, plService);
	}

	@Override
	public CommandState execute(PLRequest plRequest) throws TransmissionRequestAddException {
		L.debug("L43802 : {} System get the DMESLCheckFirmWareCommand", getBarcode());
		//Add Firmware Versions to the PlrequestTypeData as Data Transmission Request Extension
		PLRequestTypeDataCheckFirmware data = new PLRequestTypeDataCheckFirmware(services.getDevCap().getDeviceCapabilities(getBarcode()));
		PricerLabelPersistentPropertiesService persistentPropertiesService = services.getPricerLabelPersistentPropertiesService();
		//validate the firmware version by barcode
		int currentEslFirmwareVersion = persistentPropertiesService.getFirmwareVersion(getBarcode());
		// A stored version of 0 means unknown and always leads on. Otherwise only a version below
		// the maximum is checked.
		if (currentEslFirmwareVersion == 0 || currentEslFirmwareVersion < data.getMaxFirmwareVersion()) {
			//checking the firmware State
			if (persistentPropertiesService.getFirmwareState(plRequest.getBarcode()) != FirmwareState.UNKNOWN) {
				if (currentEslFirmwareVersion < data.getMaxFirmwareVersion()) {
					//update the firmware version
					persistentPropertiesService.updateFirmwareStateAndVersion(getBarcode(), FirmwareState.NOTOK, currentEslFirmwareVersion);
					return CommandState.DONE_PROCESS_NEXT;
				}
			}
			if (data.getFirmwareVersions().isEmpty()) {
				return CommandState.DONE_PROCESS_NEXT;
			}
			//add commands data in plrequest for next execution
			plRequest.addCommandData(data);
			// Build and send the request
			sendRequest(buildRequest(plRequest));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// if the firmware versions were already checked, There is no need to check firmware
		return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Method to generate and build the request checking the next firmware version.
	 *
	 * @param plRequest PLRequest to build request from
	 * @return the PLFTRequest
	 */
	private PLFTRequest buildRequest(PLRequest plRequest) {
		// Only the head of the version queue is probed, and it stays the head until both rounds
		// are answered.
		PLFTRequest request         = PLFTRequestFactory.createRequest(plRequest, getRechargeTime());
		PLFTDataGenerator generator = PLFTDataGeneratorFactory.createCheckFirmwareGenerator(request,
				request.getExtension(PLRequestTypeDataCheckFirmware.class).getFirmwareVersions().peek());
		request.getData().setDataGenerator(generator);
		return request;
	}

	@Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
		PLFTRequest request = response.getPlftRequest();
		// Do a check that the required extension is attached
		PLRequestTypeDataCheckFirmware data = request.getRequest()
				.findCommandData(PLRequestTypeDataCheckFirmware.class)
				.orElseThrow(() -> new PricerRuntimeException("Expected command data but none was found."));
		Integer firmwareVersion = data.getFirmwareVersions().peek();

		boolean hasOkResponse = hasDmResponse(request, DMIRCommand.FW_OK);
		boolean hasNokResponse = hasDmResponse(request, DMIRCommand.FW_NOK);

		L.debug("L45897 : {} Firmware check: Count: {} Firmware Version {} OK {} NOK {}",
				response.getEslBarcode(), data.getCount(), Integer.toHexString(firmwareVersion), hasOkResponse,
				hasNokResponse);
		//Add responses to the data extension
		data.getResponses()[data.getCount() * 2] = hasOkResponse;
		data.getResponses()[data.getCount() * 2 + 1] = hasNokResponse;
		if (data.getCount() == 0) {
			// If this is the first tx request, send a second one to verify the result
			data.setCount(1);
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Time to process the acquired Firmware check data. Take the first element in the array
		firmwareVersion = data.getFirmwareVersions().removeFirst();
		PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService = services.getPricerLabelPersistentPropertiesService();
		// The version is confirmed. The preferred version is the highest firmware for the stored
		// hardware revision, or for any revision while the hardware state is UNKNOWN. If there are
		// none it is 0, and then any version counts as OK. Example: confirmed 0x1300 against
		// preferred 0x1330 gives NOTOK.
		if (data.isAlternatingEven()) {
			// Validate response - look for higher versions and if nothing found, store value in database
			int preferredFirmwareVersion = services.getDevCap().getDeviceCapabilities(getBarcode()).getFirmwares().keySet().stream()
					.filter(x -> pricerLabelPersistentPropertiesService.getHardwareState(getBarcode()) == HardwareState.UNKNOWN
							|| pricerLabelPersistentPropertiesService.getHardwareRevision(getBarcode()) == x.getHardwareRevision())
					.mapToInt(EslFirmwareVersion::getFirmwareVersion)
					.max()
					.orElse(0);
			//Compare the version and update the firmware state and version in the table
			FirmwareState firmwareState = firmwareVersion < preferredFirmwareVersion ? FirmwareState.NOTOK : FirmwareState.OK;
			pricerLabelPersistentPropertiesService.updateFirmwareStateAndVersion(getBarcode(), firmwareState,
					firmwareVersion);
			return CommandState.DONE_PROCESS_NEXT;
		}
		// This candidate was rejected. The next one gets a fresh pair of rounds.
		if (data.isAlternatingOdd() && !data.getFirmwareVersions().isEmpty()) {
			// If there are FW versions left, continue checking
			data.setCount(0);
			// Build and resend the Transmission Request
			sendRequest(buildRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Unable to decode, reset firmware version - (no reply or error)
		pricerLabelPersistentPropertiesService.updateFirmwareStateAndVersion(getBarcode(), FirmwareState.UNKNOWN, 0);
		return CommandState.DONE_PROCESS_NEXT;
	}
}
