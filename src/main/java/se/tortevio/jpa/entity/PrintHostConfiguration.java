/*
 * JPA entity for a print host, holding hostname, link department, alias and the print model
 * configurations that belong to it. It implements the shared web PrintHostConfiguration interface
 * and Remotable, so it can be built from any other implementation of that interface and turned
 * into a RemotePrintHost for remote callers. The host side does not own the model relation; the
 * join column lives on PrintModelConfiguration.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.tortevio.Remote.Remotable;
import se.tortevio.serverapi.print.RemotePrintHost;

@NamedQueries({
    // A bulk JPQL delete runs directly in the database, so it skips cascades and does not update
    // entities already loaded in the persistence context.
    @NamedQuery(name = PrintConfigurationQueries.DELETE_ALL_HOSTS,
        query = "DELETE FROM PrintHostConfiguration")
})
@Entity
@Table(name = "printhostconfiguration")
@Getter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({"id", "hostname", "linkDepartment", "alias", "printModelConfigurations"}) }))
@NoArgsConstructor
public class PrintHostConfiguration implements se.tortevio.commons.web.PrintHostConfiguration, Remotable,
                                               Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "HOSTNAME")
    @Setter
    private String hostname;

    @Column(name = "LINK_DEPARTMENT")
    @Setter
    private String linkDepartment;

    @Column(name = "ALIAS")
    @Setter
    private String alias;

    // Loaded eagerly with the host and ordered so the default model comes first, followed by the
    // rest by ascending id.
    @OneToMany(mappedBy = "printHostConfiguration", fetch = FetchType.EAGER, targetEntity = PrintModelConfiguration
        .class)
    @OrderBy("defaultModel DESC, id ASC")
    @Setter
    private List<se.tortevio.commons.web.PrintModelConfiguration> printModelConfigurations;

    // Copies the three text fields and rebuilds each model through the PrintModelConfiguration
    // copy constructor; the id is left for the generator.
    public PrintHostConfiguration(se.tortevio.commons.web.PrintHostConfiguration printHostConfiguration) {
        this.hostname = printHostConfiguration.getHostname();
        this.linkDepartment = printHostConfiguration.getLinkDepartment();
        this.alias = printHostConfiguration.getAlias();

        printModelConfigurations = new ArrayList<>();

        // A null model list from the source throws NullPointerException here; an empty list gives
        // an empty one.
        for (se.tortevio.commons.web.PrintModelConfiguration printModelConfiguration :
            printHostConfiguration.getPrintModelConfigurations()) {

            printModelConfigurations.add(new PrintModelConfiguration(printModelConfiguration));
        }
    }

    @Override
    public Serializable getRemoteObject() {
        // Wraps this entity in a RemotePrintHost.
        return new RemotePrintHost(this);
    }
}
