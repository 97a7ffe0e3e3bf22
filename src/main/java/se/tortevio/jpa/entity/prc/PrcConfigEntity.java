/*
 * Stores a PricerPrcConfiguration as one prc_config row plus three child tables, each tied to the
 * row by CONFIG_ID, and rebuilds the model from it again. The constructor that takes a
 * configuration and the update method both copy every model field onto the entity. convertToModel
 * does the reverse. Extra files are kept as absolute path strings and become File objects again on
 * the way back.
 */
package se.tortevio.jpa.entity.prc;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.jpa.converter.PrcConfigChoiceConverter;
import se.tortevio.jpa.converter.PrcTypeConverter;
import se.tortevio.jpa.converter.PrcVersionConverter;

@Entity
@Table(name = "prc_config")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrcConfigEntity implements Serializable {

    /**
     * Assigned on persist by the named generator; update never writes it, so applying a new
     * configuration to a loaded entity keeps the same row.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    /**
     * PrcVersionConverter maps between the enum and the column value.
     */
    @Column(name = "VERSION")
    @Convert(converter = PrcVersionConverter.class)
    private PricerPrcConfiguration.PrcVersion version;

    @Column(name = "TYPE")
    @Convert(converter = PrcTypeConverter.class)
    private PricerPrcConfiguration.PrcType type;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Boxed Boolean, so a row can hold null here.
     */
    @Column(name = "DUMMY")
    private Boolean dummy;

    /**
     * One PRC_CONFIG_CHOICES row per choice, with the value written through
     * PrcConfigChoiceConverter; the eager fetch loads it together with the config row.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "PRC_CONFIG_CHOICES", joinColumns = @JoinColumn(name = "CONFIG_ID"))
    @Column(name = "CHOICE")
    @Enumerated(EnumType.STRING)
    @Convert(converter = PrcConfigChoiceConverter.class)
    private List<PricerPrcConfiguration.ConfigChoice> choices;

    /**
     * One PRC_CONFIG_EXTRA_TABLES row per table name, loaded eagerly.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "PRC_CONFIG_EXTRA_TABLES", joinColumns = @JoinColumn(name = "CONFIG_ID"))
    @Column(name = "TABLE_NAME")
    private List<String> extraTables;

    /**
     * File paths as text, since a File cannot be stored directly; one row per file.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "PRC_CONFIG_EXTRA_FILES", joinColumns = @JoinColumn(name = "CONFIG_ID"))
    @Column(name = "FILE_NAME")
    private List<String> extraFiles;

    /**
     * Fills every field except id through update, leaving id to the generator on persist.
     */
    public PrcConfigEntity(PricerPrcConfiguration configuration) {
        update(configuration);
    }

    public void update(PricerPrcConfiguration configuration) {
        version = configuration.getVersion();
        type = configuration.getType();
        name = configuration.getName();
        description = configuration.getDescription();
        dummy = configuration.isDummy();
        choices = configuration.getChoices();
        extraTables = configuration.getExtraDbTables();
        // Each File is turned into its absolute path, so a relative file such as x.dat is stored
        // as the current working directory joined with x.dat, and a later working-directory change
        // does not affect it.
        extraFiles = configuration.getExtraFiles().stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
    }

    /**
     * The constructor covers name, description, type, choices, tables and files; version and dummy
     * are set afterwards through setters.
     */
    public PricerPrcConfiguration convertToModel() {
        // Stored path strings are wrapped back into File objects, one per entry, in stored order.
        PricerPrcConfiguration configuration = new PricerPrcConfiguration(name, description, type, choices, extraTables,
                extraFiles.stream().map(File::new).collect(Collectors.toList()));
        configuration.setVersion(version);
        configuration.setDummy(dummy);
        return configuration;
    }
}
