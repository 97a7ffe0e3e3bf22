/*
 * JAXB-bound element with a path attribute and a script flag that is false when absent; getScript
 * is written by hand with a get prefix.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * A file that goes into a PRC file; script marks a database script.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Prcfile {

    @XmlAttribute
    private String path;

    @XmlAttribute
    private boolean script;

    public boolean getScript() {
        return script;
    }
}
