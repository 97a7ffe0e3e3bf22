/*
 * JAXB-bound element with one boolean data attribute, false when absent. Its getter uses a get
 * prefix instead of Lombok's is prefix.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether a PRC file holds the ESL data.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Esl {

    @XmlAttribute
    private boolean data;

    public boolean getData() {
        return data;
    }
}
