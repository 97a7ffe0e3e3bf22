/*
 * Checked exception whose only state is the message.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * A checked exception for item properties that could not be saved. The message is a message key,
 * such as "itemprop.save.failed.namealreadyexists".
 */
public class ItemPropertyNotSavedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The key becomes the message, so getMessage returns it for lookup.
     */
    public ItemPropertyNotSavedException(String messageKey) {
        super(messageKey);
    }
}
