/*
 * Sorts license key statistics into active, inactive and invalid sets; Lombok generates accessors,
 * equals and hashCode for both classes.
 */
package se.tortevio.statistics.data;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.license.LicenseFeature;

@Data
public class StatisticsLicenses {
    /**
     * Set membership relies on the generated equals and hashCode over every field, so changing an
     * element after insertion may strand it in a hash-based set.
     */
    Set<LicenseKeyStatistics> active;
    Set<LicenseKeyStatistics> inactive;
    Set<LicenseKeyStatistics> invalid;

    @Data
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "licenseEntityId",
            "createdBy", "licensee", "storeId", "storeHash", "chainId", "chainHash",
            "creationDate", "expiryDate", "licenseFeatures"})))
    public static class LicenseKeyStatistics {
        private long id;
        private long licenseEntityId;
        private String createdBy;
        private String licensee;
        private String storeId;
        private byte[] storeHash;
        private String chainId;
        private byte[] chainHash;
        private Date creationDate;
        private Date expiryDate;
        private Map<LicenseFeature, Long> licenseFeatures;
    }
}
