package se.tortevio.util;

/**
 * Callback for notifying async jobs that it is done.
 * 
 *
 */
public interface AsyncJobDoneNotifier {

	/**
	 * Called when an async job is done.
	 * 
	 * @param done state of job operation.
	 */
    public void done(DoneState done);
    
	/**
	 * Used when calling callback method done(..)
	 * 
	 *
	 */
	public static enum DoneState{
		/**
		 * The two outcomes a job reports through done().
		 */
		OK, FAIL;
	}
}
