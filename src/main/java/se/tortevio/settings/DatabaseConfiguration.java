/*
 * JAXB root for the database settings file, using field access. It nests the connection parameters
 * and an optional backup block. The backup fields have no element annotations, so each one maps to
 * a child element of the same name, such as mysqlbinpath.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Root of config/DatabaseConfiguration.xml: how to reach the database and where its backups go.
 */
@Getter
@Setter
@XmlRootElement(name = "DatabaseConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseConfiguration {

    /**
     * DatabaseParameters has no root annotation of its own, so it is read only as this nested
     * element.
     */
    @XmlElement(name = "DatabaseParameters", required = true)
    private DatabaseParameters databaseParameters;

    /**
     * Null when the file has no DatabaseBackup element.
     */
    @XmlElement(name = "DatabaseBackup")
    private DatabaseBackup databaseBackup;

    /**
     * Where database backups are written and how many are kept.
     */
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DatabaseBackup {

        /** Full path of a backup file; its folder is the backup folder. */
        private String databaseBackupFullFilePath;

        /** Folder of the database client programs (mysqldump). */
        private String mysqlbinpath;

        /**
         * Left at 0 when the element is absent.
         */
        private int numberOfBackupsSaved;

        /** Print batches older than this many days are purged. */
        private int printOverlayPurgeDays;
    }
}
