/*
 * Groups three kinds of child elements, table, altertable and copy. Each kind is collected into
 * its own list in document order.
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
 * A named part of a PRC configuration: tables to dump, tables to alter and files to copy.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Section {

    @XmlAttribute
    private String name;

    /**
     * The lists start empty, so a child kind that is missing from the file gives an empty list
     * rather than null.
     */
    @XmlElement(name = "table")
    private List<Table> table = new ArrayList<>();

    @XmlElement(name = "altertable")
    private List<Altertable> altertable = new ArrayList<>();

    @XmlElement(name = "copy")
    private List<Copy> copy = new ArrayList<>();
}
