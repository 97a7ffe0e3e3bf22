/*
 * Serializes whatever the supplier returns to JSON with a fresh Jackson ObjectMapper and writes
 * the bytes over the given file, creating missing parent directories and the file first.
 * Serialization and I/O failures are logged together with className and are never thrown to the
 * caller.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableDataAsJson {

    private static final Logger log = LogManager.getLogger(TableDataAsJson.class);

    public static void exportToFile(File file, Supplier<Object> data, String className) {
        try {
            // Parent directories are created first, because Files.write fails when they are
            // missing.
            if (!file.exists() && !file.isDirectory()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            byte[] bytes = serialize(data, className);
            // serialization failure has already been logged
            if (bytes == null)
                return;
            Files.write(file.toPath(), bytes);
		} catch (IOException e) {
			log.error("L44987 : An error occurred while exporting data from the " + className + " table",
					e);
		}
    }

    /**
     * Returns null on failure so that exportToFile skips the write, and the file it may have just
     * created is left as it was.
     */
    private static byte[] serialize(Supplier<Object> supplier, String className) {
        try {
            return new ObjectMapper().writeValueAsBytes(supplier.get());
        } catch (IOException e) {
            log.error("L44986 : An error occurred while exporting data from the " + className + " table",
					e);
        }
        return null;
    }

}
