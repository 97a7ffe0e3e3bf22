/*
 * Implements LinkPropertyService over the link repository. It finds links by the ESL's PL id and
 * changes their property maps inside a transaction.
 */
package se.tortevio.pricerlabel.service;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.LinkEntity;
import se.tortevio.jpa.repositories.LinkRepository;

@Service("LinkPropertyService")
public class LinkPropertyServiceImpl implements LinkPropertyService {

    @Autowired
    private LinkRepository linkRepository;

    @Override
    @Transactional(readOnly = true)
    public Collection<LinkEntity> getLinks(ValidESLBarcode eslId) {
        return linkRepository.findByPlId(eslId.getPLId());
    }

    @Override
    @Transactional
    public void putLinkProperties(ValidESLBarcode eslId, Map<String, String> properties) {
        // No save call follows; the merged values reach the database only through the loaded
        // entities while the transaction is open. putAll overwrites properties that share a key
        // and leaves the others untouched.
        linkRepository.findByPlId(eslId.getPLId()).forEach(linkEntity ->
                        linkEntity.getLinkProperties().putAll(properties));
    }

    @Override
    @Transactional
    public void putLinkPropertiesForItem(ValidESLBarcode eslId, ValidItemId validItemId, Map<String, String> properties) {
        // Only links whose item id equals the item's master id are changed; when none match,
        // nothing happens.
        linkRepository.findByPlId(eslId.getPLId()).stream()
                .filter(l -> l.getItemId().equals(validItemId.getMasterId()))
                .forEach(linkEntity ->
                linkEntity.getLinkProperties().putAll(properties));
    }
}
