/*
 * Spring Data repository for login tokens keyed by a String id, with a bulk delete that clears
 * tokens created before a cutoff.
 */
package se.tortevio.jpa.repositories.usermanagement;

import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import se.tortevio.jpa.entity.usermanagement.UserLoginTokenEntity;

public interface UserLoginTokenRepository extends CrudRepository<UserLoginTokenEntity, String> {
    /**
     * Tokens created exactly at keepNewerThan survive the strict comparison; the bulk delete needs
     * a transaction and does not update entities already loaded.
     */
    @Modifying
    @Query("DELETE FROM UserLoginTokenEntity u WHERE u.dateCreated < :keepNewerThan")
    void cleanupExpiredTokens(@Param("keepNewerThan") Date keepNewerThan);
}
