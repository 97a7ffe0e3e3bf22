package se.tortevio.basesupport.file;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;

/**
 * File access for the server's own services.
 */
public interface FileServiceInternal extends FileService {

    /**
     * The file with its content, or null when it is missing.
     */
    FileContentWrapper getFile(FileType type, String name);
}
