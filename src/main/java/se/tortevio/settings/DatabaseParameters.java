/*
 * JAXB-bound connection settings. With field access and no element annotations, each field maps to
 * a child element of the same name.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection settings of the database. The JDBC address is url + databaseAddress + ":" + port +
 * "/" + database, e.g. "jdbc:mysql:" + "//127.0.0.1" + ":3306/" + "pricer".
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseParameters {

    private String driver;

    private String url;

    private String databaseAddress;

    /**
     * Left at 0 when absent from the XML, and likewise for the other int fields.
     */
    private int port;

    private String database;

    private String user;

    private String password;

    private int maxConnections;

    private String encodingType;

    /** Unset counts as off. */
    private Boolean connectionTracking;

    private int numRetryConnLost;
}
