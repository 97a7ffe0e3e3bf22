/*
 * Issues random login tokens, stores them as repository entities keyed by the token string, and
 * checks them against the owning username and a configurable maximum age. getLoginToken saves a
 * new entity stamped with the current time. validateToken looks the entity up by token and accepts
 * it only while creation time plus LOGIN_TOKEN_MAXIMUM_AGE_MINUTES has not passed.
 * cleanupExpiredTokens gives the repository the matching cutoff date. Both age checks read the
 * parameter at call time, so changing it also affects tokens that already exist.
 */
package se.tortevio.esl.usermanagement;

import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.usermanagement.UserLoginTokenEntity;
import se.tortevio.jpa.repositories.usermanagement.UserLoginTokenRepository;

@Service
public class LoginTokenServiceImpl implements LoginTokenService {

    private final UserLoginTokenRepository userLoginTokenRepository;

    private final SystemParameterInternal systemParameter;

    @Autowired
    public LoginTokenServiceImpl(final UserLoginTokenRepository userLoginTokenRepository, final SystemParameterInternal systemParameter) {
        this.userLoginTokenRepository = userLoginTokenRepository;
        this.systemParameter = systemParameter;
    }

    @Override
    @Transactional
    public String getLoginToken(final String username) {
        // A random UUID string serves as both the token and its lookup key, and the username is
        // stored exactly as given, without any check.
        final UserLoginTokenEntity entity = new UserLoginTokenEntity(UUID.randomUUID().toString(), new Date(), username);

        userLoginTokenRepository.save(entity);

        return entity.getToken();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean validateToken(final String username, final String token) {
        final UserLoginTokenEntity entity = userLoginTokenRepository.findOne(token);

        if (entity == null) {
            return false;
        }

        if (!entity.getUsername().equals(username)) {
            return false;
        }

        // Minutes are converted to milliseconds, so with a 30 minute limit a token created at
        // 12:00:00 is still accepted at exactly 12:30:00.
        if (entity.getDateCreated().getTime() + systemParameter.getLong(SystemParameters.LOGIN_TOKEN_MAXIMUM_AGE_MINUTES) * 60 * 1000 >= System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    @Override
    @Transactional
    public void cleanupExpiredTokens() {
        final long tokenMaximumAgeMinutes = systemParameter.getLong(SystemParameters.LOGIN_TOKEN_MAXIMUM_AGE_MINUTES);
        final long oldestAcceptableDate = System.currentTimeMillis() - (tokenMaximumAgeMinutes * 60 * 1000);
        final Date date = new Date(oldestAcceptableDate);

        userLoginTokenRepository.cleanupExpiredTokens(date);
    }

}
