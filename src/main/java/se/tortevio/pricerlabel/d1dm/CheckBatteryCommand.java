/*
 * Checks a label's battery by sending two battery-check requests in sequence and classifying the
 * four resulting flags. execute attaches a fresh PLRequestTypeDataCheckBattery to the request and
 * sends the first request. Each response writes its OK and NOK flags into that data's response
 * array at positions count*2 and count*2+1, and the first response, at count 0, triggers the
 * second send. After the second response the state is UNKNOWN when roaming, otherwise OK or LOW
 * from the alternating pattern, otherwise UNKNOWN. Subclasses decide how OK and NOK results are
 * read from a request.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.PLLifeCycleServiceImpl;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckBattery;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Command for checking battery state.
 */
public abstract class CheckBatteryCommand extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(CheckBatteryCommand.class);

	public CheckBatteryCommand(PricerLabel label, CommonServices services) {
		super(label, services);
	}

	@Override
	public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
		// handleResponse looks up this command data later and throws PricerRuntimeException if it
		// is absent.
		request.addCommandData(new PLRequestTypeDataCheckBattery());
		PLFTRequest batteryCheckRequest = createBatteryRequest(request);
		sendRequest(batteryCheckRequest);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	private PLFTRequest createBatteryRequest(PLRequest request) {
		PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.createBatteryCheckGenerator(plftRequest);
		plftRequest.getData().setDataGenerator(dataGenerator);
		return plftRequest;
	}

	@Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
		PLFTRequest plftRequest = response.getPlftRequest();
		PLRequestTypeDataCheckBattery checkBattery = plftRequest.getRequest().findCommandData(PLRequestTypeDataCheckBattery.class)
				.orElseThrow(()-> new PricerRuntimeException("Expected command data but none was found."));
		boolean hasOkResult = hasOkResult(plftRequest);
		boolean hasNokResult = hasNokResult(plftRequest);
		logger.debug("L46424 : {} Battery check: OK {} NOK {}", response.getEslBarcode(), hasOkResult, hasNokResult);
		// First response: count 0 writes indices 0 and 1; second response: count 1 writes indices
		// 2 and 3, so the array needs at least four slots.
		checkBattery.getResponses()[(checkBattery.getCount()*2)] = hasOkResult;
		checkBattery.getResponses()[(checkBattery.getCount()*2)+1] = hasNokResult;
		if(checkBattery.getCount() == 0) {
			//sending out another frame
			checkBattery.setCount(1);
			sendRequest(createBatteryRequest(response.getRequest()));
			return CommandState.WAITING_FOR_RESPONSE;
		}
		// Roaming is checked only after both responses are in, and it overrides whatever pattern
		// the flags form.
		if(response.isRoaming()) {
			applyBatteryState(label, ESLBatteryState.UNKNOWN);
		}else if (checkBattery.isAlternatingEven()) {
			applyBatteryState(label, ESLBatteryState.OK);
		}else if (checkBattery.isAlternatingOdd()) {
			applyBatteryState(label, ESLBatteryState.LOW);
		}else {
			applyBatteryState(label,ESLBatteryState.UNKNOWN);
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	private void applyBatteryState(PricerLabel pricerLabel, ESLBatteryState batteryState) {
		// The persistent battery state is written for every outcome, even when the label's
		// in-memory state ends up unchanged.
		services.getPricerLabelPersistentPropertiesService().updateBatteryState(pricerLabel.getBarcode(), batteryState);
		// update pricer-label battery state
		PLLifeCycleService plLifeCycleService = PricerApplicationContextHolder.getBean(PLLifeCycleService.class);
		ESLBatteryState currentBattery = pricerLabel.getBatteryState();
		// The label is only changed when the new state differs from the current one and the label
		// itself accepts the change.
		if(batteryState != currentBattery && pricerLabel.shouldUpdateBatteryState(batteryState)) {
			// The low-battery date is set on a change to LOW when no date exists yet or the
			// previous state was OK; for example UNKNOWN to LOW keeps an existing date, while OK
			// to LOW replaces it.
			if(batteryState == ESLBatteryState.LOW && (pricerLabel.getLowBatteryDate()==null || currentBattery == ESLBatteryState.OK)) {
				pricerLabel.setLowBatteryDate(new Date());
			}
			// The lifecycle counters move by one in each direction; for example OK to LOW gives
			// LOW +1 and OK -1.
			List<PLLifeCycleServiceImpl.BatteryStatusChange> lifecycleChanges = new ArrayList<>();
			lifecycleChanges.add(new PLLifeCycleServiceImpl.BatteryStatusChange(batteryState,1L));
			lifecycleChanges.add(new PLLifeCycleServiceImpl.BatteryStatusChange(currentBattery, -1L));
			plLifeCycleService.updateBatteryStatus(lifecycleChanges);
			// currentBattery was read before this assignment, so the -1 change above applies to
			// the old state.
			pricerLabel.setBatteryState(batteryState);
		}
	}

	protected abstract boolean hasOkResult(PLFTRequest plftRequest);
	protected abstract boolean hasNokResult(PLFTRequest plftRequest);
}
