/*
 * Holds one web UI setting row in the webuiconfig table: a category kept as text, a key, a value
 * and an ordinal. Rows are built from a commons UiConfiguration plus a separate value and ordinal,
 * then read back through getters.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import se.tortevio.commons.web.ConfigurationCategory;

@Entity
@Table(name = "webuiconfig")
public class UiConfiguration {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    @JsonIgnore
    private int id;
    @Column(name = "CATEGORY")
    private String category;
    @Column(name = "KEYNAME")
    private String key;
    @Column(name = "VALUE")
    private String value;
    @Column(name = "ORDINAL")
    private int ordinal;

    public ConfigurationCategory getCategory() {
        // The stored text is converted with valueOf on every call, not when the row is loaded.
        return ConfigurationCategory.valueOf(category);
    }

    public UiConfiguration(se.tortevio.commons.web.UiConfiguration from, String value, int ordinal) {
        category = from.getCategory().getName();
        key = from.getKey();
        this.value = value;
        this.ordinal = ordinal;
    }

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public UiConfiguration() {
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
