package se.tortevio.esl.security;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.RegistrationStatus;

/**
 * Service for handling access codes. 
 */
public interface AccessCodeService {

    /**
     * Returns an access code for a controller / pricer label.
     * 
     * @param controller
     *            Controller / Label to get access code for
     * @return access code
     */
    Integer getAccessCode(ValidESLBarcode controller);

    /**
     * Request access codes for a list of barcodes.
     * 
     * @param barcodes
     *            list of barcodes
     */
    void request(List<ValidESLBarcode> barcodes);

    /**
     * Release access codes for a list of barcodes.
     * 
     * @param barcodes
     *            list of barcodes
     */
    void release(List<ValidESLBarcode> barcodes);

    /**
     * Release access codes for all barcodes marked with "released".
     */
    void secondStageRelease();

    /**
     * Register server connection.
     * 
     * @param baseUrl
     *            server URL
     * @param username
     *            username
     * @param password
     *            password
     * @param defaultPassword
     *            default password
     * @param securityLevel
     *            1 = Local, 2 = Cloud, anything else fails
     * @param uuid
     *            UUID from store
     * @return returns registration status
     */
    RegistrationStatus registerServer(String baseUrl, String username,
            String password, String defaultPassword, int securityLevel,
            String uuid);

}
