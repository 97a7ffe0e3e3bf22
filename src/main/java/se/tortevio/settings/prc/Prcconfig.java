/*
 * JAXB root for what a PRC file holds. Files and tables sit inside files and tables wrapper
 * elements that hold repeated prcfile and table children. esl and item are single optional
 * elements.
 */
package se.tortevio.settings.prc;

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
 * What a PRC file holds: its files, its tables, and whether ESL and item data go in.
 */
@Getter
@Setter
@XmlRootElement(name = "prcconfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class Prcconfig {

    @XmlAttribute
    private String name;

    /**
     * Starts as an empty wrapper, so the inner list can be read without a null check when the file
     * has no files element.
     */
    private Files files = new Files();

    private Tables tables = new Tables();

    /**
     * No default: null when the file has no esl element; the same holds for item.
     */
    private Esl esl;

    private Item item;

    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Files {
        /**
         * The child element name prcfile comes from this field name.
         */
        private List<Prcfile> prcfile = new ArrayList<>();
    }

    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Tables {
        private List<Table> table = new ArrayList<>();
    }
}
