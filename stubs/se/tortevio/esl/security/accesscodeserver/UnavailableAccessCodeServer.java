// Stand-in for the access code server, a remote server this build cannot reach (see README).
package se.tortevio.esl.security.accesscodeserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.jpa.entity.EslAccessCode;

/**
 * Stand-in for an access code server, which this build cannot reach: it gives no codes, locks and
 * unlocks nothing, and refuses every registration.
 */
abstract class UnavailableAccessCodeServer implements AccessCodeServerService {

    private static final Logger log = LogManager.getLogger(UnavailableAccessCodeServer.class);

    private final String name;

    UnavailableAccessCodeServer(String name) {
        this.name = name;
    }

    @Override
    public List<EslAccessCode> getAccessCodes(EslBatch batch) {
        log.warn("L80301 : {} access code server not available, no access codes fetched.", name);
        return null;
    }

    @Override
    public Map<String, String> lockAccessCodes(EslBatch batch) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> unlockAccessCodes(EslAccessCodeBatch batch) {
        log.warn("L80302 : {} access code server not available, no access codes released.", name);
        return Collections.emptyMap();
    }

    @Override
    public RegistrationStatus registerServer(String baseUrl, String username, String password, String securityToken,
            String uuid) {
        log.warn("L80303 : {} access code server not available, registration at {} refused.", name, baseUrl);
        return RegistrationStatus.FAILED;
    }
}
