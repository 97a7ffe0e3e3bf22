package se.tortevio.eslconfig.configpojo;

/**
 * Marks the parts that send or keep the LED state of labels.
 */
public interface LedInformation {
}
