/*
 * Internal view of the page configuration service; it adds no methods of its own.
 */
package se.tortevio.webserver;

public interface PageConfigurationServiceInternal extends PageConfigurationService {
}
