/*
 * License operations: adding a license from a key string, removing one by id or removing all,
 * checking a feature or reading its value, and listing license keys by state along with feature
 * info.
 */
package se.tortevio.license;

import java.util.Set;

public interface LicenseService {

    LicenseAddResponse addLicense(String key);
    
    void removeLicense(Long id);

    boolean hasFeature(LicenseFeature feature);
    
    long getFeatureValue(LicenseFeature f);

    Set<LicenseKey> getAllNonActiveLicenseKeys();
    
    Set<LicenseKey> getAllInvalidLicenseKeys();
    
	void removeAllLicenses();
    
    void checkForValidLicense();
    
    Set<LicenseKey> getAllActiveLicenseKeys();
    
    LicenseKey getChainLicense();
    
    Set<LicenseFeatureInfo> getLicenseFeatures();
}
