/*
 * Builds a transceiver key: the station name, a bar, then the transceiver's database address.
 */
package se.tortevio.infrastructure;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

public class InfrastructureUtil {
	
	public static String buildTransceiverKey(String bsName, TransceiverAddress trxAddress) {
		return bsName + "|" + trxAddress.getTrxAddressDB();
	}
}
