package se.tortevio.plframetransmission.datagenerator;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUploadFirmware;

/**
 * Factory class which creates the correct type of data generators depending on
 * information regarding the ESL Device
 */
public class PLFTDataGeneratorFactory {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorFactory.class);

    /**
     * All members are static.
     */
    private PLFTDataGeneratorFactory() {
        // Utility class, not to be instantiated
    }

    /**
     * Creates a SNAC command generator
     *
     * @param plftRequest     the request
     * @param providerIds     the ids provided by the provider
     * @param offset          the offset
     * @param hasPreloadPages if the ESL supports preload pages
     * @return the generator for the command
     */
    public static PLFTDataGenerator createSnacGenerator(PLFTRequest plftRequest, Collection<Integer> providerIds,
                                                        int offset, boolean hasPreloadPages) {
        // SEGMENT labels get the D1 generator. hasPreloadPages is only passed to the DM variant.
        if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
            return new PLFTDataGeneratorD1SNAC(plftRequest, providerIds, offset);
        } else {
            return new PLFTDataGeneratorDMSNAC(plftRequest, providerIds, offset, hasPreloadPages);
        }
    }

    /**
     * Creates a led setup command which makes the ESL Device led flash for a set
     * period of time
     *
     * @param plftRequest the request
     * @param ticks       for led pattern
     * @param providers   the set of providers to use in this message
     * @return the {@link PLFTDataGeneratorDMLedKeepAliveSetup} which can build the
     *         data
     */
    public static PLFTDataGenerator createLedKeepAliveSetupGenerator(PLFTRequest plftRequest, short ticks,
                                                                     Supplier<Set<Byte>> providers) {
        // FLASHING_LED is checked before SEGMENT, so unsupported types throw whatever their
        // display kind. The providers supplier is used only by the DM variant.
        if (plftRequest.hasFeature(EslFeature.FLASHING_LED)) {
            if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
                return new PLFTDataGeneratorD1LedKeepAliveSetup(plftRequest, ticks);
            } else {
                return new PLFTDataGeneratorDMLedKeepAliveSetup(plftRequest, ticks, providers);
            }
        } else {
            throw new IllegalArgumentException(
                    "LED not supported for type " + plftRequest.getRequest().getEslDriverType().getType());
        }
    }

    /**
     * Creates a generator which generates led data frames
     *
     * @param plftRequest the request
     * @param ledCount    the amount of times the led flashed. zero leaves the ESL
     *                    Device in a steady state for the status which was active
     *                    when receiving this command before
     * @return the {@link PLFTDataGeneratorDMLed} which can build the data
     */
    public static PLFTDataGenerator createLedGenerator(PLFTRequest plftRequest, short ledCount) {
        // FLASHING_LED is required first, then SEGMENT picks the D1 or DM generator.
        if (plftRequest.hasFeature(EslFeature.FLASHING_LED)) {
            if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
                return new PLFTDataGeneratorD1Led(plftRequest, ledCount);
            } else {
                return new PLFTDataGeneratorDMLed(plftRequest, ledCount);
            }
        } else {
            throw new IllegalArgumentException(
                    "LED not supported for type " + plftRequest.getRequest().getEslDriverType().getType());
        }
    }

    /**
     * Creates a check sum data generator for the ESL Device
     *
     * @param plftRequest the request
     * @param checkSum    the check sum to give to the ESL Device
     * @param frameCount  the amount of frames in the image
     * @return the check sum generator
     */
    public static PLFTDataGenerator createCheckSumGenerator(PLFTRequest plftRequest, int checkSum,
                                                            short frameCount) {
        // Checksums exist only for DM. SEGMENT labels are rejected with IllegalArgumentException.
        if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
            throw new IllegalArgumentException("Segment Not Supported");
        } else {
            return new PLFTDataGeneratorDMCheckSum(plftRequest, checkSum, frameCount);
        }
    }

    /**
     * Creates a generator which builds ESL Device led check commands
     *
     * @param plftRequest the request
     * @param on          true if the led is expected to be on, false if it is
     *                    expected to be off
     * @return the {@link PLFTDataGeneratorDMVerifyLed} which builds data for the
     *         ESL Device led check
     */
    public static PLFTDataGenerator createVerifyLedGenerator(PLFTRequest plftRequest, boolean on) {
        // The LED check exists only for DM. SEGMENT labels are rejected.
        if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
            throw new IllegalArgumentException("Segment Not Supported");
        } else {
            return new PLFTDataGeneratorDMVerifyLed(plftRequest, on);
        }
    }

    /**
     * Creates a generator which builds Battery Check commands
     *
     * @param plftRequest the request
     * @return the {@link PLFTDataGeneratorDMBatteryCheck} which builds the data
     *         frames for the Battery Check
     */
    public static PLFTDataGenerator createBatteryCheckGenerator(PLFTRequest plftRequest) {
        // Both kinds are supported, chosen by SEGMENT.
        if (plftRequest.hasFeature(EslFeature.SEGMENT)) {
            return new PLFTDataGeneratorD1BatteryCheck(plftRequest);
        } else {
            return new PLFTDataGeneratorDMBatteryCheck(plftRequest);
        }
    }

    /**
     * Creates a generator which builds firmware check commands
     *
     * @param plftRequest     the request
     * @param firmwareVersion the expected firmware version to give to the label
     * @return the {@link PLFTDataGeneratorDMCheckFirmWare} which builds the data
     *         frame for the firmware check
     */
    public static PLFTDataGenerator createCheckFirmwareGenerator(PLFTRequest plftRequest, Integer firmwareVersion) {
        // No feature check is made here. The DM generator is always returned, even for SEGMENT
        // labels.
        return new PLFTDataGeneratorDMCheckFirmWare(plftRequest, firmwareVersion);
    }

    /**
     * Creates a generator which builds check hardware commands
     *
     * @param plftRequest     the request
     * @param hardwareVersion the expected hardware version to give to the label
     * @return the {@link PLFTDataGeneratorDMCheckHardware} which builds the data
     *         frame for the hardware check
     */
    public static PLFTDataGenerator createCheckHardwareGenerator(PLFTRequest plftRequest, byte hardwareVersion) {
        // No feature check is made here. The DM generator is always returned.
        return new PLFTDataGeneratorDMCheckHardware(plftRequest, hardwareVersion);
    }

    /**
     * Creates a generator which builds check esl feature commands
     *
     * @param plftRequest the request
     * @param eslFeature  the ESL Feature to verify
     * @return the {@link PLFTDataGeneratorDMCheckEslFeature} which builds the data
     *         frame for the ESL Feature check
     */
    public static PLFTDataGenerator createCheckEslFeatureGenerator(PLFTRequest plftRequest, EslFeature eslFeature) {
        // No feature check is made here. The DM generator is always returned.
        return new PLFTDataGeneratorDMCheckEslFeature(plftRequest, eslFeature);
    }

    /**
     * Generates frames which are needed to completely upload a firmware
     *
     * @param plftRequest    the request
     * @param data           the firmware upload request data
     * @param commonServices the common services
     * @return the {@link PLFTDataGeneratorDMUploadFirmware} which builds the data
     *         frames for the firmware upload
     */
    public static PLFTDataGenerator createUploadFirmwareGenerator(PLFTRequest plftRequest,
                                                                  PLRequestTypeDataUploadFirmware data, CommonServices commonServices) {
        // Uploads always use the DM generator. Any SEGMENT check is left to the caller.
        return new PLFTDataGeneratorDMUploadFirmware(plftRequest, data, commonServices);
    }

}
