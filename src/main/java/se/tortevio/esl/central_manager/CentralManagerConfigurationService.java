/*
 * Contract for starting a background check of the store configuration against the Central Manager.
 */
package se.tortevio.esl.central_manager;

public interface CentralManagerConfigurationService {
    void synchronizeConfigurationAsync();
}
