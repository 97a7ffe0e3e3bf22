/*
 * Two string constants, each a name for a query keyed by page.
 */
package se.tortevio.jpa.entity;

public interface WebConfigurationQueries {
    String CONFIGURATION_BY_PAGE = "WebConfigurationQueries.FindConfigurationByPage";
    String DELETE_BY_PAGE = "WebConfigurationQueries.DeleteByPage";
}
