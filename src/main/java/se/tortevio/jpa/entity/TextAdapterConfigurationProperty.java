package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.textfileadaptor.FieldProperty;

/**
 * One field mapping row belonging to a TextAdapterConfiguration. The back-reference is left out of
 * toString, equals, hashCode and JSON, because the parent includes this list in its own. Including
 * it here would recurse between the two without end.
 */
@Entity
@Table(name = "TEXTADAPTERFIELDPROPERTIES")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TextAdapterConfigurationProperty implements Serializable {

    /**
     * Table id
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    @JsonIgnore
    private Long id;
    /**
     * The configuration that this property belongs to
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TABID")
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private TextAdapterConfiguration configuration;
    /**
     * The name of the itemproperty
     */
    @Column(name = "ITEMPROPERTY")
    private String itemProperty;
    /**
     * TRUE if the field is a number type
     */
    @Column(name = "ISNUMERIC")
    private boolean isNumeric;
    /**
     * The field expression
     */
    @Column(name = "FIELDEXPRESSION")
    private String fieldExpression;
    /**
     * TRUE if dots and comma should be ignored
     */
    @Column(name = "IGNOREDOTCOMMA")
    private boolean ignoreDotComma;
    /**
     * The SIC separator of the field
     */
    @Column(name = "SICSEPARATOR")
    private String sicSeparator;

    /**
     * Constructs a new instance of this class
     * @param fieldProperty the field property to map values from
     */
    public TextAdapterConfigurationProperty(FieldProperty fieldProperty) {
        // The configuration and id are left null here. The caller must set the configuration
        // before saving, or the row has no TABID.
        itemProperty = fieldProperty.getItemProperty();
        isNumeric = fieldProperty.isNumeric();
        fieldExpression = fieldProperty.getFieldExpression();
        ignoreDotComma = fieldProperty.isIgnoreDotComma();
        sicSeparator = fieldProperty.getSicSeparator();
    }
}
