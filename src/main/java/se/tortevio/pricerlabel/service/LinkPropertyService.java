/*
 * Reads the link rows of an ESL and merges string properties into them, either into every link of
 * that ESL or only into the links for one item.
 */
package se.tortevio.pricerlabel.service;

import java.util.Collection;
import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.LinkEntity;

public interface LinkPropertyService {

    Collection<LinkEntity> getLinks(ValidESLBarcode eslId);
    void putLinkProperties(ValidESLBarcode eslId, Map<String,String> properties);
    void putLinkPropertiesForItem(ValidESLBarcode eslId, ValidItemId validItemId,Map<String,String> properties);

}
