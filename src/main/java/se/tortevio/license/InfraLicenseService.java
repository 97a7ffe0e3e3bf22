/*
 * License service that reacts to license changes and to base stations being added or removed,
 * started by init.
 */
package se.tortevio.license;

import se.tortevio.infrastructure.InfrastructureServiceInternal;

public interface InfraLicenseService extends LicenseChangedCallback, InfrastructureServiceInternal.BasestationAddRemoveCallback {
    void init();
}
