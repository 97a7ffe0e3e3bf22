/*
 * Read-only view of a print host, which reaches the printer for each label model through its list
 * of PrintModelConfiguration entries.
 */
package se.tortevio.commons.web;

import java.util.List;

/**
 * A host that prints stickers, with its printer per label model.
 */
public interface PrintHostConfiguration {

    int getId();

    String getHostname();

    String getLinkDepartment();

    String getAlias();

    List<PrintModelConfiguration> getPrintModelConfigurations();
}
