/*
 * Issues random login challenges and accepts tokens that hash a live challenge together with one
 * of the user's API keys. Challenges are indexed three ways under one lock: by username for
 * lookup, by time in a sorted map for expiry, and by instance for the caller's expiry callback.
 * Each call to getLoginChallenge or getUserChallenge first expires challenges older than five
 * minutes. A challenge that is answered successfully has its time reset, so it stays alive while
 * it is in use.
 */
package se.tortevio.esl.usermanagement;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.util.DateTimeService;

@Service("ApiChallengeService")
public class ApiChallengeServiceImpl implements ApiChallengeService {
    private static final Logger log = LogManager.getLogger(ApiChallengeServiceImpl.class);
    /**
     * In milliseconds, this is five minutes since a challenge was created or last answered.
     */
    private static final long LOGIN_CHALLENGE_EXPIRATION = 300000;
    private final DateTimeService dateTimeService;
    private final ApiKeyService apiKeyService;

    /**
     * Holds a set of challenges per username. Challenge does not override equals, so entries are
     * matched by instance.
     */
    private Multimap<String, Challenge> challengeUsers;
    /**
     * Sorted by time, so expireChallenges can take every older key as one headMap range;
     * challengeTimes writes through to this map.
     */
    private SortedMap<Long, Collection<Challenge>> challengeTimesBackingMap = new TreeMap<>();
    private Multimap<Long, Challenge> challengeTimes = Multimaps.newMultimap(challengeTimesBackingMap, ArrayList::new);
    private Map<Challenge, LoginChallengeCallback> callbackMap = new HashMap<>();
    /**
     * Guards all three maps. refreshChallenge takes it again from inside getUserChallenge, which
     * Java monitors allow because they are reentrant.
     */
    private final Object lock = new Object();

    @Autowired
    public ApiChallengeServiceImpl(DateTimeService dateTimeService, ApiKeyService apiKeyService) {
        this.challengeUsers = HashMultimap.create();
        this.dateTimeService = dateTimeService;
        this.apiKeyService = apiKeyService;
    }

    @Override
    public String getLoginChallenge(String username, LoginChallengeCallback callback) {
        expireChallenges();
        SecureRandom rng = new SecureRandom();
        byte[] bytes = new byte[24];
        rng.nextBytes(bytes);
        // URL-safe encoding without padding
        final String finalChallenge = Base64.encodeBase64URLSafeString(bytes).trim();
        long now = dateTimeService.getCurrentTimeMillis();
        final Challenge challenge = new Challenge(username, finalChallenge, now);
        // All three indexes are updated together, so expiry can later remove the challenge from
        // each of them.
        synchronized (lock) {
            challengeUsers.put(username, challenge);
            challengeTimes.put(now, challenge);
            callbackMap.put(challenge, callback);
        }

        return finalChallenge;
    }

    @Override
    public boolean testUserToken(final User user, final String hash) {
        boolean verified = getUserChallenge(user, hash) != null;
        if (!verified) {
            log.warn("L46306 : Invalid authentication token");
        }
        return verified;
    }

    @Override
    public String getUserChallenge(final User user, final String hash) {
        expireChallenges();
        synchronized (lock) {
            final Collection<Challenge> challenges = challengeUsers.get(user.getUsername());
            for (Challenge challenge : challenges) {
                // The key lookup runs while the lock is held, so other challenge calls wait for
                // it.
                if (verifyHash(user, challenge.challenge, hash)) {
                    refreshChallenge(challenge);
                    return challenge.challenge;
                }
            }
        }
        return null;
    }

    private boolean verifyHash(final User user, final String challenge, final String hash) {
        final List<String> apiKeys;
        try {
            apiKeys = apiKeyService.getApiKeys(user.getUsername());
        } catch (ApiKeyNotFoundException e) {
            // A user with no API keys cannot answer any challenge.
            return false;
        }
        // The expected token is standard Base64 of SHA-256 over the challenge's UTF-8 bytes
        // followed by the key's. Both sides are trimmed before comparing, and a match with any one
        // of the user's keys is enough.
        for (String apiKey : apiKeys) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(challenge.getBytes(Charsets.UTF_8));
                md.update(apiKey.getBytes(Charsets.UTF_8));
                final byte[] calculatedHash = md.digest();
                final String calculatedHashString = Base64.encodeBase64String(calculatedHash).trim();
                final String paramHashTrim = hash.trim();
                if (calculatedHashString.equals(paramHashTrim)) {
                    return true;
                }
            } catch (NoSuchAlgorithmException | ApiKeyNotFoundException e) {
                // return false in any error case instead of throwing an exception
                return false;
            }
        }
        return false;
    }

    private void refreshChallenge(final Challenge challenge) {
        synchronized (lock) {
            // The old entry must be removed using the old timestamp before the challenge is
            // re-keyed under the new time, which moves it out of the expiry range.
            challengeTimes.remove(challenge.timestamp, challenge);
            challenge.timestamp = dateTimeService.getCurrentTimeMillis();
            challengeTimes.put(challenge.timestamp, challenge);
        }
    }

    private void expireChallenges() {

        synchronized (lock) {
            long start = dateTimeService.getCurrentTimeMillis() - LOGIN_CHALLENGE_EXPIRATION;

            // headMap excludes start itself, so only challenges stamped strictly before now minus
            // five minutes expire. With now at 1,000,000, a challenge at 700,000 stays and one at
            // 699,999 goes.
            Map<Long, Collection<Challenge>> expiredView = challengeTimesBackingMap.headMap(start);
            // The view is backed by the map, so collect the keys first and remove them afterwards.
            Collection<Long> toRemove = new ArrayList<>();
            for (Map.Entry<Long, Collection<Challenge>> entry : expiredView.entrySet()) {
                toRemove.add(entry.getKey());
                for (final Challenge challenge : entry.getValue()) {
                    challengeUsers.remove(challenge.user, challenge);
                    // Callbacks run while the lock is still held.
                    final LoginChallengeCallback callback = callbackMap.remove(challenge);
                    if (callback != null) {
                        callback.expired(challenge.challenge);
                    }
                }
            }
            toRemove.forEach(challengeTimesBackingMap::remove);
        }
    }

    @AllArgsConstructor
    private static class Challenge {
        String user;
        String challenge;
        long timestamp;
    }

}
