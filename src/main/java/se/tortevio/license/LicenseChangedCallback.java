/*
 * Listener interface that is registered with the license service through addListener and called
 * through licenseChanged.
 */
package se.tortevio.license;

public interface LicenseChangedCallback {

    void licenseChanged();
}
