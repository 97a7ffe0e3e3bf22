/*
 * Batch calls against an access code server. getAccessCodes fetches codes by barcode and
 * lockAccessCodes reserves them for the store. unlockAccessCodes returns released codes, taking
 * code entities rather than barcodes. registerServer sets up the connection from a base URL,
 * credentials, token and uuid, and reports the outcome as a registration status.
 */
package se.tortevio.esl.security.accesscodeserver;

import java.util.List;
import java.util.Map;

import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.jpa.entity.EslAccessCode;

/**
 * An access code server: it hands out the access codes of labels and keeps them locked to this
 * store until they are released. The lock and unlock answers map each barcode to "OK" or "NOK".
 */
public interface AccessCodeServerService {

    /**
     * Returns the codes of the batch's labels, or null when the server gave none; a code the
     * server could not give is null.
     */
    List<EslAccessCode> getAccessCodes(EslBatch batch);

    Map<String, String> lockAccessCodes(EslBatch batch);

    Map<String, String> unlockAccessCodes(EslAccessCodeBatch batch);

    RegistrationStatus registerServer(String baseUrl, String username, String password, String securityToken,
            String uuid);
}
