/*
 * Stores and queries label images, one per (raw barcode, register) key, through
 * PricerLabelImageRepository. Each stored image carries a DmImageType, and DmImageType.Latest
 * marks the image that getLatestImage will return. markImageLatest promotes an image by changing
 * only its type. Every method except saveImages is synchronized on the instance.
 */
package se.tortevio.pricerlabel.service;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntity;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;
import se.tortevio.jpa.repositories.PricerLabelImageRepository;

@Service(value = "PricerLabelImageDbServiceImpl")
public class PricerLabelImageDbServiceImpl implements PricerLabelImageDbService {

    private static final Logger logger = LogManager.getLogger(PricerLabelImageDbServiceImpl.class);

    @Autowired private PricerLabelImageRepository imageRepository;

    @Transactional(readOnly = false)
    @Override
    public synchronized void deleteImage(final PricerlabelImageEntityPK imageId) {
        // Deletes by the key's raw barcode and register.
        imageRepository.deleteIfExists(imageId.getRawBarcode(), imageId.getRegister());
    }

    @Transactional(readOnly = false)
    @Override
    public synchronized void deleteAllImages(final ValidESLBarcode eslBarcode) {
        // Removes every image stored for the label's barcode, whatever the register.
        imageRepository.removeAllImages(eslBarcode.getBarcode());
    }

    @Transactional(readOnly = false)
    @Override
    public synchronized void markImageLatest(final PricerlabelImageEntityPK imageId) {
        // Changes only the stored type to Latest; the image bytes stay as they are.
        imageRepository.changeType(imageId.getRawBarcode(), imageId.getRegister(), DmImageType.Latest);
    }

    @Transactional(readOnly = true)
    @Override
    public synchronized Optional<byte[]> getLatestImage(final PricerlabelImageEntityPK imageId) {
        PricerlabelImageEntity pricerlabelImageEntity = imageRepository.findOne(imageId);
        // Bytes are returned only when a row exists and its type is Latest; a missing row or any
        // other type gives an empty Optional.
        if (pricerlabelImageEntity != null && pricerlabelImageEntity.getImageType() == DmImageType.Latest) {
            return Optional.of(pricerlabelImageEntity.getImage());
        }
        return Optional.empty();
    }

    @Transactional(readOnly = true)
    @Override
    public synchronized boolean hasImageType(final PricerlabelImageEntityPK imageId, final DmImageType imageType) {
        PricerlabelImageEntity entity = imageRepository.findOne(imageId);
        // A missing row counts as not having the type.
        if (entity != null && entity.getImageType() == imageType) {
            return true;
        }
        return false;
    }

    @Override
    @Transactional(readOnly = false)
    public void saveImages(final Map<PricerlabelImageEntityPK, PricerLabelImageServiceImpl.ImageInfo> allImages) {
        // One save per map entry, all in one transaction. The key supplies barcode and register,
        // the value supplies type and bytes, and an empty map saves nothing.
        allImages.entrySet().forEach(pricerlabelImageEntityPKImageInfoEntry ->
                                             imageRepository.save(new PricerlabelImageEntity(pricerlabelImageEntityPKImageInfoEntry.getKey().getRawBarcode(),
                                                          pricerlabelImageEntityPKImageInfoEntry.getKey().getRegister(),
                                                          pricerlabelImageEntityPKImageInfoEntry.getValue().getImageType(),
                                                          pricerlabelImageEntityPKImageInfoEntry.getValue().getImageBytes())));
    }
}
