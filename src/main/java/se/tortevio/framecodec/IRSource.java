package se.tortevio.framecodec;

/**
 * Commands that are part of a DM session have an interface to return
 * the current command for that class.
 *
 */
public interface IRSource<T> {

    /**
     * Returns the corresponding command the class represent.
     *
     * @return command
     */
    T getCommand();
}
