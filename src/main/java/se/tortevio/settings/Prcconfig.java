/*
 * JAXB root for a PRC configuration in this package. The name attribute and the repeated section
 * children bind directly to the fields.
 */
package se.tortevio.settings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * A PRC configuration: its name and the sections that make up the PRC file.
 */
@Getter
@Setter
@XmlRootElement(name = "prcconfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class Prcconfig {

    @XmlAttribute
    private String name;

    /**
     * Each section element becomes a Section, in document order. The list starts empty, so a file
     * without sections gives an empty list.
     */
    @XmlElement(name = "section")
    private List<Section> section = new ArrayList<>();
}
