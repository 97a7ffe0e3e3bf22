/*
 * Persists per-page display settings in webpageconfig and adapts them to the shared
 * PageConfiguration interface and to a remote transfer object. Rows can be built from any
 * PageConfiguration through the copy constructor. The named queries look them up or bulk-delete
 * them by page name. The type is stored as the enum constant's name and turned back into the enum
 * whenever it is read.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import se.tortevio.Remote.Remotable;
import se.tortevio.r3_3.remote.web.RemotePageConfig;

@Entity
@Table(name = "webpageconfig")
@NamedQueries({
        // Both queries match on pageName only, so the delete removes every row for that page in
        // one statement.
        @NamedQuery(name = "WebConfigurationQueries.FindConfigurationByPage",
                query = "SELECT p FROM PageConfiguration p WHERE p.pageName = :pageName"),
        @NamedQuery(name = "WebConfigurationQueries.DeleteByPage",
                query = "DELETE FROM PageConfiguration p WHERE p.pageName = :pageName")
})
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PageConfiguration implements se.tortevio.commons.web.PageConfiguration, Remotable<RemotePageConfig> {
    private static final long serialVersionUID = -6411168306542371993L;

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PAGENAME")
    private String pageName;

    // Holds the enum constant's name. getType and getRemoteObject convert it back with valueOf,
    // which throws if the stored text names no constant.
    @Column(name = "TYPE")
    private String type;

    @Column(name = "VISIBLE")
    private boolean visible;

    @Column(name = "ITEMDATA")
    private boolean itemData;

    @Column(name = "EDITABLE")
    private boolean editable;

    // Mapped to the SORT column. As a boxed Integer it may be null when no order is set.
    @Column(name = "SORT")
    private Integer order;

    // Copies every setting except id. Calling name() on the source type throws if that type is
    // null.
    public PageConfiguration(se.tortevio.commons.web.PageConfiguration configuration) {
        this.name     = configuration.getName();
        this.pageName = configuration.getPageName();
        this.type     = configuration.getType().name();
        this.visible  = configuration.isVisible();
        this.itemData = configuration.isItemData();
        this.editable = configuration.isEditable();
        this.order    = configuration.getOrder();
    }

    // The remote object carries the same settings as this row but not the database id.
    @Override
    public RemotePageConfig getRemoteObject() {
        return new RemotePageConfig(this.name, this.pageName, se.tortevio.commons.web.PageConfiguration.Type .valueOf(this.type), this.visible, this.itemData, this.editable,  this.order);
    }

    // Declaring this method stops Lombok from generating a String getter for type, so callers
    // always receive the enum.
    @Override
    public se.tortevio.commons.web.PageConfiguration.Type getType() {
        return se.tortevio.commons.web.PageConfiguration.Type.valueOf(this.type);
    }
}
