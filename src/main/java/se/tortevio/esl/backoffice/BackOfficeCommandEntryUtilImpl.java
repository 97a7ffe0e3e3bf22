/*
 * Decides from an item update's property updates whether it carries a given system-defined
 * property. Each call looks up that property's id through the item property service. It then
 * matches the entry's updates against that id and stops at the first hit.
 */
package se.tortevio.esl.backoffice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

@Service("BackOfficeCommandEntryUtil")
public class BackOfficeCommandEntryUtilImpl implements BackOfficeCommandEntryUtil {

    @Autowired
    ItemPropertyServiceInternal itemPropertyService;

    @Override
    public boolean isSicUpdate(BackOfficeItemUpdate entry) {
        // The id is looked up on every call rather than cached, so it follows whatever the
        // property service returns at that moment.
        ItemPropertyId id = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
        return entry.getPropertyUpdates().stream().anyMatch(propertyUpdate -> propertyUpdate.isOfType(id));
    }

    @Override
    public boolean isTimedUpdate(BackOfficeItemUpdate entry) {
        ItemPropertyId id = itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();
        return entry.getPropertyUpdates().stream().anyMatch(propertyUpdate -> propertyUpdate.isOfType(id));
    }
}
