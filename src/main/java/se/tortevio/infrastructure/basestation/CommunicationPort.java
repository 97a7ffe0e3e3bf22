package se.tortevio.infrastructure.basestation;

import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;

/**
 *This is the interface that defines a basic, bare bone abstraction for communication with a base station.
 *
 */
public interface CommunicationPort {
	
	/**
	 * Sends the bytes to the basestation.
	 * @param bytes the bytes to send.
	 */
	public void send(byte[] bytes)  throws InfrastructureFailure;
	
	/**
	 * Connection status to the base station.
	 * @return true if connected.
	 */
	public boolean isConnected();
	
	/**
	 * Connects the basestation communication port.
	 * @throws BsConnectionException 
	 */
	public void connect()  throws BsConnectionException;
	
	/**
	 * Disconnects the basestation communication port.
	 */
	public void disconnect();
	
	/**
	 * This disconnects and reconnects the base station. 
	 * @throws BsConnectionException 
	 */
	public void reconnect() throws  BsConnectionException;
	
	/**
	 * Gets the configured address of the basestation represented by this port.
	 * @return the address of the connected basestation.
	 */
	public String getAddress();

}
