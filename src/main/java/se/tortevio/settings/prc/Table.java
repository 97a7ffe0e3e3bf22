/*
 * JAXB-bound table element whose only content is its name attribute, unlike the settings Table
 * with its drop, create and data flags.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A database table that goes into a PRC file.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Table {

    @XmlAttribute
    private String name;
}
