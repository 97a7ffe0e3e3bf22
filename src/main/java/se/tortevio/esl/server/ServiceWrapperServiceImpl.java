/*
 * Restarts the running service through the YAJSW wrapper manager, and falls back to logging a
 * warning and exiting the JVM when the wrapper classes cannot be loaded.
 */
package se.tortevio.esl.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rzo.yajsw.app.WrapperJVMMain;
import org.springframework.stereotype.Service;

@Service
public class ServiceWrapperServiceImpl implements ServiceWrapperService{

	private static final Logger log = LogManager.getLogger(ServiceWrapperServiceImpl.class);
	@Override
	public void restartService() {
		try {
			log.info("L45449 : Restarting service.");
			// A NoClassDefFoundError here means the wrapper library is missing from the runtime
			// classpath.
			WrapperJVMMain.WRAPPER_MANAGER.restart();
		} catch (NoClassDefFoundError e){
			//Service wrapper not available, stop the JVM instead
			log.warn("L45450 : Could not contact service wrapper. Stopping server.");
			System.exit(0);
		}
	}

}
