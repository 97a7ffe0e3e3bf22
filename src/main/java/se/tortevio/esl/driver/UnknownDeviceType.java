/*
 * Unchecked exception whose message names the unrecognised device type number.
 */
package se.tortevio.esl.driver;

public class UnknownDeviceType extends RuntimeException {

    public UnknownDeviceType(int devicetypeIdentifier ) {
        super("Unknown device type: "+devicetypeIdentifier);
    }


}
