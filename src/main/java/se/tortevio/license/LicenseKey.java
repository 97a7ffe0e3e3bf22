/*
 * A mutable holder of one license's fields. Lombok gives getters, setters, equals and both
 * constructors. features start as an empty map, and addFeature fills it one entry at a time.
 */
package se.tortevio.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The content of one license, as read from its decrypted JSON form. A license is for one store
 * (store id) or for every store of a chain (chain id); licenseFeatures maps each feature to its
 * value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseKey {

    private String version;

    private Long licenseId;

    private Long licenseEntityId;

    private String createdBy;

    private String licensee;

    private String storeId;

    private byte[] storeHash;

    private String chainId;

    private byte[] chainHash;

    private Date creationDate;

    private Date expiryDate;

    /**
     * The all-args constructor or the setter can make this null, so addFeature creates the map
     * again before putting.
     */
    private Map<LicenseFeature, Long> licenseFeatures = new HashMap<>();

    public void addFeature(LicenseFeature feature, Long value) {
        if (licenseFeatures == null) {
            licenseFeatures = new HashMap<>();
        }
        // A second put for the same feature replaces the earlier value. Example: adding it with 3
        // and then with 5 leaves 5.
        licenseFeatures.put(feature, value);
    }
}
