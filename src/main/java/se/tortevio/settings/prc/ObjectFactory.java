/*
 * Its only factory method creates an empty Prcconfig, the root type of this package.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXBContext.newInstance("se.tortevio.settings.prc") find the classes of this package.
 */
@XmlRegistry
public class ObjectFactory {

    public Prcconfig createPrcconfig() {
        return new Prcconfig();
    }
}
