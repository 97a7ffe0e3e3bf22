/*
 * Checks licensing from two sides. First, LicenseServiceImpl built on proxies with an empty
 * license table falls back to one default license with no extended functionality. Second, the
 * Jackson setup used for decrypted licenses reads a LicenseKey while dropping unknown fields and
 * unknown feature names. The alert proxy records every alert passed to addOrRemoveAlert in
 * raisedAlerts, so the alerts raised while building and querying the service can be counted.
 */
package se.tortevio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.LicenseRepository;
import se.tortevio.serverapi.enums.AlertName;

public class LicenseServiceImplTest {

    /**
     * This is an instance field, and JUnit makes a new instance per test method, so each test
     * starts with an empty list.
     */
    private final List<ServerAlert> raisedAlerts = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * findAll answers an empty list, so there are no license rows. getString answers "store-1" for
     * any parameter, which becomes the default license's store id.
     */
    private LicenseServiceImpl serviceWithoutLicenses() {
        LicenseRepository repo = proxy(LicenseRepository.class,
                (p, m, a) -> "findAll".equals(m.getName()) ? Collections.emptyList() : null);
        SystemParameterInternal params = proxy(SystemParameterInternal.class,
                (p, m, a) -> "getString".equals(m.getName()) ? "store-1" : null);
        ServerAlertServiceInternal alerts = proxy(ServerAlertServiceInternal.class, (p, m, a) -> {
            if ("addOrRemoveAlert".equals(m.getName())) {
                raisedAlerts.add((ServerAlert) a[0]);
            }
            // Boolean methods get FALSE because a null return cannot be unboxed to a primitive.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        return new LicenseServiceImpl(repo, params, alerts);
    }

    @Test
    public void withoutLicenseRowsTheDefaultLicenseLeavesOutExtendedFunctionalityAndItsDependencies() {
        LicenseServiceImpl service = serviceWithoutLicenses();

        assertEquals(1, service.getAllActiveLicenseKeys().size());
        assertEquals("store-1", service.getAllActiveLicenseKeys().iterator().next().getStoreId());
        // Every feature that FEATURE_EXTENDED_FUNCTIONALITY depends on must be off too; the
        // feature's name is the assertion message, so a failure names it.
        for (LicenseFeature dependency : LicenseFeature.FEATURE_EXTENDED_FUNCTIONALITY.getFeatureDependencies().keySet()) {
            assertFalse(dependency.name(), service.hasFeature(dependency));
        }
        assertFalse(service.hasFeature(LicenseFeature.HIDDEN_FEATURE_API_LINK));
        assertFalse(service.hasFeature(LicenseFeature.FEATURE_EXTENDED_FUNCTIONALITY));
        assertFalse(service.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0));
        // Value features still get defaults without a license: 1 for task management and 50 for
        // update speed.
        assertEquals(1L, service.getFeatureValue(LicenseFeature.FEATURE_TASK_MANAGEMENT));
        assertEquals(50L, service.getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED));
        // The default license alone counts as unlicensed.
        assertEquals(1, raisedAlerts.size());
        assertEquals(AlertName.License, raisedAlerts.get(0).getName());
    }

    @Test
    public void licenseJsonKeepsKnownFeatureIdsAndDropsUnknownOnes() throws Exception {
        // The same mapper setup LicenseCryptoUtils reads a decrypted license with.
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown top-level fields such as somethingNew are ignored instead of failing the read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule("LicenseModule", new Version(1, 0, 0, null));
        // The deserializer is registered for Map, so it reads the licenseFeatures object into a
        // map keyed by LicenseFeature.
        module.addDeserializer(Map.class, new LicenseFeatureDeserializer());
        objectMapper.registerModule(module);

        LicenseKey key = objectMapper.readValue("{\"version\":\"1\",\"licenseId\":7,\"storeId\":\"store-1\","
                + "\"expiryDate\":2046009600000,\"somethingNew\":true,"
                + "\"licenseFeatures\":{\"FEATURE_TASK_MANAGEMENT\":3,\"FEATURE_NOT_KNOWN\":5}}", LicenseKey.class);

        assertEquals(Long.valueOf(7), key.getLicenseId());
        // expiryDate is read as epoch milliseconds.
        assertEquals(2046009600000L, key.getExpiryDate().getTime());
        // Only FEATURE_TASK_MANAGEMENT survives; FEATURE_NOT_KNOWN, which resolve maps to null, is
        // dropped rather than kept under a null key.
        assertEquals(1, key.getLicenseFeatures().size());
        assertEquals(Long.valueOf(3), key.getLicenseFeatures().get(LicenseFeature.FEATURE_TASK_MANAGEMENT));
        assertTrue(LicenseFeature.isMember("FEATURE_TASK_MANAGEMENT"));
        assertNull(LicenseFeature.resolve("FEATURE_NOT_KNOWN"));
    }
}
