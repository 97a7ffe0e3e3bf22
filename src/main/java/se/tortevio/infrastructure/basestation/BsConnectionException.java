package se.tortevio.infrastructure.basestation;

/**
 * 
 * This is a checked exception thrown when a bs cannot be connected.
 *
 */
public class BsConnectionException extends Exception{
	private static final long serialVersionUID = 1L;

	public BsConnectionException(String message){
		super(message);
	}
	
	/**
	 * Keeps the cause, such as the IOException from EthernetPort.connect.
	 */
	public BsConnectionException(String message, Exception e){
		super(message, e);
	}
}
