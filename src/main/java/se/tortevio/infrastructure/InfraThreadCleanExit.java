package se.tortevio.infrastructure;

/**
 * Base class for threads that can be asked to stop.
 *
 * Usage:
 * subclass, override run() but require running == true or exit early by running == false
 *
 */
public abstract class InfraThreadCleanExit extends Thread {

	protected volatile boolean running = true;

    /**
     * Only clears the flag; a subclass's run() must check running itself.
     */
    public void requestStop() {
        running = false;
    }
}
