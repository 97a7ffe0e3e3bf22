/*
 * Gives a one-call snapshot of basestation, transceiver and label counts.
 */
package se.tortevio.esl.server;

import se.tortevio.basesupport.pojo.general.BasicServerStatus;

public interface BasicServerStatusService {

	BasicServerStatus getBasicServerStatus();

}
