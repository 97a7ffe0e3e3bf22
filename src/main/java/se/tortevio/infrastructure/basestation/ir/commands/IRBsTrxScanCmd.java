/*
 * Probes each port of the basestation at cable index 0 by requesting its hardware ID, one port per
 * request, and matches the answers against the transceivers the IR transmission engine holds. The
 * portIndex field is the shared cursor: buildFrame addresses the current port, parseResponse
 * handles the reply for that port and then advances it, and isComplete compares it with the port
 * count. Missing transceivers are marked faulty, new ones are added, changed hardware IDs are
 * saved, and TRX20 or TRX30 units are skipped.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.infra.TransceiverType;

public class IRBsTrxScanCmd extends BSCommand {
	private static final Logger logger = LogManager.getLogger(IRBsTrxScanCmd.class);

	/**
	 * Zero-based port of the next request and of the reply being parsed. Only parseResponse
	 * advances it.
	 */
	private int portIndex = 0;

	public IRBsTrxScanCmd(Basestation basestation) {
		super(basestation, BasestationCommand.TD_GETTRXPAR, null, true, 0);
	}

	@Override
	protected void parseResponse(byte[] response) throws BadResponseException {
		final TransceiverAddress address = new TransceiverAddress(portIndex, 0);
		// The map is rebuilt from the engine on every reply, so transceivers added on earlier
		// ports are found. The lookup relies on TransceiverAddress equality on port and cable
		// index.
		Transceiver transceiver = getTransceiverMap(basestation).get(address);
		final String hwId = extractString(response);
		
		// A null ID means nothing answered on this port. A known transceiver is marked FAULTY and
		// saved; for an unknown one there is nothing to record.
		if (hwId == null) {
			if (transceiver != null) {
				transceiver.setHwStatus("Not found");
				transceiver.setState(TransceiverState.FAULTY);
				transceiver = basestation.saveTRXState(transceiver);
				logger.warn("L80209 : TRX " + basestation.getName() + ":" + address.getTrxAddressDB() + " not found. Set to FAULTY.");
			}
		} else {
			final TransceiverType type = PricerApplicationContextHolder.getBean(TransceiversType.class).findTransceiverType(hwId);
			if(type.getFamilyName().equalsIgnoreCase("TRX20") || type.getFamilyName().equalsIgnoreCase("TRX30"))
			{
				logger.warn("L90123 : Unsupported TRX20 or TRX30 detected at " + address + ".");
				// Advances past this port and returns before the engine update, so these units are
				// neither added nor marked assigned.
				portIndex++;
				return;
			}

			if (type.getFamilyName().equalsIgnoreCase("TRX40") && basestation.getType().getBsType() !=  BasestationTypes.nTRX) {
				basestation.getIRTransmissionEngine().setFirmwareSelfLoaded(false);
				logger.debug("L90112 : TRX 40 has been found the Firmware Self Loaded Flag set to false");
			}

			logger.debug("L80210 : Found transceiver at " + address + " with hwid " + hwId + ", " + ((transceiver == null) ? "new" : "known"));
			if (transceiver == null) {
				transceiver = basestation.addTrx(new Transceiver(hwId, address, basestation.getName()));
			}
			if (!transceiver.getHardwareID().equals(hwId)) {
				transceiver.setHardwareID(hwId);
				transceiver = basestation.saveTRXState(transceiver);
			}

			transceiver.setAssigned(true);
		}
		basestation.getIRTransmissionEngine().updateTransceiver(transceiver);
		portIndex++;
	}

	@Override
	public String describe() {
		return "IRBsTrxScanCmd";

	}

	@Override
	public boolean isComplete() {
		// For a basestation with 4 ports, this is true for indices 0 to 3 and false once the
		// fourth reply has moved portIndex to 4.
		return this.portIndex < basestation.getType().getNumOfPorts();
	}

	@Override
	public IRFrame buildFrame() {
		frame = new IRFrame(this, BasestationFrameSpecification.buildGetTrxParFrame(new TransceiverAddress(portIndex, 0).getTRXAddressData(),
				TransceiverParams.TRXPAR_HWID.getValue()));
		return frame;
	}

	private Map<TransceiverAddress, Transceiver> getTransceiverMap(final Basestation basestation) {
		final Map<TransceiverAddress, Transceiver> trxs = new HashMap<>();
		for (final Transceiver trx : basestation.getIRTransmissionEngine().getTransceivers()) {
			trxs.put(trx.getTransceiverAddress(), trx);
		}
		return trxs;
	}

}
