/*
 * Implements FileServiceInternal as a thin layer over one FileSource that is fixed at construction
 * and shared by all callers. Every call is forwarded unchanged, and the only work of its own is a
 * warning log when a store fails. Lookups that miss come back as whatever the source returns.
 */
package se.tortevio.basesupport.file;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

/**
 * Serves files from a FileSource.
 */
public class FileServiceImpl implements FileServiceInternal {
    private static final Logger log = LogManager.getLogger(FileServiceImpl.class);

    private final FileSource fileSource;

    public FileServiceImpl(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    @Override
    public List<FileWrapper> getFileMetadataList(FileType type, String nameFilter) {
        return fileSource.getFileMetadataList(type, nameFilter);
    }

    @Override
    public FileContentWrapper getFile(FileType type, String name) {
        return fileSource.getFile(type, name);
    }

    @Override
    public FileContentWrapper getFile(FileWrapper wrapper) {
        return fileSource.getFile(wrapper);
    }

    @Override
    public boolean storeFile(FileContentWrapper fileContentWrapper) {
        // The source's answer is logged when false and then returned unchanged, so the caller also
        // sees the failure.
        boolean stored = fileSource.storeFile(fileContentWrapper);
        if (!stored) {
            log.warn("L46610 : Unable to store file {}", fileContentWrapper.getName());
        }
        return stored;
    }

    @Override
    public boolean validateFile(FileWrapper fileWrapper) {
        return fileSource.validateFile(fileWrapper);
    }

    @Override
    public void deleteFile(FileWrapper wrapper) {
        // Returns nothing, so a failed delete can reach the caller only as an exception thrown by
        // the source.
        fileSource.deleteFile(wrapper);
    }
}
