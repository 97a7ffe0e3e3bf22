package se.tortevio.basesupport.file;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;

/**
 * Read access to the files that label images and print overlays are drawn from: images, DM
 * templates, drivers and fonts.
 */
public interface EslFileService {

    /**
     * The file with its content, or null when it is missing.
     */
    FileContentWrapper getFile(FileType type, String name);
}
