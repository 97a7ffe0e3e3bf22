/*
 * Contract for reading and replacing the list of configuration entries stored for one named page.
 */
package se.tortevio.webserver;

import java.util.List;

import se.tortevio.commons.web.PageConfiguration;

public interface PageConfigurationService {
    List<? extends PageConfiguration> getPageConfiguration(String page);
    void savePageConfiguration(String page, List<? extends PageConfiguration> pageConfig);
}
