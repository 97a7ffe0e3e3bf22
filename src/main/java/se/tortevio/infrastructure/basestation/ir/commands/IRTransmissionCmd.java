/*
 * Wraps one frame for sending and, when asked, makes the sending thread block until that frame's
 * response arrives. buildFrame turns the wrapped Frame's bytes into the IRFrame held in frame4, or
 * returns the IRFrame made from raw bytes at construction. generateFrame and handleResponse share
 * lock and responseCondition: the first waits while frame4 has a send time but no receive time,
 * and the second sets that receive time and signals. Without waitForResponse neither method takes
 * the lock, and isRetryable reports false.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;

/**
 * Command that transmits a frame and gets its transmission time
 * from a response.  
 */
public class IRTransmissionCmd extends IRCommand {
	private static final Logger logger = LogManager.getLogger(IRTransmissionCmd.class);
	
	/**
	 * The IRFrame that is actually sent. It is created lazily from the wrapped frame's data, or at
	 * construction from raw bytes.
	 */
	private IRFrame frame4 = null;
	private boolean waitForResponse = false;
	protected ReentrantLock lock = new ReentrantLock();
	protected Condition responseCondition = lock.newCondition();
	
	public IRTransmissionCmd(Frame frame) {
		super(frame);
	}
	public IRTransmissionCmd(Frame frame, boolean waitForResponse) {
		super(frame);
		this.waitForResponse = waitForResponse;
	}
	
	public IRTransmissionCmd(byte [] frameData, boolean waitForResponse ) {
		super(null);
		frame4 = new IRFrame(null, frameData);
		this.waitForResponse = waitForResponse;
	}

	@Override
	public IRFrame buildFrame() { 
		if(frame4 == null) {
			frame4 = new IRFrame(null, frame.getData());	
		} 

		return frame4; 
	}
	
	/**
	 * Returns true only while frame4 has not been built yet. It becomes false after the first
	 * buildFrame, and it is false from the start with the byte-array constructor.
	 */
	@Override 
	public boolean isComplete() {
		return frame4 == null;
	}
	
	@Override
	public boolean isRetryable() {
		return waitForResponse;
	}
	
	@Override
	public void generateFrame() throws FrameGenerationFailure, InfrastructureFailure {
		if (this.waitForResponse) {
			ReentrantLock myLock = lock; 
			try {
				myLock.lockInterruptibly();
				// The condition is checked again after every wake-up, so a spurious or unrelated
				// signal just leads to another wait. If frame4 has no send time yet, the method
				// returns at once.
				while (frame4.getTxTime() != null && frame4.getRxTime() == null) {
			  		long start = 0;
			  		if( logger.isDebugEnabled() ) {
			  			start = System.currentTimeMillis();
			  			logger.debug("D80183 : " + describe() + " waiting for response...");
			  		}
			  		// Wait for max two minutes
			  		boolean gotResponse = responseCondition.await(2, TimeUnit.MINUTES);
					if( logger.isDebugEnabled() ) {
						logger.debug("D80185 : {} id: {} waited for response {} ms",describe(),frame4.getSequence(),System.currentTimeMillis()-start );
					}
			  		// A false result means two minutes passed without a signal, and this becomes
			  		// InfrastructureFailure. Each pass of the loop gets its own two minutes.
			  		if( !gotResponse ) {
			  			throw new InfrastructureFailure("response time has passed");
			  		}
				}       
			} catch (InterruptedException e) {
				throw new FrameGenerationFailure("Failed waiting for response", e);
			} finally {
				// The lock is released only if it is held, because lockInterruptibly may throw
				// before acquiring it.
				if (myLock.isHeldByCurrentThread()) myLock.unlock();
			}
		}
	}
	
	/**
	 * On the waiting path, setting frame4's receive time under the lock before signalling is what
	 * ends the loop in generateFrame. An InvalidFrameStateException is rethrown as
	 * BadResponseException, while an interrupt is only logged.
	 */
	@Override
	public void handleResponse(byte[] data) throws BadResponseException {
		ReentrantLock myLock = null;
		try { 
			if(!waitForResponse) {
				frame.setResponse(data);
			} else {
				myLock = lock; 
				myLock.lockInterruptibly();
				frame4.setRxTime(System.currentTimeMillis());
				frame.setResponse(data);
				responseCondition.signal();	
			}
		} catch (InterruptedException e) {
			logger.error("E80184 : InterruptedException catched : " + e.getMessage(), e);
		} catch (InvalidFrameStateException e) {
			logger.error("E80173 : received InvalidFrameStateException: " + e.getMessage(), e);
			throw new BadResponseException(e.getMessage());
		} finally {
			// myLock stays null on the non-waiting path, so only the waiting path unlocks.
			if( myLock != null && myLock.isHeldByCurrentThread() ) {
				myLock.unlock();
			}
		}
	}

	@Override
	public String describe() {
		return "IRTransmissionCmd";
	}
	
	/**
	 * Return the type of the frame that is sent from this command
	 */
	public int getFrameType() {
		// Byte 5 of the wrapped frame's data, sign-extended to int, so byte values of 0x80 and
		// above come back negative.
		return frame.getData()[5];
	}

	/**
	 * Changes which path generateFrame and handleResponse take, and what isRetryable reports.
	 */
	public void setWaitForResponse(boolean waitForResponse) {
		this.waitForResponse = waitForResponse;

	}
	
}
