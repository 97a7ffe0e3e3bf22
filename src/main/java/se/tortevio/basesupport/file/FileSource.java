/*
 * Abstracts the storage behind FileServiceImpl, which forwards each of its calls to the matching
 * method here. Files are addressed either by type and name or by a FileWrapper.
 */
package se.tortevio.basesupport.file;

import java.util.List;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

/**
 * Where the server's files of each FileType are kept.
 */
public interface FileSource {

    /**
     * Name, type and checksum of the files of a type; nameFilter may be null.
     */
    List<FileWrapper> getFileMetadataList(FileType type, String nameFilter);

    /**
     * The file with its content, or null when it is missing.
     */
    FileContentWrapper getFile(FileType type, String name);

    FileContentWrapper getFile(FileWrapper wrapper);

    /**
     * FileServiceImpl logs a false result as a warning and returns it to its own caller.
     */
    boolean storeFile(FileContentWrapper fileContentWrapper);

    /**
     * True when the stored file has the checksum of the given wrapper.
     */
    boolean validateFile(FileWrapper fileWrapper);

    void deleteFile(FileWrapper wrapper);
}
