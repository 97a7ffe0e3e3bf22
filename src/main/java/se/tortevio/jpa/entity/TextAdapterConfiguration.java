package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;
import se.tortevio.textfileadaptor.ConfigData;
import se.tortevio.textfileadaptor.FieldProperty;

@Entity
@Table(name = "textadapterconfiguration")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TextAdapterConfiguration implements Serializable {

    /**
     * Table id
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "TABID")
    @JsonIgnore
    private Long id;
    /**
     * The location of the folder to scan
     */
    @Column(name = "FILELOCATION")
    private String fileLocation;
    /**
     * The filetype used within the configuration
     */
    @Column(name = "FILETYPE")
    private int fileType;
    /**
     * The filename pattern used to scan for new files
     */
    @Column(name = "FILEPATTERN")
    private String filePattern;
    /**
     * The number of fields per row in the file
     */
    @Column(name = "NOOFFIELDS")
    private int numberOfFields;
    /**
     * The line to start process the file
     */
    @Column(name = "LINESTARTNO")
    private int lineStartNumber;
    /**
     * The record format of the file
     */
    @Column(name = "FIELDTYPE")
    private int fieldType;
    /**
     * Whether processed files are deleted
     */
    @Column(name = "DELETEFILEFLAG")
    private boolean deleteFileFlag;
    /**
     * A executable name to trigger after processing files
     */
    @Column(name = "POSTPROCESSINGFILENAME")
    private String postProcessingFileName;
    /**
     * The field separator used in the file
     */
    @Column(name = "SEPERATOR")
    private String separator;
    /**
     * A executable name to trigger before processing a file
     */
    @Column(name = "PREPROCESSINGFILENAME")
    private String preProcessingFileName;
    /**
     * The scan method
     */
    @Column(name = "SCANMETHOD")
    private int scanMethod;
    /**
     * Scan for new files interval
     */
    @Column(name = "SCANINTERVAL")
    private int scanInterval;
    /**
     * The directory in the FTP site
     */
    @Column(name = "FTPDIRECTORY")
    private String ftpDirectory;
    /**
     * The FTP username
     */
    @Column(name = "FTPUSERNAME")
    private String ftpUserName;
    /**
     * The FTP password
     */
    @Column(name = "FTPPASSWORD")
    private String ftpPassword;
    /**
     * Delay before processed files are deleted.
     */
    @Column(name = "DELAYUNTILDELETION")
    private int delayUntilDeletion;
    /**
     * An alias for this mapping.
     */
    @Column(name = "ALIAS")
    private String alias;
    /**
     * The properties for the mapping/configuration
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy="configuration",
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    @OrderBy("id asc")
    private List<TextAdapterConfigurationProperty> properties;

    /**
     * This method creates a instance of this class and maps the configuration object passed to properites
     * @param configuration the configuration data source
     */
    public TextAdapterConfiguration(ConfigData configuration) {
        // The id stays null until the entity is persisted, so asConfigData cannot be called on a
        // freshly built instance.
        mapProperties(configuration);
        mapFieldProperties(configuration.getFieldProperties());
    }

    /**
     * This method maps the field properties of this entitity to the fields of the configuration object passed
     * @param configuration the configuration to map values from
     */
    private void mapProperties(ConfigData configuration) {
        fileLocation = configuration.getScanFolderPath();
        fileType = configuration.getFileType();
        filePattern = configuration.getFileNamePattern();
        numberOfFields = configuration.getNumberOfFieldsPerRow();
        lineStartNumber = configuration.getStartLineNumber();
        fieldType = configuration.getRecordFormat();
        deleteFileFlag = configuration.isDeleteProcessedFiles();
        postProcessingFileName = configuration.getPostProcessExecutable();
        separator = configuration.getFieldSeparator();
        preProcessingFileName = configuration.getPreProcessExecutable();
        scanMethod = configuration.getScanMethod();
        scanInterval = configuration.getScanInterval();
        ftpDirectory = configuration.getFtpDirectory();
        ftpUserName = configuration.getFtpUsername();
        ftpPassword = configuration.getFtpPassword();
        delayUntilDeletion = configuration.getDelayUntilDeleteProcessedFiles();
        alias = configuration.getTabAlias();
    }

    /**
     * Maps the field configurations as properties applied to this mapping
     * @param configs the list of field mappings
     */
    private void mapFieldProperties(ArrayList<FieldProperty> configs) {
        // The list is replaced, not changed in place, and wrapped in an ArrayList so later add
        // calls work. The new children have no id yet and are saved through the PERSIST cascade. A
        // null list throws.
        properties = new ArrayList<>(configs
                .stream()
                .map(fieldProperty -> {
                    TextAdapterConfigurationProperty property = new TextAdapterConfigurationProperty(fieldProperty);
                    // The child holds the TABID join column, because the parent side is mappedBy.
                    // Without this back-reference the child rows would be saved with no link to
                    // this configuration.
                    property.setConfiguration(this);
                    return property;
                })
                .collect(Collectors.toList()));
    }

    /**
     * Update this entity with values of the configuration object passed.
     * @param configuration the configuration to map values to this entity object from
     */
    public void update(ConfigData configuration) {
        // The two mappings write separate fields, so their order does not matter. The id is never
        // touched, so the entity keeps its row.
        mapFieldProperties(configuration.getFieldProperties());
        mapProperties(configuration);
    }

    /**
     * Map the values of this entity to the configuration resource object
     * @param itemPropertyService the service used to map item properties of this entity
     * @return the configuration resource object
     */
    public ConfigData asConfigData(ItemPropertyService itemPropertyService) {
        final ConfigData configData = new ConfigData();
        // The service is handed to ConfigData only and is not kept on this entity.
        configData.setItemPropService(itemPropertyService);
        // Ints.checkedCast requires a persisted entity: a null id fails on unboxing, and an id
        // outside the int range throws IllegalArgumentException.
        configData.setTabId(Ints.checkedCast(id));
        configData.setScanFolderPath(fileLocation);
        configData.setFileType(fileType);
        configData.setFileNamePattern(filePattern);
        configData.setNumberOfFieldsPerRow(numberOfFields);
        configData.setStartLineNumber(lineStartNumber);
        configData.setRecordFormat(fieldType);
        configData.setDeleteProcessedFiles(deleteFileFlag);
        configData.setPostProcessExecutable(postProcessingFileName);
        configData.setFieldSeparator(separator);
        configData.setPreProcessExecutable(preProcessingFileName);
        configData.setScanMethod(scanMethod);
        configData.setScanInterval(scanInterval);
        configData.setFtpDirectory(ftpDirectory);
        configData.setFtpUsername(ftpUserName);
        configData.setFtpPassword(ftpPassword);
        configData.setDelayUntilDeleteProcessedFiles(delayUntilDeletion);
        configData.setTabAlias(alias);
        // Field properties are copied in list order, which is ascending child id when loaded
        // through the @OrderBy mapping. Children not yet saved keep the order they were added in.
        for (TextAdapterConfigurationProperty property : properties) {
            FieldProperty fieldProperty = new FieldProperty();
            fieldProperty.setItemProperty(property.getItemProperty());
            fieldProperty.setFieldExpression(property.getFieldExpression());
            fieldProperty.setNumeric(property.isNumeric());
            fieldProperty.setIgnoreDotComma(property.isIgnoreDotComma());
            fieldProperty.setSicSeparator(property.getSicSeparator());
            configData.getFieldProperties().add(fieldProperty);
        }
        return configData;
    }
}
