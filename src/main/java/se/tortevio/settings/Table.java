/*
 * JAXB-bound table element with a name and three boolean attributes; any attribute that is absent
 * leaves false.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A table of a PRC section: whether the script drops it, creates it and holds its data.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Table {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private boolean droptable;

    @XmlAttribute
    private boolean createtable;

    @XmlAttribute
    private boolean data;

    /**
     * Written by hand so the getter is named getDroptable rather than Lombok's boolean default
     * isDroptable; the same holds for the two getters below.
     */
    public boolean getDroptable() {
        return droptable;
    }

    public boolean getCreatetable() {
        return createtable;
    }

    public boolean getData() {
        return data;
    }
}
