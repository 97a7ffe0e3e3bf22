/*
 * JAXB-bound element with two boolean attributes, selected and data, both false when absent. Both
 * getters are written by hand with a get prefix.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether a PRC file holds the item configuration (selected) and the item data.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Item {

    @XmlAttribute
    private boolean selected;

    @XmlAttribute
    private boolean data;

    public boolean getSelected() {
        return selected;
    }

    public boolean getData() {
        return data;
    }
}
