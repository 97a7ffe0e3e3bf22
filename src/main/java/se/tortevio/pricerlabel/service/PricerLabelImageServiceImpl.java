package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

/**
 * Image operations are stored in memory and flushed out to database in batches in a scheduled thread.
 */
@Service("PricerLabelImageService")
public class PricerLabelImageServiceImpl implements PricerLabelImageServiceInternal {

    /**
     * Static so that the nested static ImageInfo class can log through it.
     */
    private static final Logger logger = LogManager.getLogger(PricerLabelImageServiceImpl.class);

    private PricerLabelImageDbService dbService;

    /**
     * Holds image operations not yet saved. A cached entry always takes precedence over the
     * database row for the same key, so every read checks here first.
     */
    private final Map<PricerlabelImageEntityPK, ImageInfo> imageCache = new ConcurrentHashMap<>();

    /**
     * Keys copied out by a running flush. Callers touching those keys wait until saveImages has
     * returned.
     */
    private final PendingWriteTracker pendingWrites = new PendingWriteTracker();

    /**
     * Every public operation takes the read lock, so operations run in parallel. Only flush takes
     * the write lock, to snapshot and clear the cache with no operation in between. While any read
     * lock is held, no key can newly become pending.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * putImage triggers a flush once the cache holds more than this, i.e. on the 1001st entry.
     */
    private static final int maxCacheSize = 1000;

    @Autowired
    public PricerLabelImageServiceImpl(PricerLabelImageDbService dbService) {
        this.dbService = dbService;
    }

    /**
     * Keeps the image PNG-encoded, so every getImage decodes a new BufferedImage and changes to a
     * returned image never reach the cache.
     */
    public static class ImageInfo {
        private final byte[] imageBytes;
        private final DmImageType imageType;

        public ImageInfo(BufferedImage image, DmImageType type){
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", byteOutputStream);
            } catch (IOException e) {
                logger.warn("L44386 : Unable to convert buffered image to byte array.");
                throw new PricerRuntimeException("Unable to convert buffered image to byte array.");
            }
            imageBytes = byteOutputStream.toByteArray();
            imageType = type;
        }

        public BufferedImage getImage() {
            try {
                return ImageIO.read(new ByteArrayInputStream(imageBytes));
            } catch (IOException e) {
                logger.error("L44463 : Failed to convert byte array into  image.");
                throw new PricerRuntimeException("Failed to convert byte array into  image.");
            }
        }

        public byte[] getImageBytes() {
            return imageBytes;
        }

        public DmImageType getImageType() {
            return imageType;
        }
    }

    @Override
    public void putImage(ValidESLBarcode validESLBarcode, int dmIndex, BufferedImage image) {
        readLock.lock();
        try{
            PricerlabelImageEntityPK imageKey = createPrimaryKey(validESLBarcode, dmIndex);

            // we need to WAIT here for cache to be FREE from old values while we change image
            pendingWrites.awaitNotPending(imageKey);
            if (imageCache.get(imageKey) == null){
                // image is not in cache so it could exist in database
                dbService.deleteImage(imageKey);
            }
            // New images are UnderProcessing; getImage returns null for them until markAsLatest is
            // called for the key.
            imageCache.put(imageKey, new ImageInfo(image, DmImageType.UnderProcessing));
        } finally {
            readLock.unlock();
        }

        // Checked after the read lock is released. flush takes the write lock, and a
        // ReentrantReadWriteLock cannot upgrade a held read lock, so calling it inside would
        // deadlock.
        if (imageCache.size() > maxCacheSize){
            flush();
        }
    }

    @Override
    public void removeImages(ValidESLBarcode validESLBarcode) {
        readLock.lock();
        try {
            // same rule as for putImage ... we need to wait for image to be written to database
            // before we can remove it
            pendingWrites.awaitNotPending(validESLBarcode);

            // remove from cache so that not continued to be inserted to database
            Iterator<Map.Entry<PricerlabelImageEntityPK, ImageInfo>> iter = imageCache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PricerlabelImageEntityPK, ImageInfo> entry = iter.next();
                // Matches by barcode alone, so cached images for every index of the label are
                // dropped.
                if (entry.getKey().getRawBarcode().equals(validESLBarcode.getBarcode())){
                    iter.remove();
                }
            }

            // remove from database
            dbService.deleteAllImages(validESLBarcode);
        } finally {
            readLock.unlock();
        }

    }

    @Override
    public void markAsLatest(ValidESLBarcode validESLBarcode, int imageIndex) {
        readLock.lock();
        try {
            PricerlabelImageEntityPK imageKey = createPrimaryKey(validESLBarcode, imageIndex);
            // need to wait for potential old value to be written to database before we can override
            // with updated flag ...
            // in method flush old image is clear() from cache but image could still be flushed to
            // database at that point
            pendingWrites.awaitNotPending(imageKey);
            ImageInfo imageInfo = imageCache.get(imageKey);
            if (imageInfo != null) {
                // ImageInfo is immutable, so the image is decoded and re-encoded to change its
                // type.
                imageCache.put(imageKey, new ImageInfo(imageInfo.getImage(), DmImageType.Latest));
            } else {
                // means that image not in cache so it must be in database
                dbService.markImageLatest(imageKey);
            }
        } finally {
           readLock.unlock();
        }
    }

    @Override
    public BufferedImage getImage(ValidESLBarcode validESLBarcode, int dmIndex) {
        readLock.lock();
        try {
            PricerlabelImageEntityPK imageKey = createPrimaryKey(validESLBarcode, dmIndex);
            // be aware that both reads and writes has to wait unless database entry is FREE
            pendingWrites.awaitNotPending(imageKey);
            ImageInfo imageInfo = imageCache.get(imageKey);
            if (imageInfo != null) {
                // A cached image that is not yet Latest counts as absent, and the database is not
                // consulted for this key.
                if (imageInfo.getImageType() == DmImageType.Latest) {
                    return imageInfo.getImage();
                } else {
                    return null;
                }
            } else {
                Optional<byte[]> imageBytesOptional = dbService.getLatestImage(imageKey);
                if (imageBytesOptional.isPresent()) {
                    try {
                        return ImageIO.read(new ByteArrayInputStream(imageBytesOptional.get()));
                    } catch (IOException e) {
                        logger.debug("L44387 : Unable to convert byte [] from db to image.");
                        throw new PricerRuntimeException("Unable to convert byte [] from db to image.");
                    }
                } else {
                    return null;
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean imageExists(ValidESLBarcode validESLBarcode, int dmIndex, DmImageType dmImageType) {
        readLock.lock();
        try {
            PricerlabelImageEntityPK imageKey = createPrimaryKey(validESLBarcode, dmIndex);
            pendingWrites.awaitNotPending(imageKey);
            ImageInfo imageInfo = imageCache.get(imageKey);
            if (imageInfo != null) {
                // A cached entry decides the answer; a different type gives false without checking
                // the database.
                return imageInfo.getImageType() == dmImageType;
            } else {
                // image is not in cache so it might exist in database
                return dbService.hasImageType(imageKey, dmImageType);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Run first time after 1 minute initial delay and then every 20th second
     */
    @Override
    @Scheduled(initialDelay = 1000 * 60, fixedDelay = 1000 * 20)
    public void flush() {
        // Cheap check under the read lock, so an empty run never blocks callers with the write
        // lock. Spring's fixedDelay counts the 20 s from the end of the previous run.
        readLock.lock();
        try {
            if (imageCache.isEmpty()) {
                return;
            }
        } finally {
            readLock.unlock();
        }

        writeLock.lock();

        // take a copy of all cached images and empty the cache
        Map<PricerlabelImageEntityPK, ImageInfo> imagesCopy;
        try {
            // Checked again, since another flush may have emptied the cache between the two locks.
            if (imageCache.isEmpty()) {
                return;
            }

            // keys where write to database now is pending
            pendingWrites.markPending(imageCache.keySet());
            imagesCopy = new HashMap<>(imageCache);
            imageCache.clear();
        } finally {
            writeLock.unlock();
        }

        // persist the copied images
        try {
            dbService.saveImages(imagesCopy);
        } catch (RuntimeException e) {
            // keep the unsaved images cached so that a later flush writes them
            readLock.lock();
            try {
                imagesCopy.forEach(imageCache::putIfAbsent);
            } finally {
                readLock.unlock();
            }
            throw e;
        } finally {
            // writes are finished
            pendingWrites.clear(imagesCopy.keySet());
        }
    }

    /**
     * The key is barcode plus index, so each label holds at most one image per index.
     */
    private PricerlabelImageEntityPK createPrimaryKey(ValidESLBarcode barcode, int index) {
        return new PricerlabelImageEntityPK(barcode.getBarcode(), index);
    }

    /**
     * Just keeping track of what is being written at the moment so that just those keys have to wait
     */
    private static class PendingWriteTracker {
        private final Set<PricerlabelImageEntityPK> pendingKeys = new HashSet<>();
        private final Set<String> pendingBarcodes = new HashSet<>();

        public synchronized void markPending(Collection<PricerlabelImageEntityPK> keys) {
            pendingKeys.addAll(keys);
            // Barcodes are tracked as well, so removeImages can wait on a whole label without
            // knowing its indexes.
            keys.forEach(k -> pendingBarcodes.add(k.getRawBarcode()));
        }

        public synchronized void clear() {
            pendingKeys.clear();
            pendingBarcodes.clear();
        }

        public synchronized void clear(Collection<PricerlabelImageEntityPK> keys) {
            pendingKeys.removeAll(keys);
            pendingBarcodes.clear();
            pendingKeys.forEach(k -> pendingBarcodes.add(k.getRawBarcode()));
        }

        // not synchronize so wont lock thread here
        public void awaitNotPending(PricerlabelImageEntityPK key) {
            // Polls every 10 ms without holding the monitor, so clear() and markPending can run
            // while threads wait. An interrupt does not end the wait.
            while (isPending(key)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        public void awaitNotPending(ValidESLBarcode validESLBarcode) {
            while (isPending(validESLBarcode)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }

        private synchronized boolean isPending(PricerlabelImageEntityPK key) {
            if (pendingKeys.isEmpty()) {
                return false;
            }

            return pendingKeys.contains(key);
        }

        private synchronized boolean isPending(ValidESLBarcode validESLBarcode) {
            if (pendingBarcodes.isEmpty()) {
                return false;
            }

            return pendingBarcodes.contains(validESLBarcode.getBarcode());
        }
    }
}
