/*
 * Unchecked, so annotated methods need not declare it. The message and getFeature both name the
 * missing feature.
 */
package se.tortevio.license;

/**
 * Thrown when a method needs a feature that no active license holds.
 */
public class NotLicensedException extends RuntimeException {

    private final LicenseFeature feature;

    public NotLicensedException(LicenseFeature feature) {
        // name() is the constant name, such as FEATURE_SMART_POSTER. A null feature throws
        // NullPointerException here.
        super("License feature " + feature.name() + " is not available");
        this.feature = feature;
    }

    public LicenseFeature getFeature() {
        return feature;
    }
}
