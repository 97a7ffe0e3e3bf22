/*
 * Holds one text adapter tab's settings in memory, with a default for most fields, and derives
 * lookup maps from its field properties. Setting the field property list rebuilds three maps at
 * once: field expressions keyed by resolved ItemPropertyId, and numeric and dot/comma flags keyed
 * by the property name string. Configuration keeps these objects per tab and hands out clones for
 * scanning, while ConfigurationValidator reads the derived maps to check the settings.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lombok.Data;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;

/**
 * Keeps the configuration data in memory, for easy access
 */
@Data
@Log4j2
@Component("TextAdapterConfigData")
public class ConfigData implements Cloneable {

    private int tabId = 0;
    private String tabAlias;
    private String scanFolderPath = "C:\\your\\scan\\directory";
    private String fileNamePattern = "items_*.txt";
    private String fieldSeparator = "|";
    private int fileType = 0;
    private int numberOfFieldsPerRow;
    /**
     * Either Configuration.VARIABLELENGTHFORMAT or FIXEDLENGTHFORMAT; the validator picks the
     * field expression rule from this value.
     */
    private int recordFormat = 0;
    private boolean deleteProcessedFiles = false;
    private int delayUntilDeleteProcessedFiles = 7;
    private int startLineNumber = 1;
    private String preProcessExecutable = "";
    private String postProcessExecutable = "";
    private HashMap<ItemPropertyId, String> itemPropertyFieldExpressionMap =
            new HashMap<>();
    private HashMap<String, Boolean> itemPropertyIsNumericMap = new HashMap<>();
    private HashMap<String, Boolean> itemPropertyignoreDotCommaMap = new HashMap<>();
    private ArrayList<FieldProperty> fieldProperties = new ArrayList<>();
    private int scanMethod = Configuration.SCANMETHODLOCALDIRECTORY;
    /**
     * In seconds; Configuration multiplies it by 1000 to get the wait in milliseconds.
     */
    private int scanInterval = 10;
    private String ftpDirectory = "ftp://127.0.0.1:21/your/directory";
    private String ftpUsername = "";
    private String ftpPassword = "";
    /**
     * Null until the first scan, which makes Configuration pick this tab at once.
     */
    private Date lastScanDate;
    private ItemPropertyService itemPropService;

    public ConfigData(ItemPropertyService itemPropService) {
        this.itemPropService = itemPropService;
    }

    public ConfigData() {
    }

    /**
     * Replaces the Lombok-generated setter so the derived maps are rebuilt with the list;
     * itemPropService must be set first if any non-SIC property is in the list, because resolving
     * it calls that service.
     */
    public void setFieldProperties(ArrayList<FieldProperty> fieldProperties) {
        this.fieldProperties = fieldProperties;
        createItemPropFieldExpMap();
        createItemPropIsNumericMap();
        createItemPropIgnoreDotCommaMap();
    }


    private void createItemPropFieldExpMap() {
        this.itemPropertyFieldExpressionMap =
                new HashMap<>();
        for (FieldProperty fp : fieldProperties) {
            // SIC properties get no field expression entry, though they still appear in the
            // numeric and dot/comma maps.
            if (fp.isSicProperty())
                continue;
            if (itemPropService.getProperty(fp.getItemProperty()) == null) {
                log.error("E80015 : configuration error : ItemProperty " + fp.getItemProperty()
                        + " does not exist! Please remove from Textadapter configuration!");
                // Stops at the first unknown property, so it and all later entries are missing
                // from the map; ConfigurationValidator then counts fewer entries than non-SIC
                // properties and reports the list as ambiguous.
                break;
            }
            ItemPropertyId id = itemPropService.getProperty(fp.getItemProperty()).getId();
            // Two properties resolving to the same id collapse into one entry, with the later
            // expression kept.
            itemPropertyFieldExpressionMap.put(id, fp.getFieldExpression());
        }

    }

    private void createItemPropIsNumericMap() {
        this.itemPropertyIsNumericMap = new HashMap<>();
        for (FieldProperty fp : fieldProperties) {
            itemPropertyIsNumericMap.put(fp.getItemProperty(), fp.isNumeric());
        }

    }

    private void createItemPropIgnoreDotCommaMap() {
        this.itemPropertyignoreDotCommaMap = new HashMap<>();
        for (FieldProperty fp : fieldProperties) {
            itemPropertyignoreDotCommaMap.put(fp.getItemProperty(), fp.isIgnoreDotComma());
        }

    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the maps and field
            // property list with this instance.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new RuntimeException(e);
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder("");
        buf.append("\n\tScan Folder: ").append(getScanFolderPath());
        buf.append("\n\tFile Name Pattern: ").append(getFileNamePattern());
        buf.append("\n\tItem Property Field Expression map: ")
                .append(getItemPropertyFieldExpressionMap());
        buf.append("\n\tInput File Type: ")
                .append(getFileType() == Configuration.DATAFILE
                        ? "Data File" : "Flag File");
        buf.append("\n\tRecord Format: ")
                .append((getRecordFormat() == Configuration.FIXEDLENGTHFORMAT
                        ? "Fixed Length" : "Variable Length"));
        buf.append("\n\tField Separator: ").append(getFieldSeparator());
        buf.append("\n\tStart Line Number: ").append(getStartLineNumber());
        buf.append("\n\tDelete Processed Files: ").append((isDeleteProcessedFiles() ? "YES" : "NO"));
        buf.append("\n\tPre process executable: ").append(getPreProcessExecutable());
        buf.append("\n\t");
        return buf.toString();
    }

}
