/*
 * Lombok @Data supplies accessors and toString. Because equals and hashCode use only type and
 * name, wrappers that differ in checksum, content type or date are equal and replace each other as
 * map keys.
 */
package se.tortevio.basesupport.pojo.file;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Metadata of a served file. Two wrappers are equal when type and name are, so a wrapper is also
 * the cache key of the file contents.
 */
@Data
@EqualsAndHashCode(of = {"type", "name"})
public class FileWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileType type;
    private String name;
    private String contentType;
    private Date lastUpdate;
    /**
     * Base64 encoded SHA-256 of the contents, or null when not known.
     */
    private String checksum;

    // Leaves lastUpdate null.
    public FileWrapper(FileType type, String name, String contentType) {
        this(type, name, contentType, null);
    }

    public FileWrapper(FileType type, String name, String contentType, Date lastUpdate) {
        // No constructor sets checksum, so it stays null until setChecksum is called. No
        // no-argument constructor exists, because @Data adds none once constructors are declared.
        this.type = type;
        this.name = name;
        this.contentType = contentType;
        this.lastUpdate = lastUpdate;
    }
}
