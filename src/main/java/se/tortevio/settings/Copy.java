/*
 * JAXB-bound copy element. Field access binds the private name attribute directly, without going
 * through the Lombok accessors.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A file or folder that a PRC section copies; the name is its path.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Copy {

    @XmlAttribute
    private String name;
}
