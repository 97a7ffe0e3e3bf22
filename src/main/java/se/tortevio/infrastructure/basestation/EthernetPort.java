package se.tortevio.infrastructure.basestation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.LogResponseSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 *This is the implementation of the ethernet based {@link CommunicationPort}.
 *
 */
public class EthernetPort implements CommunicationPort {
	private static final Logger log = LogManager.getLogger(EthernetPort.class);
	/**
	 * Used when the address has no ":port" suffix.
	 */
	private static final int DEFAULT_PORT = 950;
	private final Basestation basestation;
	private Socket socket;
	private SocketReader reader = null;
	private boolean disconnected = false;

	/**
	 * Constructor creates an EthernetPort for the given basestation.
	 * @param basestation The basestation this port communicates with.
	 */
	public EthernetPort(final Basestation basestation){
		this.basestation = basestation;
	}

	/**
	 * Sends bytes to the {@link Socket} output stream. 
	 * {@inheritDoc}
	 */
	public void send(final byte[] bytes) {
		log.trace("L46134 : Sending to bs {}: {}", basestation.getName(), Arrays.toString(bytes));
		if (socket != null) {
			try {
				socket.getOutputStream().write(bytes);
			} catch (SocketException e) {
				log.error("E90094 : SocketException writing to basestation: ");
				disconnected = true;
			} catch (IOException e) {
				log.error("E80152 : IOException writing to basestation: {}", e.getMessage(), e);
				disconnected = true;
			}
		} else {
			log.error("E90096 : socket is empty");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() {
		// Goes false after any read or write failure, even if the socket object still reports
		// connected.
		return (socket != null) && socket.isConnected() && !disconnected;
	}

	/**
	 * {@inheritDoc}
	 */
	public void connect() throws BsConnectionException{
		String address = basestation.getAddress();
		String hostAddress = null;
		int port = DEFAULT_PORT;

		if (basestation.getAddress().contains(":")) {
			port = Integer.parseInt(basestation.getAddress().substring(basestation.getAddress().indexOf(":") + 1,basestation.getAddress().length()));			
			address = basestation.getAddress().substring(0, basestation.getAddress().indexOf(":"));
		} 
		try {
			InetAddress inetAddress = InetAddress.getByName(address);
			hostAddress = inetAddress.getHostAddress();
			socket = new Socket();
			// Fails after 10 seconds if the basestation does not accept.
			socket.connect(new InetSocketAddress(hostAddress, port), 10000);
			if (socket != null) {
				socket.setKeepAlive(false);
				socket.setSoTimeout(120000); //Not waiting on blocking call longer than 2 min.
				log.info("I80138 : Connection established for basestation: {} address: {}:{}", basestation.getName(), hostAddress, port);
				disconnected = false;
			}
			//Start the read thread for the basestation.
			reader = new SocketReader();
			Thread t = new Thread(reader, "Reader - " + basestation.getName());
			// Reader runs above normal priority.
			t.setPriority(Thread.NORM_PRIORITY + 2);
			t.start();
		} catch (IOException e) {
			// hostAddress is still null here if name resolution failed.
			throw new BsConnectionException("Failed to connect to basestation " + hostAddress + ":" + port + " "+ e.getMessage(), e);
		}
	}

	/**
	 * Closes the socket if open, and also stops the reader.
	 */
	@Override
	public void disconnect() {
		try {
			if (reader != null) {
				// The reader is stopped before the socket closes. The SocketException this close
				// causes is then not treated as a lost connection.
				reader.setRunning(false);
				reader = null;
			}
			try {
				// Gives the reader time to see the flag before the socket is closed.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				log.error("E90097 : problem waiting after reconnect to the basestation {}", basestation.getBasestationAddress(), e);
			}

			if(socket != null){
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			log.error("E80170 : Failed to close socket resources {}", e.getMessage(), e);
		}	
	}
	/**
	 * Disconnects and waits 5 seconds before attempting to reconnect to the basestation.
	 * @throws BsConnectionException 
	 */
	@Override
	public void reconnect() throws BsConnectionException {
		disconnect();

		try {
			// A second 5 second wait, so a reconnect takes at least 10 seconds before connect
			// starts.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			log.error("E90098 : problem waiting after reconnect to the basestation {}", basestation.getBasestationAddress(), e);
		}
		connect();	
	}

	/**
	 * Background thread reading data from the socket stream using blocking i/o.
	 */
	private class SocketReader implements Runnable {
		protected volatile boolean running=true; //Keep this thread alive.

		protected SocketReader(){

		}

		public void run() {
			while (running) {
				// The stream stays open when the inner loop exits, and the outer loop resumes
				// reading while running.
				try {
					InputStream inputStream = socket.getInputStream();
					byte[] aRecivedBytes;
					while(running) {
						try{
							byte[] aBuffer = new byte[3];
							if(inputStream != null) {
								//Read 1st two bytes to determine packet start
								int read1 = inputStream.read();
								// End of stream is treated as a lost connection.
								if (read1 == -1) throw new SocketException("Socket Has disconnected");
								byte byte1 = (byte) read1;
								if (byte1 != (byte) 0x02) {
									log.error("L80142 : Neglecting Incomplete/Improper Response for 1st Byte {}  for BS: {}",byte1,basestation.getAddress());
									// Bytes are dropped one at a time until a 0x02 appears. A bad
									// second byte is consumed as well.
									continue;
								}else
									aBuffer[0] = byte1;
								byte byte2 = (byte)inputStream.read();
								if ((byte2 != (byte) 0x01)&&(byte2 != (byte) 0x40)) {
									log.error("L80141 : Neglecting Incomplete/Improper Response for IInd Byte {} for BS: {}",byte2,basestation.getAddress());
									continue;
								}else
									aBuffer[1] = byte2;

								// Read the length field,minimum data packet length is 1, else discard the packet.
								byte byte3 = (byte)inputStream.read();
								// The signed byte makes 0x80..0xFF negative, so only lengths
								// 1..127 are accepted.
								if (byte3 < 1) {
									log.error("L80140 : Neglecting Incomplete/Improper Response for Length Field {} for BS: {}",byte3, basestation.getAddress());
									continue;
								} else
									aBuffer[2] = byte3;

								//Read till the complete data packet is read
								aRecivedBytes = new byte[byte3+4];
								System.arraycopy(aBuffer, 0, aRecivedBytes, 0, aBuffer.length);
								int byteRead = inputStream.read(aRecivedBytes, 3, byte3+1);
								// Keeps reading until all n+1 remaining bytes have arrived.
								while(byteRead != byte3+1){
									byteRead += inputStream.read(aRecivedBytes, byteRead+3,(byte3+1-byteRead));
								}
								// 64 is 0x40, a log frame. Log frames go to the log and set the
								// mini fail treatment from byte 6; they never reach the engine.
								if (aRecivedBytes[1] == 64){
									log.info("I80139 : Basestation <{}> responded with Log:: {}", basestation.getAddress(), LogResponseSpecification.describe(aRecivedBytes));
									basestation.setMiniFailTreatment(aRecivedBytes[6]);
								}
								else basestation.getIRTransmissionEngine().handleResponse(aRecivedBytes);
							}
							else {
								Thread.sleep(2000);
							
							}
						}catch (SocketTimeoutException e) {
							// this is normal if base-station does not respond
							if((basestation.getIRTransmissionEngine().hasSentFrames())&&
									(basestation.getIRTransmissionEngine().isSentFramesStale())){
								log.error("E90193 : {} Old frames has been found in the BS queue ", basestation.getAddress(), e);
								throw e;
							}
						}
					}}catch (SocketException|SocketTimeoutException se) {
						// setFaulty runs only when the reader was not stopped by
						// disconnect.
						if(running){
							log.error("E90093 : {} Exception occurred while reading from Socket for BS ",basestation.getAddress(), se);
							basestation.getIRTransmissionEngine().setFaulty();
						}
						running = false;
						// Makes isConnected return false until connect runs again.
						disconnected  = true;
						
					} catch (Exception ex) {
						// Other failures are logged while running, and the outer loop resumes
						// reading the stream.
						if(running){
							log.error("E80143 : Exception occurred while reading from Socket for BS {}, {}", basestation.getAddress(), ex.getMessage(), ex);
						}
					}
				}
			}

		/**
		 * @param running the running to set
		 */
		public void setRunning(boolean running) {
			this.running = running;
		}

	}

	@Override
	public String getAddress() {
		return basestation.getAddress();
	}

}
