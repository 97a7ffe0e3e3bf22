/*
 * Static helper that drains a child process's output and error streams.
 */
package se.tortevio.textfileadaptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Util {
	private static final Logger log = LogManager.getLogger(Util.class);
	
	private Util() {	
	}
		
	/**
	 * Reads standard output to its end on the calling thread while a separate thread reads the
	 * error stream, so a full pipe on either side does not stall the process. The method returns
	 * when standard output closes, and every line read is discarded.
	 */
	static void flushProcessStream(Process shellProcess) {
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(shellProcess.getErrorStream()));
		
		// Drain the error stream in a separate thread
		new Thread(() -> {
			try {
				while(stdError.readLine() != null);
			} catch (IOException e) {
				log.error("E36784 : Exception in IO: " + e.getMessage(), e);
			}
		}).start();

		try {
			while(stdInput.readLine() != null);
		} catch (IOException e) {
			log.error("E36785 : Exception in IO: " + e.getMessage(), e);
		}
	}
}
