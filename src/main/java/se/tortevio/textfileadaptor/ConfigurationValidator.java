/*
 * Checks a ConfigData before it is accepted, throwing InvalidConfigurationException with a message
 * for the first rule it finds broken and returning true otherwise. validate runs the
 * field-expression, ItemId, ambiguity and FTP checks as one else-if chain, so only the first
 * failing one is reported and the FTP URL is checked only when all earlier ones pass; the
 * alias-uniqueness check against stored TextAdapter rows runs afterwards. These checks read the
 * maps ConfigData derives in setFieldProperties, so that must have been called with the current
 * field properties.
 */
package se.tortevio.textfileadaptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.repositories.TextAdapterRepository;

@Component("ConfigurationValidator")
public class ConfigurationValidator {

    private final ItemPropertyServiceInternal itemPropertyService;
    private final TextAdapterRepository repo;

    @Autowired
    public ConfigurationValidator(ItemPropertyServiceInternal itemPropertyService, TextAdapterRepository repo) {
        this.itemPropertyService = itemPropertyService;
        this.repo = repo;
    }

    public boolean validate(ConfigData config) throws InvalidConfigurationException {
        // A record format that is neither fixed nor variable length skips both expression checks.
        if (isFixedLength(config) && !areFieldExpressionsFixedLength(config)) {
            throw new InvalidConfigurationException("For fixed length format, field expression must be of type '1-2'");
        } else if (isVariableLength(config) && !areFieldExpressionsVariableLength(config)) {
            throw new InvalidConfigurationException("For variable length format, field expression must be an integer index");
        } else if (!isItemIdProvidedInIPFEMap(config)) {
            throw new InvalidConfigurationException("ItemId must be present in the Item Property Field");
        } else if (isFieldPropertyListAmbiguous(config)) {
            String ambiguousEntry = getAmbiguousEntry(config);
            throw new InvalidConfigurationException("Ambiguous entries exist in the list of field properties- " + ambiguousEntry);
        } else if (isScanModeFtpServer(config)){
                try {
                    new URL(config.getFtpDirectory());
                } catch (MalformedURLException e) {
                    throw new InvalidConfigurationException("The FTP Directory is not a valid URL");
                }
        }

        // Rows with this tab's own id are ignored, so saving an existing tab again under its alias
        // passes; any other row with the alias fails.
        if (repo.findByAlias(config.getTabAlias()).stream().anyMatch(configuration -> configuration.getId().longValue() != config.getTabId())) {
            throw new InvalidConfigurationException("Another configuration with the alias '" + config.getTabAlias() + "' already exists");
        }

        return true;
    }

    private String getAmbiguousEntry(ConfigData config) {
        List<FieldProperty> fieldProperties = new ArrayList<>(config.getFieldProperties());
        HashSet<FieldProperty> fieldPropertySet = new HashSet<>(config.getFieldProperties());
        fieldProperties.removeAll(fieldPropertySet);

        StringBuilder sb = new StringBuilder();
        for (FieldProperty fieldProperty : fieldProperties) {
            // SIC properties have no entry in the field expression map, so they are left out of
            // the names reported.
            if (!fieldProperty.isSicProperty()) {
                sb.append(fieldProperty.getItemProperty());
            }
        }
        return sb.toString();
    }

    private boolean isFieldPropertyListAmbiguous(ConfigData config) {
        Map itemPropertyFieldExpressionMap = config.getItemPropertyFieldExpressionMap();
        List fieldProperties = config.getFieldProperties();
        int sizeOfSicProperties = 0;
        for (FieldProperty fp : (List<FieldProperty>) fieldProperties) {
            sizeOfSicProperties = fp.isSicProperty() ? (sizeOfSicProperties + 1) : sizeOfSicProperties;
        }
        
        // Compares map entries with non-SIC properties: for 4 properties with 1 SIC, where two
        // resolve to the same ItemPropertyId, the map holds 2 entries against 3 and the list
        // counts as ambiguous.
        if (itemPropertyFieldExpressionMap.size() != (fieldProperties.size() - sizeOfSicProperties)){
            return true;
        }
        else return false;
    }

    private boolean isItemIdProvidedInIPFEMap(ConfigData config) {
        // The ItemId property is resolved to its id, because the field expression map is keyed by
        // ItemPropertyId.
        return (config.getItemPropertyFieldExpressionMap().keySet().contains(itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId()));
    }

    private boolean areFieldExpressionsVariableLength(ConfigData config) {
        try {
            Collection<String> fieldExpressions = config.getItemPropertyFieldExpressionMap().values();
            // The first value that does not parse, such as '3-5', throws and ends the loop; an
            // empty map passes.
            fieldExpressions.forEach(Integer::parseInt);
            return true; // Integer was parsed OK
        } catch (NumberFormatException nfe) {
            return false; // Bad data in fieldExpressions map assumed
        }

    }

    private boolean areFieldExpressionsFixedLength(ConfigData config) {
        Collection<String> fieldExpressions = config.getItemPropertyFieldExpressionMap().values();
        for (String string : fieldExpressions) {
            //Field boundaries shall be defined using a '-' sign in between, e.g '12-34'.
            if (!string.contains("-")) {
                return false;
            }
        }
        return true;
    }

    private boolean isFixedLength(ConfigData config) {
        return (config.getRecordFormat() == Configuration.FIXEDLENGTHFORMAT);
    }

    private boolean isVariableLength(ConfigData config) {
        return (config.getRecordFormat() == Configuration.VARIABLELENGTHFORMAT);
    }

    private boolean isScanModeFtpServer(ConfigData config) {
        return (config.getScanMethod() == Configuration.SCANMETHODFTPSERVER);
    }
}
