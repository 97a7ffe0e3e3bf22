/*
 * JPA entity for one printer model setting: whether it is the default, the model number, the
 * printer name, the owning host and a sticker size. It owns the foreign keys to both the host and
 * the sticker size, and it can be built from any implementation of the shared web
 * PrintModelConfiguration interface. For remote callers it is turned into a RemotePrintModel.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.tortevio.Remote.Remotable;
import se.tortevio.serverapi.print.RemotePrintModel;

@NamedQueries({
    // Bulk JPQL delete; like the host delete, it bypasses cascades and the persistence context.
    @NamedQuery(name = PrintConfigurationQueries.DELETE_ALL_MODELS,
        query = "DELETE FROM PrintModelConfiguration")
})
@Entity
@Table(name = "printmodelconfiguration")
@Getter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({"id", "defaultModel", "model", "printer",
    "printHostConfiguration", "stickerSize"}) }))
@NoArgsConstructor
public class PrintModelConfiguration implements se.tortevio.commons.web.PrintModelConfiguration, Remotable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "DEFAULT_MODEL")
    @Setter
    private boolean defaultModel;

    @Column(name = "MODEL")
    @Setter
    private int model;

    @Column(name = "PRINTER")
    @Setter
    private String printer;

    // CascadeType.ALL means persisting, merging or removing a model is carried through to its
    // host.
    @ManyToOne(cascade = CascadeType.ALL, targetEntity = PrintHostConfiguration.class)
    @JoinColumn(name = "PRINTHOST_ID")
    @Setter
    private se.tortevio.commons.web.PrintHostConfiguration printHostConfiguration;

    // Has no cascade, so the referenced StickerSize is not saved along with the model.
    @ManyToOne(targetEntity = StickerSize.class)
    @JoinColumn(name = "STICKERSIZE_ID")
    @Setter
    private se.tortevio.commons.web.StickerSize stickerSize;

    // Copies the flag, model, printer and sticker size reference; the id and host are left unset.
    public PrintModelConfiguration(se.tortevio.commons.web.PrintModelConfiguration printModelConfiguration) {
        this.defaultModel = printModelConfiguration.isDefaultModel();
        this.model = printModelConfiguration.getModel();
        this.printer = printModelConfiguration.getPrinter();
        this.stickerSize = printModelConfiguration.getStickerSize();
    }

    @Override
    public Serializable getRemoteObject() {
        // Wraps this entity in a RemotePrintModel.
        return new RemotePrintModel(this);
    }
}
