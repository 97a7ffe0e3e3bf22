/*
 * Factory methods for the two root types, DatabaseConfiguration and Prcconfig; each returns a new
 * empty instance.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXBContext.newInstance("se.tortevio.settings") find the classes of this package.
 */
@XmlRegistry
public class ObjectFactory {

    public DatabaseConfiguration createDatabaseConfiguration() {
        return new DatabaseConfiguration();
    }

    public Prcconfig createPrcconfig() {
        return new Prcconfig();
    }
}
