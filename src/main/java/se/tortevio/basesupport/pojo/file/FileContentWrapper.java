/*
 * Extends FileWrapper with the raw bytes. toString leaves data out, so logging a wrapper never
 * prints the contents.
 */
package se.tortevio.basesupport.pojo.file;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A served file with its contents. Equality is that of FileWrapper, type and name, so the
 * contents held in the cache can be found by their metadata.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "data")
public class FileContentWrapper extends FileWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference; the Lombok getter and setter hand out and take the same array, without
     * copying.
     */
    private byte[] data;

    public FileContentWrapper(FileWrapper metadata, String checksum, byte[] data) {
        // Copies type, name, content type and date from metadata, but takes the checksum from the
        // argument and ignores any checksum that metadata holds.
        this(metadata.getType(), metadata.getName(), metadata.getContentType(), metadata.getLastUpdate(), checksum, data);
    }

    public FileContentWrapper(FileType type, String name, String contentType, Date lastUpdate, String checksum, byte[] data) {
        super(type, name, contentType, lastUpdate);
        // Set through the setter because the FileWrapper constructors take no checksum.
        setChecksum(checksum);
        this.data = data;
    }
}
