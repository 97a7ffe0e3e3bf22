/*
 * Narrows the transceiver list that TRXCommand copies from the transmission engine to those whose
 * stored parType is 18 or higher, so frames are built only for those transceivers.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public abstract class IRTRX50Command extends TRXCommand {

	public IRTRX50Command(Basestation basestation, BasestationCommand type, TransceiverParams params) {
		super(basestation, type, params);
		this.transceivers = new ArrayList<>();
		// The loop runs over a separate copy of the engine's list and only adds to this command's
		// own list.
		ArrayList<Transceiver> original = new ArrayList<>(basestation.getIRTransmissionEngine().getTransceivers());
		for(Transceiver t : original) {
			if(t.getParType() >= 18) {
				this.transceivers.add(t);
            }
		}	
	}

}
