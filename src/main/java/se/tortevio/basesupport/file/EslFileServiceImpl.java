/*
 * Gives label code read access to files by passing getFile straight to the FileServiceInternal
 * supplied at construction, without caching or checking anything itself.
 */
package se.tortevio.basesupport.file;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;

/**
 * Reads the label files through the server's file service.
 */
public class EslFileServiceImpl implements EslFileService {

    private final FileServiceInternal fileService;

    public EslFileServiceImpl(FileServiceInternal fileService) {
        this.fileService = fileService;
    }

    @Override
    public FileContentWrapper getFile(FileType type, String name) {
        return fileService.getFile(type, name);
    }
}
