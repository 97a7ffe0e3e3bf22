/*
 * Declares the file operations open to outside callers: listing metadata with an optional name
 * filter, reading, storing, checking and deleting. Files are addressed by a FileWrapper, whose
 * equality is type and name.
 */
package se.tortevio.basesupport.file;

import java.util.List;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

/**
 * The server's files (images, templates, drivers, fonts) as the public services offer them.
 */
public interface FileService {

    List<FileWrapper> getFileMetadataList(FileType type, String nameFilter);

    FileContentWrapper getFile(FileWrapper wrapper);

    boolean storeFile(FileContentWrapper fileContentWrapper);

    boolean validateFile(FileWrapper fileWrapper);

    void deleteFile(FileWrapper wrapper);
}
