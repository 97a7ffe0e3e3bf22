/*
 * Answers whether the license grants a given feature.
 */
package se.tortevio.esllicense;

import se.tortevio.license.LicenseFeature;

/**
 * The license lookup the ESL field generation makes.
 */
public interface EslLicenseService {

    boolean hasFeature(LicenseFeature feature);
}
