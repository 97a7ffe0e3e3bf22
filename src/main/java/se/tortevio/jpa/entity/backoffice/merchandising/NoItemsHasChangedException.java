/*
 * A checked exception that holds only a message, so any caller must catch it or declare it.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

/**
 * Thrown when a list is to be built from changed items and no item has changed.
 */
public class NoItemsHasChangedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoItemsHasChangedException(String message) {
        super(message);
    }
}
