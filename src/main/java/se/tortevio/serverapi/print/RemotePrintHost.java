/*
 * Builds a serializable snapshot of a PrintHostConfiguration for remote clients. The copying
 * constructor takes the host fields and then wraps every model configuration in a
 * RemotePrintModel, so the list holds only serializable copies and not the source objects.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;

/**
 * Serializable copy of a print host and its model configurations, handed to remote clients.
 */
@Data
public class RemotePrintHost implements PrintHostConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private String hostname;

    private String linkDepartment;

    private String alias;

    /**
     * Declared with the interface type; the copying constructor fills it only with
     * RemotePrintModel objects.
     */
    private List<PrintModelConfiguration> printModelConfigurations;

    public RemotePrintHost(String hostname, String linkDepartment, String alias,
            List<PrintModelConfiguration> printModelConfigurations) {
        this.hostname = hostname;
        this.linkDepartment = linkDepartment;
        this.alias = alias;
        this.printModelConfigurations = printModelConfigurations;
    }

    public RemotePrintHost(PrintHostConfiguration configuration) {
        // A fresh ArrayList is passed so the loop below can add to it, because the four-argument
        // constructor stores whatever list it is given.
        this(configuration.getHostname(), configuration.getLinkDepartment(), configuration.getAlias(),
                new ArrayList<>());
        // The delegated constructor takes no id, so it is set afterwards; the four-argument
        // constructor leaves it at 0.
        this.id = configuration.getId();
        // An empty source list gives an empty copy; a null one throws NullPointerException here.
        for (PrintModelConfiguration model : configuration.getPrintModelConfigurations()) {
            printModelConfigurations.add(new RemotePrintModel(model));
        }
    }
}
