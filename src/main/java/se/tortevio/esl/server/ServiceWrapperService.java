/*
 * Declares one operation that restarts the running service.
 */
package se.tortevio.esl.server;

public interface ServiceWrapperService {

	void restartService();
	
}
