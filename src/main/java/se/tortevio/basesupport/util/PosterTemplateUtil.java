/*
 * Checks that the file exists as a regular file, then lets Jackson bind its JSON to a
 * PosterTemplate. One ObjectMapper serves every read made through the same instance.
 */
package se.tortevio.basesupport.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.basesupport.pojo.poster.PosterTemplate;

/**
 * Reads a poster template configuration file, a PosterTemplate written as JSON.
 */
public class PosterTemplateUtil {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @throws FileNotFoundException when the file does not exist
     */
    public PosterTemplate readPosterTemplateConfiguration(File file) throws IOException {
        // A folder also fails this check and gets the same FileNotFoundException as a missing
        // file.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return mapper.readValue(file, PosterTemplate.class);
    }
}
