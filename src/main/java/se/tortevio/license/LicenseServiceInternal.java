package se.tortevio.license;

/**
 * Internal operations: rebuilding the license cache and registering license change listeners.
 */
public interface LicenseServiceInternal extends LicenseService {

    /**
     * Rebuilds the license map.
     */
    void rebuildLicense();

	/**
	 * Adds a listener which gets notified when a new license is added or removed.
	 *
	 * @param callback licenseChanged will be called when the license value changes
	 */
	void addListener(LicenseChangedCallback callback);
}
