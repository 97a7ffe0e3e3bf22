/*
 * Serves files kept in one folder per FileType, holding their bytes and a SHA-256 checksum in the
 * FILE_SOURCE cache, keyed by a FileWrapper with a native-separator name. Reads go through
 * getFileFromCache under a per-file read lock. On a miss, the self-populating cache calls
 * FileFactory to read the file from disk, and an entry whose recorded date no longer matches the
 * file on disk is evicted and reloaded. storeFile writes to disk under the per-file write lock and
 * puts the result straight into the cache. Each name is resolved through getFilePath, which
 * refuses names that leave the type's folder.
 */
package se.tortevio.basesupport.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.util.R3ServerFileUtil;

@Service("ServerFileSource")
public class ServerFileSource implements FileSource {
    private static final Logger log = LogManager.getLogger(ServerFileSource.class);

    private final CacheFactory cacheFactory;
    private final FileAccessLock lock = new FileAccessLock();

    @Autowired
    public ServerFileSource(CacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
        // The cache must exist before any lookup, since every read and write fetches it. Entries
        // expire after 60 * 60 = 3600 seconds, and FileFactory reloads them on the next access.
        cacheFactory.createCache(CacheName.FILE_SOURCE, new FileFactory(), 60 * 60);
    }

    @Override
    public List<FileWrapper> getFileMetadataList(final FileType type, String nameFilter) {
        List<FileWrapper> metadata = new ArrayList<>();

        final Path path = getDirPath(type).toPath();
        DirectoryStream.Filter<Path> filter;
        switch (type) {
            case Image:
                filter = new ImageFilter();
                break;
            case DmTemplate:
                filter = new DefaultFileFilter();
                break;
            case EslDriver:
                filter = new DriverFileFilter();
                break;
            case EslFont:
                filter = new FontFileFilter();
                break;
            // Types without a filter here, such as PosterFont, yield an empty list without
            // touching disk.
            default:
                return metadata;
        }

        // try-with-resources closes the stream. A read error is logged and whatever was gathered
        // so far is returned.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, filter)) {
            for (Path imageFile : stream) {
                // ImageFilter also admits subfolders, so this check is what keeps the list to
                // plain files.
                if (Files.isRegularFile(imageFile)) {
                    // Path.endsWith compares whole name elements. With folder images and
                    // nameFilter logo.png, only a path ending in images/logo.png passes.
                    if(nameFilter != null && !imageFile.endsWith(path.getFileName() + File.separator + nameFilter)) {
                        continue;
                    }

                    String contentType = URLConnection.guessContentTypeFromName(imageFile.getFileName().toString());
                    FileWrapper wrapper = new FileWrapper(type, imageFile.getFileName().toString(), contentType, new Date(imageFile.toFile().lastModified()));
                    wrapper.setChecksum(getChecksum(wrapper));
                    metadata.add(wrapper);
                }
            }
        } catch (IOException | DirectoryIteratorException e) {
            log.error("E52102 : Internal error, could not read images folder at " + e.getMessage(), e);
        }

        return metadata;
    }

    /**
     * Returns null when the name is not a regular file. The SVG fallback covers a null
     * content-type guess for .svg names.
     */
    private FileWrapper getFileMetadataInternal(FileType imageType, String name) {
        File image = getFilePath(imageType, name);
        if (!image.isFile()) {
            return null;
        }

        String contentType = URLConnection.guessContentTypeFromName(image.getName());
        if (contentType == null && name.endsWith(".svg")) {
            contentType = "image/svg+xml";
        }

        Date lastUpdate = new Date(image.lastModified());
        return new FileWrapper(imageType, name, contentType, lastUpdate);
    }

    /**
     * Returns the cached content's checksum only when the cache test passes; otherwise returns
     * null without reading the file.
     */
    private String getChecksum(FileWrapper fileMetadataInternal) {
        Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);
        if (cache.isValueInCache(fileMetadataInternal)) {
            FileContentWrapper file = getFile(fileMetadataInternal);
            return file.getChecksum();
        }
        return null;
    }

    @Override
    public FileContentWrapper getFile(FileType imageType, String name) {
        // An empty name returns null before any lookup. Separators are normalised, so a\b.png and
        // a/b.png give the same cache key and lock key.
        if (name.length() == 0) {
            return null;
        }
        return getFileFromCache(new FileWrapper(imageType, convertAnyPathToNativePath(name), null));
    }

    @Override
    public FileContentWrapper getFile(FileWrapper wrapper) {
        if (wrapper.getName().length() == 0) {
            return null;
        }
        // Only type and normalised name are taken from the caller's wrapper when building the
        // lookup key.
        return getFileFromCache(new FileWrapper(wrapper.getType(), convertAnyPathToNativePath(wrapper.getName()), null));
    }

    /**
     * Reads the whole file through a DigestInputStream, so the SHA-256 digest is built in the same
     * pass as the byte array. The 32-byte digest becomes a 44-character Base64 checksum.
     */
    private FileContentWrapper getFileInternal(FileType imageType, String name) {
        InputStream inputStream = null;
        try {
            FileWrapper metadata = getFileMetadataInternal(imageType, name);
            File image = getFilePath(imageType, name);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            inputStream = new FileInputStream(image);
            inputStream = new DigestInputStream(inputStream, md);
            byte[] buffer = IOUtils.toByteArray(inputStream);
            // Closing here and nulling the reference keeps the finally block from closing the
            // stream a second time.
            inputStream.close();
            inputStream = null;
            String checksum = Base64.encodeBase64String(md.digest());
            return new FileContentWrapper(metadata, checksum, buffer);
        } catch (IOException e) {
            log.info("I52123 : Internal error, could not read file " + e.getMessage());
            log.debug("D52103 : Internal error, could not read file " + e.getMessage(), e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            log.error("E52104 : Internal error, could not compute checksum for file " + e.getMessage(), e);
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored){
            }
        }
    }

    public static File getFilesystemFile(FileWrapper fileWrapper) {
        return getFilePath(fileWrapper.getType(), fileWrapper.getName());
    }

    /**
     * Resolves name inside the type's folder and throws IllegalArgumentException when the
     * normalised absolute path leaves it. With folder images, ../config/x lands beside images and
     * is refused. A type with no folder resolves against the working directory.
     */
    private static File getFilePath(FileType fileType, String name) {
        File dir = getDirPath(fileType);
        File file = new File(dir, name);
        Path base = (dir != null ? dir : new File("")).toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("File name is outside of its folder: " + name);
        }
        return file;
    }

    /**
     * EslDriver and EslFont share one folder and are told apart in listings only by the .esl and
     * .fnt filters.
     */
    private static File getDirPath(FileType fileType) {
        switch (fileType) {
            case Image:
                return R3ServerFileUtil.R3Folder.IMAGES.getFolder();
            case DmTemplate:
                return R3ServerFileUtil.R3Folder.DMTEMPLATES.getFolder();
            case EslDriver:
                // fall thru
            case EslFont:
                return R3ServerFileUtil.R3Folder.ESL_DRIVERS.getFolder();
            case PosterFont:
                return R3ServerFileUtil.R3Folder.POSTER_FONTS.getFolder();
            default:
                return null;
        }
    }

    @Override
    public boolean storeFile(FileContentWrapper fileContentWrapper) {
        Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);

        String filename = convertAnyPathToNativePath(fileContentWrapper.getName());

        FileWrapper metadata = new FileWrapper(fileContentWrapper.getType(), filename, null);
        File image = getFilePath(fileContentWrapper.getType(), fileContentWrapper.getName());
        try {
            // Make sure there are directories to write to
            image.getParentFile().mkdirs();
            try {
                // The write lock waits until no reader or writer holds the same type and name, so
                // getFileFromCache never reads this key mid-write.
                lock.lockWrite(fileContentWrapper.getType(), filename);
                Files.write(image.toPath(), fileContentWrapper.getData());
                // The date is taken from disk after the write so it equals what getFileFromCache
                // compares against. Otherwise the fresh entry would look stale at once and be
                // reloaded.
                fileContentWrapper.setLastUpdate(new Date(image.lastModified()));
                // The caller's wrapper is cached directly under the normalised key, so the next
                // read does not go back to disk.
                cache.put(new Element(metadata, fileContentWrapper));
            } finally {
                lock.unlockWrite(fileContentWrapper.getType(), filename);
            }
            return true;
        } catch (IOException e) {
            log.error("E52105 : Failed to write file to disk.", e);
            return false;
        }
    }

    private FileContentWrapper getFileInternal(FileWrapper wrapper) {
        return getFileInternal(wrapper.getType(), wrapper.getName());
    }

    /**
     * Holds the read lock for the whole lookup, so storeFile cannot replace the same file in
     * between. A miss is filled by FileFactory through the self-populating cache.
     */
    private FileContentWrapper getFileFromCache(FileWrapper wrapper) {
        Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);
        try {
            lock.lockRead(wrapper.getType(), wrapper.getName());
            CacheValueHandler<FileContentWrapper> cacheValueHandler = new CacheValueHandler<>();
            FileContentWrapper file = cacheValueHandler.getValue(cache, wrapper, null);
            if (file == null) {
                // File not found
                return null;
            }
            File filesystemFile = getFilePath(file.getType(), file.getName());
            // A file changed or deleted outside storeFile shows a different modification time,
            // such as 2000 on disk against 1000 cached, or 0 once deleted. The entry is then
            // evicted and loaded again, which gives null for a deleted file.
            if (filesystemFile.lastModified() != file.getLastUpdate().getTime()) {
                cache.remove(wrapper);
                file = cacheValueHandler.getValue(cache, wrapper, null);
            }
            return file;
        } finally {
            lock.unlockRead(wrapper.getType(), wrapper.getName());
        }
    }

    /**
     * Get file and compare contents with those of FileWrapper to check
     * if they are the same.
     * @param fileWrapper The FileWrapper to check for validity
     * @return true if file and checksum are the same for the corresponding FileWrapper, false if file is not found
     * and false if checksum differ
     */
    public boolean validateFile(FileWrapper fileWrapper) {
        // True only when the file exists and both checksums are present and equal, so a wrapper
        // without a checksum never validates.
        FileContentWrapper diskFc = getFile(fileWrapper);

        if (diskFc == null) {
            return false;
        }

        if (diskFc.getChecksum() == null || fileWrapper.getChecksum() == null) {
            return false;
        }

        return diskFc.getChecksum().equals(fileWrapper.getChecksum());
    }

    /**
     * Removes the disk file, then evicts the entry under the same normalised key that getFile
     * builds, so the next read goes back to disk.
     */
    public void deleteFile(FileWrapper wrapper) {
        File image = getFilePath(wrapper.getType(), wrapper.getName());
        image.delete();
        cacheFactory.getCache(CacheName.FILE_SOURCE).remove(new FileWrapper(wrapper.getType(), convertAnyPathToNativePath(wrapper.getName()), null));
    }

    /**
     * Maps both separators to the platform one; on a system using '/', fonts\a.fnt becomes
     * fonts/a.fnt.
     */
    private String convertAnyPathToNativePath(String name) {
        final char fileSeparator = System.getProperty("file.separator").charAt(0);
        return name.replace('\\', fileSeparator).replace('/', fileSeparator);
    }

    /**
     * Cache loader: the key is the FileWrapper built by getFile, so only its type and normalised
     * name decide which file is read.
     */
    private class FileFactory implements CacheEntryFactory{
        @Override
        public Object createEntry(Object key) throws Exception {
            FileWrapper wrapper = (FileWrapper) key;
            return getFileInternal(wrapper);
        }
    }

    /**
     * Skips names starting with a dot and anything that is not a regular file. The font and driver
     * filters below also require .fnt or .esl.
     */
    private static class DefaultFileFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            return !entry.getFileName().toString().startsWith(".") && Files.isRegularFile(entry);
        }
    }

    private static class FontFileFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            return !entry.getFileName().toString().startsWith(".") && entry.getFileName().toString().endsWith(".fnt") && Files.isRegularFile(entry);
        }
    }

    private static class DriverFileFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            return !entry.getFileName().toString().startsWith(".") && entry.getFileName().toString().endsWith(".esl") && Files.isRegularFile(entry);
        }
    }

    /**
     * Accepts every regular file, hidden ones included, and every folder except hidden ones,
     * image_api and drop. The listing loop then drops the folders.
     */
    private class ImageFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            if (Files.isDirectory(entry)) {
                return !entry.getFileName().toString().startsWith(".") && !entry.getFileName().toString().equals("image_api") && !entry.getFileName().toString().equals("drop");
            }
            return Files.isRegularFile(entry);
        }
    }

    /**
     * Per-file reader/writer lock keyed by type and name: many readers or one writer per key,
     * enforced by polling every 5 ms. All checks and updates of both collections happen inside the
     * shared monitor. An interrupt during the sleep is swallowed, so waiting continues. It is not
     * reentrant: a thread holding the write lock that asks for a read lock on the same key waits
     * forever.
     */
    private class FileAccessLock {
        private final Map<String, AtomicInteger> readLocks = new ConcurrentHashMap<>();
        private final Set<String> writeLocks = new ConcurrentHashSet<>();
        private final Object lock = new Object();

        void lockWrite(FileType type, String name) {
            final String key = getKey(type, name);
            boolean lockSet = false;
            do {
                synchronized (lock) {
                    // A writer needs the key free of both readers and writers.
                    if (!readLocks.containsKey(key) && !writeLocks.contains(key)) {
                        writeLocks.add(key);
                        lockSet = true;
                    }
                }
                if (!lockSet) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {}
                }
            } while (!lockSet);
        }

        void unlockWrite(FileType type, String name) {
            final String key = getKey(type, name);
            writeLocks.remove(key);
        }

        void lockRead(FileType type, String name) {
            final String key = getKey(type, name);
            boolean lockSet = false;
            do {
                synchronized (lock) {
                    // Readers wait only for writers, so several share the key and keep a count.
                    if (!writeLocks.contains(key)) {
                        lockSet = true;
                        if (readLocks.containsKey(key)) {
                            readLocks.get(key).incrementAndGet();
                        } else {
                            readLocks.put(key, new AtomicInteger(1));
                        }
                    }
                }
                if (!lockSet) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {}
                }
            } while (!lockSet);
        }

        void unlockRead(FileType type, String name) {
            final String key = getKey(type, name);
            synchronized (lock) {
                // Must follow a matching lockRead, or get returns null here. The key is removed at
                // zero so a waiting writer, which checks containsKey, can proceed. For example,
                // two readers take the count to 2, then 1, then 0, and the key is removed.
                int value = readLocks.get(key).decrementAndGet();
                if (value == 0) {
                    readLocks.remove(key);
                }
            }
        }

        /**
         * Plain concatenation with no separator: Image and logo.png give Imagelogo.png.
         */
        private String getKey(FileType type, String name) {
            return type.name() + name;
        }
    }
}
