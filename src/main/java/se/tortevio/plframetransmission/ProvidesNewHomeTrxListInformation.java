package se.tortevio.plframetransmission;

import se.tortevio.plframetransmission.roam.RoamStage;

/**
 * Supplies the trx group to transmit to and the roam stage that goes with it.
 */
public interface ProvidesNewHomeTrxListInformation
{

	/*
	 * 
	 * The new trx group where we wish to transmit to for the first time, or the list of trx's we are forced to transmit to
	 * 
	 */
	public TrxGroup getTrxGroup();

	
	public RoamStage getRoamStage();
}
