/*
 * JAXB-bound column element whose only content is its name attribute; field access binds the
 * private field directly.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A column of an altered table.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Column {

    @XmlAttribute
    private String name;
}
