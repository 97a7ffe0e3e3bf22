/*
 * JAXB-bound element. The name comes from an attribute, and each repeated column child becomes a
 * Column in the list, in document order.
 */
package se.tortevio.settings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.Setter;

/**
 * A table of a PRC section whose listed columns are altered.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Altertable {

    @XmlAttribute
    private String name;

    /**
     * Starts empty, so an element without column children gives an empty list, not null.
     */
    @XmlElement(name = "column")
    private List<Column> column = new ArrayList<>();
}
