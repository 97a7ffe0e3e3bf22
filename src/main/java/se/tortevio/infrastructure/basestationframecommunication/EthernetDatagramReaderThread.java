package se.tortevio.infrastructure.basestationframecommunication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ethernet Datagram reader Thread. Creates a Datagram socket for port 514. Reads the log messages sent by BS, 
 * parses the messages based on the Log Level and logs them to a target logger.
 * Log levels are FATAL, ERROR, WARN, INFO and DEBUG. 
 *
 */
public class EthernetDatagramReaderThread implements Runnable {

	private static final Logger logger = LogManager.getLogger(EthernetDatagramReaderThread.class);

	public static final int PORT = 514;
	private DatagramSocket socket = null;
	private static final int BUFFER_SIZE = 10000;
	private DatagramPacket packet = null;

	/**
	 * Creates an instance of the Datagram reader thread and starts it on default port 514
	 */
	public EthernetDatagramReaderThread() {
		// The socket is opened before the thread starts. If opening fails, the thread still runs
		// but only sleeps.
		openSocket();
		Thread thread = new Thread(this);
		thread.setName("EthernetDataReader");
		thread.setPriority(Thread.NORM_PRIORITY+3);
		thread.start();
	}

	/**
	 * Creates a Datagram socket for the port specified
	 */
	private void openSocket()
	{
		try
		{
			socket = new DatagramSocket(PORT);
			// One packet buffer is reused for every datagram, and longer datagrams are truncated
			// to 10000 bytes.
			packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
			packet.setPort(PORT);
		}
		catch(Exception exception)
		{
			logger.error("E14204 : Exception Occured creating datagram socket for port 514 " + exception.getMessage());
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				// Without a socket the loop never reads: it polls every two seconds, and the
				// socket is never reopened.
				if(socket == null) {
					Thread.sleep(2000);
				} else {
					// Receives the datagram and parses the Log Message. 
					// The log message is then send as a parameter to the log to file destination
					socket.receive(packet);
					// getData returns the whole buffer, so only the bytes at offset and length
					// belong to this datagram. They are decoded with the platform default charset.
					byte[] byteBuffer = packet.getData();
					int offset = packet.getOffset();
					int messageLength = packet.getLength();
					String message = new String(byteBuffer, offset, messageLength);
					logMessage(packet.getAddress().getHostAddress(), message);
				}
			}
			catch(Exception e)
			{
				try {
					// The pause after any failure keeps a persistent error from spinning the loop.
					// An interrupt during it is logged and the loop continues.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error("E14208 : Exception Occured in Ethernet reader Thread " + e1.getMessage()); //NOSONAR
					logger.debug("D14207 : Exception Occured in Ethernet reader Thread ", e1); //NOSONAR
				}
				logger.error("E14206 : Exception Occured while reading from Socket for BS " + packet.getAddress().getHostAddress() + " " + e.getMessage());//NOSONAR
				logger.debug("D14205 : Exception Occured while reading from Socket for BS " + packet.getAddress().getHostAddress() + " ", e);
			}
		}
	}

	/**
	 * Logs the raw data at the log level parsed from it.
	 * @param target - The host address of the sender.
	 * @param rawData - Raw sting data to be written to the target logger.
	 */
	private void logMessage(String target, String rawData){

		// Messages go to the log4j 1.x logger named here, so output depends on that logger's
		// configuration.
		org.apache.log4j.Logger targetLogger = org.apache.log4j.Logger.getLogger("HSBS_Logger_Template");
		String logLevel = parseLogLevel(rawData);

		String loggerRawData = target + " - " + rawData;

		if(targetLogger != null){
			switch (logLevel){
			case "DEBUG":
				targetLogger.debug(loggerRawData);
				break;
			case "INFO":
				targetLogger.info(loggerRawData);
				break;
			case "WARN":
				targetLogger.warn(loggerRawData);
				break;
			case "ERROR":
				targetLogger.error(loggerRawData);
				break;
			case "FATAL":
				targetLogger.fatal(loggerRawData);
				break;
			default:
				// Do nothing
			}
		}
	}

	/**
	 * Method Parses a Log Message Raw Data and returns the mapped Log Level.
	 * @param logMessage - Raw log Message.
	 * @return Log Level Mapped.
	 */
	private String parseLogLevel(String logMessage){
		// Get the start and the end positions of the Log Level numeric from the logMessage string.
		int startPos = logMessage.indexOf("<");
		// A message without '>', or with a non-numeric priority, throws here or in mapLogLevel.
		// run catches it and the datagram is dropped.
		int endPos = logMessage.indexOf(">");

		// Extract the Log Level Numeric from the Log Message
		String logLevel = logMessage.substring(startPos+1, endPos);

		// Map the extracted Log Level Numeric to text
		return mapLogLevel(logLevel);
	}

	/**
	 * Maps the parameter logLevel number to String and returns the mapped Log Level.
	 * @param logLevelString - Raw Log Level Data.
	 * @return Log Level text.
	 */
	private String mapLogLevel(String logLevelString){
		// Convert the dynamic string type Log Level to the Binary representation without zeros added.
		String logLevelBinary = Integer.toBinaryString(Integer.parseInt(logLevelString));
		// The number is the syslog priority, facility * 8 + severity, so its three low bits are
		// the severity. E.g. <134> is 10000110; the low bits 110 give 6, INFO.
		String logLevelBinExtracted = logLevelBinary;
		int binaryLength = logLevelBinary.length();
		if(binaryLength > 3){
			// If the binary representation is longer than three bits, extract the 3 LSBs.
			logLevelBinExtracted = logLevelBinary.substring(binaryLength - 3, binaryLength);
		}
		// Convert the Binary back to Decimal.
		int logLevelDecimal = Integer.parseInt(logLevelBinExtracted, 2);

		// Log Levels we expect are:
		// FATAL - Severity = 0,1, or 2.
		// ERROR - Severity = 3.
		// WARNING - Severity = 4.
		// INFO - Severity = 5, or 6.
		// DEBUG - Severity = 7.
		String logLevel = "Unknown Log Level";
		// Three bits always give 0 to 7, so one branch always matches and "Unknown Log Level" is
		// never returned.
		if(logLevelDecimal >=0 && logLevelDecimal <= 2){
			logLevel = "FATAL";
		} else if(logLevelDecimal == 3) {
			logLevel = "ERROR";
		} else if(logLevelDecimal == 4) {
			logLevel = "WARN";
		} else if(logLevelDecimal >= 5 && logLevelDecimal <= 6) {
			logLevel = "INFO";
		} else if(logLevelDecimal == 7) {
			logLevel = "DEBUG";
		}
		return logLevel;
	}
}
