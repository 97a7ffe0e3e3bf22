/*
 * Keeps an in-memory snapshot of the ESL configuration (types, products, models, views, item
 * properties in use, IPFs, IR key buttons and a version number), loaded from one persisted JSON
 * row, and answers lookups from it under a read lock. clearAndReload first fills the driver and
 * device-file maps from the device capabilities, then builds a new config through getFullConfig,
 * which clones compatible types and attaches drivers using those maps, and finally swaps every
 * snapshot field under the write lock. Changes go through updateEslConfig or removeEslProduct:
 * each loads a fresh copy, applies the change, validates it and hands it to storeFullConfig.
 * storeFullConfig validates again, increments the version, strips drivers, saves the JSON and
 * reloads the snapshot, so readers only see a change after it has been stored.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.error.DeviceFileDoesNotExistException;
import se.tortevio.basesupport.pojo.error.ESLTypeNotConnectedToProductException;
import se.tortevio.basesupport.pojo.error.ESLTypeNotSupportedException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.error.ViewDoesNotExistExcpetion;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.jpa.entity.EslFullConfigEntity;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.EslFullConfigRepository;
import se.tortevio.jpa.repositories.LinkRepository;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serialization.CustomObjectMapper;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.ec.IRKeyButtonType;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;
import se.tortevio.serverapi.errors.EslTypeDoesNotExistException;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

@Service("ESLConfigurationService")
public class ESLConfigurationServiceImpl implements ESLConfigurationServiceInternal{

    private static final Logger log = LogManager.getLogger(ESLConfigurationServiceImpl.class);
    /**
     * Capability id passed to getDeviceCapabilities in findIrKeyProduct; the default driver found
     * under it decides whether an unconfigured barcode type id is served as an IR key product.
     */
    private static final int irKeyTypeId = 1224;

    /**
     * The snapshot fields from here down to configVersion are replaced by reference in
     * clearAndReload while the write lock is held, and every getter reads them only under the read
     * lock, so a reader sees either the old or the new configuration, never a mix.
     */
    private Map<ConfigId, ESLType> typesById = new HashMap<>();
    private Map<ConfigId, ESLProduct> productsById = new HashMap<>();
    private Map<ConfigId, ESLModel> modelsById = new HashMap<>();
    private Map<ConfigId, ESLView> viewsById = new HashMap<>();
    private Set<ItemPropertyId> itemPropertiesInUse = new HashSet<>();
    /**
     * Keyed by the numeric ESL type id taken from a barcode; besides the configured types it can
     * hold warp aliases from addWarpTypes, so several keys may point at the same ESLType.
     */
    private Map<Integer, ESLType> typesByEslTypeId = new HashMap<>();

    /**
     * Keyed by the default driver's type id; drivers whose display type is not SEGMENT are stored
     * with an empty Optional, which getDeviceFileInfo turns into DeviceFileDoesNotExistException.
     * Entries are overwritten on reload, never cleared.
     */
    private final Map<Integer, Optional<DeviceFileInfo>> deviceFileInfoByTypeId = new HashMap<>();
    /**
     * Read by cloneCompatibleTypes and attachDrivers, so it has to be filled before getFullConfig
     * runs; clearAndReload keeps that order.
     */
    private final Map<Integer, EslDriverType> driversByTypeId = new HashMap<>();
    private Set<IPFEntry> ipfs = new HashSet<>() ;
    private List<IRKeyButtonEntry> irKeyConfig = new ArrayList<>();
    /**
     * Copied from the loaded config; storeFullConfig increments the stored value by one before
     * each save.
     */
    private long configVersion;

    /**
     * Being reentrant lets methods that already hold the read lock (hasProduct, resolveConfigId,
     * modelHasOverlay, hasIRKeyConfig, getModelIdsByDisplayType) call other getters that lock it
     * again.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    private final DeviceCapabilityReaderInternal deviceCapabilityReader;
    private final PrinterConfigurationServiceInternal printerConfigurationService;
    private final ItemPropertyServiceInternal itemPropertyService;
    private final EslFullConfigRepository eslFullConfigRepository;
    private final LinkRepository linkRepository;
    private SystemParameterInternal systemParameters;
    private final ServerAlertServiceInternal serverAlertService;

    @Autowired
    public ESLConfigurationServiceImpl(LinkRepository linkRepository, EslFullConfigRepository eslFullConfigRepository, DeviceCapabilityReaderInternal deviceCapabilityReader,
                                       PrinterConfigurationServiceInternal printerConfigurationService, ItemPropertyServiceInternal itemPropertyService, SystemParameterInternal systemParameters, ServerAlertServiceInternal serverAlertService)  {
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.printerConfigurationService = printerConfigurationService;
        this.itemPropertyService = itemPropertyService;
        this.eslFullConfigRepository = eslFullConfigRepository;
        this.linkRepository = linkRepository;
        this.systemParameters = systemParameters;
        this.serverAlertService = serverAlertService;
    }

    @Override
    public void initialize() throws InitializationException {
        try {
            clearAndReload();
        } catch (RuleConversionSetupViolation e) {
            final String message = "Unable to read ESL Configuration. Server unable to start, reason:" + e.getMessage();
            log.error("E65052 : " + message, e);
            throw new InitializationException(message, e);
        }
    }

    @Override
    public void clearAndReload() throws ConfigurationLoadException, RuleConversionSetupViolation {
        // Drivers and device-file infos are registered first because cloning and driver attachment
        // inside getFullConfig look them up by type id.
        deviceCapabilityReader.getAllDeviceCapabilities().forEach(deviceCapabilities -> {
            deviceFileInfoByTypeId.put(deviceCapabilities.getDefaultDriver().getType(), createDeviceFileInfo(deviceCapabilities));
            driversByTypeId.put(deviceCapabilities.getDefaultDriver().getType(),deviceCapabilities.getDefaultDriver());
        });

        // Deserialization happens before the write lock is taken, so readers keep using the
        // previous snapshot while the new one is built and are blocked only for the field swap.
        ESLConfig newConfig = getFullConfig();
        writeLock.lock();
        try {
            // Each map is replaced rather than merged, so anything missing from the stored config
            // disappears from the snapshot.
            this.typesById = newConfig.getCiToESLType();
            this.productsById = newConfig.getCiToESLProduct();
            this.modelsById = newConfig.getCiToESLModel();
            this.viewsById = newConfig.getCiToESLView();
            this.typesByEslTypeId = newConfig.getEslTypeIdToESLType();
            this.itemPropertiesInUse = newConfig.getItemPropertiesInUse();
            this.ipfs = newConfig.getIpfs();
            this.irKeyConfig = newConfig.getIrKeyConfig();
            this.configVersion = newConfig.getConfigVersion();

            // Warp aliases are added only when this system parameter is set, before the write
            // lock is released.
            if (systemParameters.getBoolean(SystemParameters.UPDATE_SUCCESS_ALLOW_WARP)){
                addWarpTypes();
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * For every driver that supports the warp feature, maps the driver's type id to the configured esl type
     * of its compatible types.
     */
    private void addWarpTypes() {
        // Example: a warp driver of type 900 listing compatible types 100 and 101, with only 100
        // configured, gets key 900 pointing at the ESLType of 100; if both are configured, the one
        // visited last in the compatible list wins.
        for(DeviceCapabilities capabilities: deviceCapabilityReader.getAllDeviceCapabilities()){
            if(capabilities.getDefaultDriver().hasFeature(EslFeature.WARP, null)){
                for(Integer eslType:capabilities.getDefaultDriver().getCompatibleTypes()){
                    ESLType compatibleType = typesByEslTypeId.get(eslType);
                    if (compatibleType != null) {
                        typesByEslTypeId.put(capabilities.getDefaultDriver().getType(), compatibleType);
                    }
                }
            }
        }
    }

    @Override
    public ESLConfig getFullConfig() {
        // The whole configuration is stored as a single entity with id 1.
        EslFullConfigEntity eslFullConfigEntity = eslFullConfigRepository.findOne(1L);
        ESLConfig newConfig = new ESLConfig();
        // The default object (version 1, one default IPF named NORMAL, no drivers attached) is
        // what comes back when no row exists; when the row exists but cannot be read, the same
        // default is returned after attachDrivers and an error is logged.
        newConfig.setConfigVersion(1);
        newConfig.getIpfs().add(new IPFEntry("NORMAL", true));
        CustomObjectMapper objectMapper = new CustomObjectMapper();
        if (eslFullConfigEntity != null) {
            try {
                // On success the default object is replaced entirely, so the NORMAL IPF only
                // survives if the stored JSON contains it.
                newConfig = objectMapper.readValue(eslFullConfigEntity.getEslFullConfig(), ESLConfig.class);
                // Cloning runs before attachDrivers so that the replacement types placed on
                // products also get their drivers looked up.
                cloneCompatibleTypes(newConfig);
                attachDrivers(newConfig);
            }
            catch (IOException e) {
                attachDrivers(newConfig);
                log.error("L45480 : Error in deserializing esl config." + e.getMessage());
            }
        }
        return newConfig;
    }

    @Override
    public void storeFullConfig(ESLConfig eslConfig) throws RuleConversionSetupViolation, ApiConstraintViolationException {
        CustomObjectMapper objectMapper = new CustomObjectMapper();
        EslFullConfigEntity eslFullConfigEntity = null;
        validateProductViews(eslConfig);
        validateIpfs(eslConfig.getIpfs());
        verifyFieldRules(eslConfig);
        validateFieldPresentations(eslConfig);
        // Each item property referenced by the config is matched by name against all properties
        // known to the item property service.
        checkItemPropertiesExist(eslConfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
        // Every IR key button entry is checked for range and required page and duration values.
        for(IRKeyButtonEntry iRKeyButtonEntry:eslConfig.getIrKeyConfig()){
            validateIrKeyButton(iRKeyButtonEntry);
        }
        // The version is incremented on the object passed in, so the caller's config carries the
        // new number afterwards.
        eslConfig.setConfigVersion(eslConfig.getConfigVersion() + 1);
        validateIpfs(eslConfig.getIpfs());
        // Drivers are nulled on the caller's object so they are not written into the JSON; the
        // object returned by updateEslConfig and removeEslProduct therefore has no drivers
        // attached, while the snapshot reloaded below does.
        detachDrivers(eslConfig);
        try {
            String fullConfigString = objectMapper.writeValueAsString(eslConfig);
            // Stored under id 1, the same row getFullConfig reads, so each save overwrites the
            // previous configuration.
            eslFullConfigEntity = new EslFullConfigEntity(1L, fullConfigString, "1.0");

        } catch (JsonProcessingException e) {
            log.debug("L45566 : Error when serializing ESLConfig " + e.getMessage());
        }
        eslFullConfigRepository.save(eslFullConfigEntity);
        // Reloading rebuilds cloned types, drivers and warp aliases from what was just saved.
        clearAndReload();
    }

    /**
     * Replaces each product's connected types with fresh ESLType objects, one per type id that the
     * driver of its type lists as compatible. Every compatible type id is itself looked up in
     * driversByTypeId to build the clone, so it must also be a loaded driver type.
     */
    private void cloneCompatibleTypes(ESLConfig newConfig){
        Map<Integer, HashMap<Integer,ESLType>> typeLookup = new HashMap<>();
        //Maps each driver type id to new esl types, one per compatible type id
        for(Integer mainEslTypeId: driversByTypeId.keySet()){
            // Every loaded driver gets an entry, possibly empty, so a driver with no compatible
            // types still produces a non-null lookup result below.
            typeLookup.computeIfAbsent(mainEslTypeId, eslTypeId->new HashMap<>());
            driversByTypeId.get(mainEslTypeId).getCompatibleTypes().forEach(compatibleTypeId->{
                ESLType newEslType= new ESLType(driversByTypeId.get(compatibleTypeId).getType(),false,driversByTypeId.get(compatibleTypeId));
                typeLookup.get(mainEslTypeId).put(compatibleTypeId,newEslType);
            });
        }
        // Collects the config ids of all connected types of all products; new ids handed out below
        // are added to it so two clones never share an id.
        Set<Integer> idLookup = newConfig.getCiToESLProduct().values().stream().map(ESLProduct::getConnectedEslTypes).flatMap(List::stream).map(type -> type.getId().getId()).collect(Collectors.toSet());
        for(ESLProduct product:newConfig.getCiToESLProduct().values()){
            product.getConnectedEslTypes().forEach(type->{
                if(typeLookup.containsKey(type.getEslTypeId())){
                    typeLookup.get(type.getEslTypeId()).values().forEach(newEslType->{
                        ConfigId configId = type.getId();
                        // idLookup was built from these same connected types, so this holds for
                        // each of them and every clone gets a new id. Example: ids {3, 5}, type 3
                        // with two clones: first clone gets 6, second gets 7.
                        if(idLookup.contains(type.getId().getId())){
                            configId = new ConfigId(getNextValidId(new ArrayList<>(idLookup)));
                            idLookup.add(configId.getId());
                        }
                        // Clones take over the preloading flag and product of the type they
                        // replace. The clone map is shared per esl type id, so a later product
                        // connected to the same esl type id reassigns the same clone objects.
                        newEslType.setSupportsPreloading(type.getSupportsPreloading());
                        newEslType.setId(configId);
                        newEslType.setProduct(type.getProduct());
                    });
                }
            });
        }

        // Each product's connected types are replaced by the clones belonging to its first
        // connected type's esl type id. A product whose type has no loaded driver keeps its types;
        // attachDrivers then warns about it.
        for(ESLProduct product:newConfig.getCiToESLProduct().values()){
            if (product.getConnectedEslTypes().isEmpty()) {
                continue;
            }
            HashMap<Integer, ESLType> EslTypes = typeLookup.get(product.getConnectedEslTypes().get(0).getEslTypeId());
            // A driver that lists no compatible types yields an empty map here, which leaves the
            // product with no connected types; the original type is only kept if its driver lists
            // its own id as compatible.
            if (EslTypes != null) {
                product.setConnectedEslTypes(new ArrayList<>(EslTypes.values()));
            }
        }

    }

    /**
     * Sets drivers in three places because the config holds types under the esl type id map,
     * inside each product and under the config id map; all three are filled from driversByTypeId
     * using each type's esl type id.
     */
    private void attachDrivers(ESLConfig newConfig){
        for(Map.Entry<Integer,ESLType> entry: newConfig.getEslTypeIdToESLType().entrySet()){
            final EslDriverType driver = driversByTypeId.get(entry.getKey());
            // A type with no loaded driver is still kept, with a null driver, after logging a
            // warning and raising an ERROR server alert naming the type id and the models of its
            // product.
            if (driver == null) {
                final ESLProduct typeProduct = entry.getValue().getProduct();
                // The model list is empty text when the type has no product; otherwise the model
                // names are joined with commas for the alert message.
                final String modelNames = typeProduct == null ? "" : typeProduct.getAllModels().stream().map(
                        ESLModel::getName).collect(Collectors.joining(", "));
                log.warn("L46304 : Missing driver for ESL type '{}'", entry.getKey());
                serverAlertService.addOnlyAlert(
                        new ServerAlert(AlertSeverity.ERROR, AlertName.EslConfiguration, true, "alert.message.missingDriver",
                                new Object[]{String.valueOf(entry.getKey()), modelNames}));
            }
            entry.getValue().setDriver(driver);
        }

        for(ESLProduct product:newConfig.getCiToESLProduct().values()){
            product.getConnectedEslTypes().forEach(type->{
                type.setDriver(driversByTypeId.get(type.getEslTypeId()));
            });
        }

        for(ESLType type: newConfig.getCiToESLType().values()){
            type.setDriver(driversByTypeId.get(type.getEslTypeId()));
        }
    }

    /**
     * Mirror of attachDrivers: clears the driver in the same three places so no driver object is
     * serialized; attachDrivers restores them when the config is loaded again.
     */
    private void detachDrivers(ESLConfig eslFullConfig) {
        for(Map.Entry<Integer,ESLType> entry:eslFullConfig.getEslTypeIdToESLType().entrySet()){
            entry.getValue().setDriver(null);
        }

        for(ESLProduct product:eslFullConfig.getCiToESLProduct().values()){
            product.getConnectedEslTypes().forEach(type->{
                type.setDriver(null);
            });
        }

        for(ESLType type: eslFullConfig.getCiToESLType().values()){
            type.setDriver(null);
        }
    }

    @Override
    public Set<Integer> getPrintModels() {
        Set<Integer> printModels = new HashSet<>();
        List<PrintModelConfiguration> hostConfigs = printerConfigurationService.getDefaultHostConfiguration();
        if (hostConfigs != null) {
            for (PrintModelConfiguration config : hostConfigs) {
                Integer configModel = config.getModel();
                printModels.add(configModel);
            }
        }
        return printModels;
    }

    @Override
    public ESLConfig updateEslConfig(ESLProduct product, boolean isDemoServer) throws ApiConstraintViolationException, RuleConversionSetupViolation {
        ESLConfig newConfig = getFullConfig();
        // isDemoServer is passed as the newProduct argument, so when it is true the check that
        // removed models have no linked labels or print use is skipped.
        applyProductToConfig(newConfig, product, isDemoServer, getLinkedModels(), getPrintModels());
        validateProductViews(newConfig);
        validateIpfs(newConfig.getIpfs());
        verifyFieldRules(newConfig);
        validateFieldPresentations(newConfig);
        checkItemPropertiesExist(newConfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
        storeFullConfig(newConfig);
        return newConfig;
    }

    @Override
    public ESLConfig removeEslProduct(ESLProduct product) throws ApiConstraintViolationException, RuleConversionSetupViolation {
        ESLConfig oldConfig = getFullConfig();
        removeProductFromConfig(getPrintModels(), getLinkedModels(), product, oldConfig);
        validateProductViews(oldConfig);
        validateIpfs(oldConfig.getIpfs());
        verifyFieldRules(oldConfig);
        validateFieldPresentations(oldConfig);
        checkItemPropertiesExist(oldConfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
        storeFullConfig(oldConfig);
        return oldConfig;
    }

    /**
     * Accepts the set only when it has no null entry, exactly one default entry and no empty name.
     * Example: entries A (default) and B (default) fail on whichever default comes second in
     * iteration; entries A and B with no default fail after the loop.
     */
    private void validateIpfs(Set<IPFEntry> ipfs) throws ApiConstraintViolationException {
        boolean defaultIpfExist = false;
        for (IPFEntry ipfEntry : ipfs) {
            if (ipfEntry == null) {
                throw new ApiConstraintViolationException("IPF with null value, not allowed ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
            }
            else if (ipfEntry.isDefault() && defaultIpfExist == true) {
                throw new ApiConstraintViolationException("Not allowed to have two default ipfs ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
            }
            else if (ipfEntry.isDefault()) {
                defaultIpfExist = true;
                // The default IPF must have a price view in each non-poster model of the current
                // snapshot.
                checkPriceViewForIpf(ipfEntry.getName());
            }
            // Runs after the default checks, so a default entry with a null name is first passed
            // to checkPriceViewForIpf.
            validateIpfName(ipfEntry.getName());
        }
        if (!defaultIpfExist) {
            throw new ApiConstraintViolationException("No default ipf was chosen ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
        }
    }

    private void validateIpfName(String name) throws ApiConstraintViolationException {
        if(name==null || name.isEmpty()){
            log.warn("L65193 : Illegal ipf argument (ipf name cannot be null or empty), ipf name passed to API: " + name);
            throw new ApiConstraintViolationException("Illegal ipf argument (ipf name cannot be null or empty), ipf name passed to API: " + name, ViolationType.ERROR_IPF_ILLEGAL_IPF_NAME);
        }
    }

    private void checkPriceViewForIpf(String name) throws ApiConstraintViolationException {
        // Checks the models of the live snapshot, not those of the config being validated, so
        // models added by the pending change are not covered here.
        for (ESLModel model : modelsById.values()) {
            if (!model.containsViewForIPF(ViewType.PRICE, name)) {
                if (model.getProduct().getDisplayType() != EslDisplayType.POSTER) {
                    log.warn("L65182 : Unable to set ipf as default, missing priceview for ipf: " + name + " for model: " + model.getName());
                    throw new ApiConstraintViolationException("Unable to set ipf as default, missing priceview for ipf: " + name + " for model: " + model.getName(), ViolationType.ERROR_WHEN_SETTING_DEFAULT_IPF_MODEL_HAS_NO_PRICE_VIEW);
                }
            }
        }
    }

    public void validateFieldPresentations(ESLConfig config) throws ApiConstraintViolationException {
        // Graphics presentations get their own validate call; then, for every presentation, each
        // conversion argument must have exactly one of a literal argument or an item property id.
        // Example: argument "5" with no property id passes, both set or both null throw.
        for(ESLField field : config.getCiToESLField().values()){
            for(ESLFieldPresentation presentation : field.getPresentations()){
                if(presentation instanceof ESLGfxFieldPresentation){
                    final ESLGfxFieldPresentation gfxFieldPresentation = (ESLGfxFieldPresentation) presentation;
                    gfxFieldPresentation.validate();
                }
                for(ESLConversion conversion : presentation.getAllConversionsImmutable()){
                    for(ESLConversionArgument argument : conversion.getAllArguments()){
                        if(argument.getArgument() != null && argument.getItempropertyId() != null){
                            throw new ApiConstraintViolationException("Conversion argument can not both be non-null.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
                        }
                        if(argument.getArgument() == null && argument.getItempropertyId() == null){
                            throw new ApiConstraintViolationException("Conversion argument can not be empty.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
                        }
                    }
                }
            }
        }
    }

    public void checkItemPropertiesExist(Set<ItemPropertyId> itemPropertiesInUse, List<ItemProperty> availableItemProperties) throws ApiConstraintViolationException {
        // Matching is by property name only; the inner loop does not stop at a match, and the
        // first unmatched id throws. An empty set passes.
        for(ItemPropertyId itempropertyId : itemPropertiesInUse){
            boolean findId = false;
            for (ItemProperty itemProperty : availableItemProperties) {
                if(itemProperty.getId().getName().equals(itempropertyId.getName())){
                    findId = true;
                }
            }
            if(!findId){
                log.debug("L45671 : Trying to save a field with a reference to a non-existing item property id:" + itempropertyId);
                throw new ApiConstraintViolationException("Trying to save a field with a reference to a non-existing item property: " + itempropertyId.getName(), ViolationType.ERROR_NON_EXISTING_ITEM_PROPERTY_USED);
            }
        }
    }

    public void verifyFieldRules(ESLConfig config) throws RuleConversionSetupViolation {
        // New factories are created per call and shared by all fields; the first field whose rules
        // or conversions fail stops the check with RuleConversionSetupViolation.
        RulesFactoryImpl ruleFactoryImpl = new RulesFactoryImpl();
        ConversionFactoryImpl conversionFactoryImpl = new ConversionFactoryImpl();
        for(ESLField field : config.getCiToESLField().values()){
            field.verifyRulesAndConversions(ruleFactoryImpl, conversionFactoryImpl);
        }
    }


    public void validateProductViews(ESLConfig config) throws ApiConstraintViolationException {
        for(ESLProduct product : config.getCiToESLProduct().values()){
            // Disabled models are included, so their price views must also refer to IPFs that
            // exist in the config.
            for(ESLModel model : product.getAllModelsIncludingDisabled()){
                // The map keys are IPF names; each name, with the view's type, is checked against
                // the config's own IPF set.
                for(Map.Entry<String, ESLView> viewEntry : model.getViewsInfo().getPriceViewsPerIpf().entrySet()){
                    checkViewIpf(config.getIpfs(),viewEntry.getKey(),viewEntry.getValue().getType());
                }
            }
        }
    }

    public void checkViewIpf(Set<IPFEntry> ipfs, String ipfName, ViewType viewType) throws ApiConstraintViolationException {
        // Cases: a non-null name must match an IPF case-insensitively ("normal" matches "NORMAL");
        // a null name passes when the view type is null or not PRICE, and throws for a PRICE view.
        if(ipfName != null) {
            boolean ipfExist = false;
            for (IPFEntry ipf : ipfs) {
                if (ipf.getName().equalsIgnoreCase(ipfName)) {
                    ipfExist = true;
                    break;
                }
            }
            if(!ipfExist) {
                log.error("L65054 : Trying to use unknown ipf: " + ipfName);
                throw new ApiConstraintViolationException("Trying to use unknown ipf: " + ipfName, ViolationType.ERROR_IPF_DOES_NOT_EXIST);
            }
        } else if(viewType == null) {
            //No information about the view, nothing to check
        }
        else if(viewType == ViewType.PRICE){
            log.error("L65314 : Trying to use unknown (null) ipf for view of type: " + viewType);
            throw new ApiConstraintViolationException("Trying to use unknown (null) ipf for view of type: " + viewType, ViolationType.ERROR_IPF_NOT_SUPPLIED);
        }
    }


    private void validateIrKeyButton(IRKeyButtonEntry iRKeyButtonEntry) throws ApiConstraintViolationException {
        // Valid button numbers are 1 to 16 inclusive, so 0 and 17 are rejected before the type is
        // looked at.
        if(iRKeyButtonEntry.getButton() < 1 || iRKeyButtonEntry.getButton() > 16){
            log.warn("L65236 : Illegal IRKey Button. Value must be in range 1 through 16, inclusive. Value: " + iRKeyButtonEntry.getButton());
            throw new ApiConstraintViolationException("Illegal IRKey Button. Value must be in range 1 through 16, inclusive. Value: " + iRKeyButtonEntry.getButton(), ViolationType.ERROR_IRKEY_ILLEGAL_BUTTON_NUMBER);
        }
        if(iRKeyButtonEntry.getButtonType() == null){
            log.warn("L65238 : Button type not specified.");
            throw new ApiConstraintViolationException("Button type not specified.", ViolationType.ERROR_IRKEY_BUTTON_TYPE_NOT_SPECIFIED);
        }
        // A DM button needs both page and duration, a Segment button needs both segment page and
        // segment duration; other button types need nothing further.
        if(iRKeyButtonEntry.getButtonType() == IRKeyButtonType.DM){
            if(iRKeyButtonEntry.getDmPage() == null || iRKeyButtonEntry.getDmDuration() == null){
                log.warn("L65247 : Button: " + iRKeyButtonEntry.getButton() + " specified as DM, both DmPage and DMDuration must be specified");
                throw new ApiConstraintViolationException("Button: " + iRKeyButtonEntry.getButton() + " specified as DM, both DmPage and DMDuration must be specified", ViolationType.ERROR_IRKEY_ILLEGAL_DM_SPECIFICATION);
            }
        }
        if(iRKeyButtonEntry.getButtonType() == IRKeyButtonType.Segment){
            if(iRKeyButtonEntry.getSegmentPage() == null || iRKeyButtonEntry.getSegmentDuration() == null){
                log.warn("L65239 : Button: " + iRKeyButtonEntry.getButton() + " specified as Segment, both SegmentPage and SegmentDuration must be specified");
                throw new ApiConstraintViolationException("Button: " + iRKeyButtonEntry.getButton() + " specified as Segment, both SegmentPage and SegmentDuration must be specified", ViolationType.ERROR_IRKEY_ILLEGAL_SEGMENT_SPECIFICATION);
            }
        }
    }

    @Override
    public boolean supportsProperty(ItemPropertyId itemPropertyId) {
        readLock.lock();
        try{
            return itemPropertiesInUse.contains(itemPropertyId);
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public long getConfigVersion() {
        readLock.lock();
        try{
            return configVersion;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public Set<Integer> getLinkedModels() {
        return new HashSet<>(this.linkRepository.findUniqueEslModels());
    }

    @Override
    public List<IPFEntry> getAllIpfs() {
        readLock.lock();
        try{
            return new ImmutableList.Builder<IPFEntry>().addAll(ipfs).build();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public List<ESLProduct> getAllProducts() {
        readLock.lock();
        try{
            return new ImmutableList.Builder<ESLProduct>().addAll(productsById.values()).build();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public Map<Integer,ESLType> getEslTypeIdToESLType() {
        readLock.lock();
        try{
            return new ImmutableMap.Builder<Integer,ESLType>().putAll(this.typesByEslTypeId).build();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public List<ESLModel> getAllModels() {
        readLock.lock();
        try{
            ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<>();
            for(ESLModel esl:this.modelsById.values()){
                if(!esl.isDisabled()){
                    builder.add(esl);
                }
            }
            return builder.build();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public List<ESLModel> listModels() {
        readLock.lock();
        try{
            ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<>();
            builder.addAll(this.modelsById.values());
            return builder.build();
        }
        finally {
            readLock.unlock();
        }

    }


    @Override
    public List<ESLType> getAllTypes() {
        readLock.lock();
        try{
            return new ImmutableList.Builder<ESLType>().addAll(typesById.values()).build();
        }
        finally {
            readLock.unlock();
        }

    }

    @Override
    public String getDescription() {
        readLock.lock();
        try{
            for (IPFEntry ipf : this.ipfs) {
                if (ipf.isDefault()) {
                    return ipf.getName();
                }
            }
            log.error("L65055 : Configuration error, no IPF is set as default. Should have been checked during server startup.");
            throw new PricerRuntimeException("Configuration error, no IPF is set as default.");
        }
        finally {
            readLock.unlock();
        }

    }

    @Override
    public List<IRKeyButtonEntry> getIRKeyConfig() {
        readLock.lock();
        try{
            return new ImmutableList.Builder<IRKeyButtonEntry>().addAll(irKeyConfig).build();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean hasIRKeyConfig() {
        readLock.lock();
        try{
            // The read lock is already held here, and reentrancy lets getIRKeyConfig take it
            // again; a copy is built just to test for emptiness.
            return !getIRKeyConfig().isEmpty();
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public DeviceFileInfo getDeviceFileInfo(int deviceFileId) {

        readLock.lock();
        try {
            // The key is the default driver's type id from the device capabilities; an empty
            // Optional means the driver is not a segment display.
            Optional<DeviceFileInfo> fileInfo = deviceFileInfoByTypeId.get(deviceFileId);
            if (!fileInfo.isPresent()){
                log.error("E44139 : Device file requested for ESLTypeId: "+ deviceFileId + ". This types does not have an associated device file info, ie the device file was not found on server start.");
                throw new DeviceFileDoesNotExistException("Device file requested for ESLTypeId: "+ deviceFileId + ". This types does not have an associated device file info, ie the device file was not found on server start. ");
            }
            return fileInfo.get();
        } finally {
            readLock.unlock();
        }
    }


    @Override
    public ESLProduct getProduct(ValidESLBarcode barcode) {
        int typeId = barcode.getPLTypeId();
        readLock.lock();
        try{
            ESLType result = typesByEslTypeId.get(typeId);
            if(result == null){
                Optional<ESLProduct> irKeyProduct = findIrKeyProduct(typeId);
                if (irKeyProduct.isPresent()) {
                    return irKeyProduct.get();
                }
                log.warn("L44140 : ESLType not configured: {}. This types does not exist in the ESLConfiguration.", typeId);
                throw new ESLTypeNotSupportedException("ESLType not configured: " + typeId +". This types does not exist in the ESLConfiguration.");
            }
            ESLProduct product = result.getProduct();
            if( product == null){
                log.error("E44141 : ESLType not connected to a product: {}",typeId);
                throw new ESLTypeNotConnectedToProductException("ESLType not connected to a product: " + typeId);
            }
            return product;
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a new product named IRKEY with a single type on each call; it is never stored in the
     * snapshot. It matches only when the driver registered under irKeyTypeId has exactly this type
     * id and the IR_KEY feature.
     */
    private Optional<ESLProduct> findIrKeyProduct(int productType) {
        EslDriverType defaultDriver = this.deviceCapabilityReader.getDeviceCapabilities(irKeyTypeId).getDefaultDriver();
        if (defaultDriver.getType() == productType && defaultDriver.hasFeature(EslFeature.IR_KEY, null)) {
            ESLType eslType = new ESLType(irKeyTypeId, null, defaultDriver);
            ESLProduct product = new ESLProduct("IRKEY");
            product.addEslType(eslType);
            return Optional.of(product);
        }
        return Optional.empty();
    }



    @Override
    public ESLView getView(ConfigId viewId) {
        readLock.lock();
        try{
            ESLView result = viewsById.get(viewId);
            if(result == null){
                log.error("E44153 : View does not exist: " + viewId);
                throw new ViewDoesNotExistExcpetion("View does not exist: " + viewId);
            }
            return result;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isConfigured(ConfigId viewId) {
        readLock.lock();
        try{
            ESLView view = viewsById.get(viewId);
            return view !=null;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean hasProduct(ValidESLBarcode barcode) {
        readLock.lock();
        try{
            getProduct(barcode);
            return true;
        }
        catch(ESLTypeNotSupportedException  | ESLTypeNotConnectedToProductException e){
            return false;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isModelSupported(ConfigId modelId) {
        readLock.lock();
        try{
            ESLModel model = modelsById.get(modelId);
            return model !=null;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public ESLModel getModel(ConfigId modelId) {
        readLock.lock();
        try{
            ESLModel result = modelsById.get(modelId);
            if(result == null){
                log.error("E44149 : Model identified by id: " + modelId+ " does not exist.");
                throw new EslModelDoesNotExistException("Model identified by id: " + modelId+ " does not exist.");
            }
            return result;
        }
        finally {
            readLock.unlock();
        }
    }


    @Override
    public ESLType getModelType(ConfigId modelId) {
        readLock.lock();
        try{
            ESLType result = typesById.get(modelId);
            if(result == null){
                log.error("E44154 : Type identified by id: " + modelId+ " does not exist.");
                throw new EslTypeDoesNotExistException("Type identified by id: " + modelId+ " does not exist.");
            }
            return result;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public ESLType getType(int typeId) {
        readLock.lock();
        try{
            ESLType result = typesByEslTypeId.get(typeId);
            if(result == null){
                Optional<ESLProduct> irKeyProduct = findIrKeyProduct(typeId);
                if (!irKeyProduct.isPresent()) {
                    log.debug("D44155 : Type identified by esl type id: {} does not exist.", typeId);
                    throw new EslTypeDoesNotExistException("Type identified by esl type id: " + typeId + " does not exist.");
                }
                return irKeyProduct.get().getConnectedEslTypesImmutable().get(0); // IRKey has a single type
            }
            return result;
        }
        finally {
            readLock.unlock();
        }

    }

    @Override
    public boolean isValidTypeId(int typeId) {
        readLock.lock();
        try{
            ESLType result = typesByEslTypeId.get(typeId);
            return result != null;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean modelHasOverlay(ConfigId eslModelId) {
        readLock.lock();
        try{
            ESLModel model = getModel(eslModelId);
            for(ESLView view:model.getAllViews()){
                if(view.getType()==ViewType.OVERLAY){
                    return true;
                }
            }
        }
        finally{
            readLock.unlock();
        }
        return false;
    }

    @Override
    public boolean isModelInUse(ConfigId modelId) {
        // Delegates to the DM database manager singleton; no snapshot lock is taken.
        return DMPLDBManager.getDmInstance().isModelInUse(modelId);
    }

    @Override
    public String getItemLabel(Item item) {
        ItemPropertyValue value = item.getItemProperties().get(SystemDefinedItemProperty.ITEMIPF.getDefaultItemPropertyId());
        if((value != null) && (value.getValue() != null) && value.getValue().length() != 0) {
            return value.getValue();
        }
        else{
            return getDescription();
        }
    }

    @Override
    public ESLModel getModelByName(String modelName) {
        readLock.lock();
        try{
            ESLModel backup = null;
            boolean hasFound=false;
            for(ESLModel model : modelsById.values()){
                if(model.getName().equalsIgnoreCase(modelName)){
                    if(hasFound){
                        final String message = "Unable to convert model name to id. "
                                + "Several models exist with the name you supplied.  Please adjust your configuration to use unique names if this API is to be used further.";
                        log.error("E44165 : " + message + " " + LogUtil.getCurrentStackTrace());
                        throw new IllegalArgumentException(message);
                    }else{
                        backup = model;
                        hasFound=true;
                    }
                }
            }
            return backup;
        }
        finally {
            readLock.unlock();
        }

    }

    @Override
    public ConfigId resolveConfigId(ValidESLBarcode eslBarcode, String eslModelName) throws PLException {
        ConfigId id = null;
        readLock.lock();
        try{
            if (!this.hasProduct(eslBarcode)) {
                throw new PLException("No product for barcode");
            }
            List<ESLModel> allModels = getProduct(eslBarcode).getAllModels();
            boolean hasModel = false;
            for (ESLModel eslModel : allModels) {
                if (eslModel.getName().equals(eslModelName)) {
                    if (hasModel) {
                        // Two models with the same name for the same type are not allowed
                        final String message = "E44135 : Found two models with the same name for pltype. Error";
                        log.error(message);
                        throw new IllegalArgumentException(message);
                    } else {
                        hasModel = true;
                        id = eslModel.getId();
                    }
                }
            }
            if (!hasModel) {
                final String message = "L44136 : Found no corresponding model with the specified name <" + eslModelName
                        + "> for pltype <" + eslBarcode.getPLTypeId() + ">";
                log.debug(message);
                throw new EslModelDoesNotExistException(message);
            }
        }
        finally {
            readLock.unlock();
        }
        return id;
    }


    /**
     * Only SEGMENT display drivers get device-file info; all others are recorded as empty so
     * getDeviceFileInfo can tell them apart from unknown types.
     */
    private static Optional<DeviceFileInfo> createDeviceFileInfo(DeviceCapabilities capabilities) throws ConfigurationLoadException {
        EslDriverType driver = capabilities.getDefaultDriver();
        if (driver.getDisplayType() != EslDisplayType.SEGMENT) {
            return Optional.empty();
        }
        DeviceFile deviceFile = capabilities.getDeviceFile();
        log.trace("L60027 : " + "Device Type = " + capabilities.getDefaultDriver().getType() + " Name: " + driver.getName());
        return Optional.of(new DeviceFileInfo(deviceFile));
    }

    @Override
    public Set<Integer> getModelIdsByDisplayType(EslDisplayType displayType) throws RemoteException {
        readLock.lock();
        try{
            Set<Integer> result = new HashSet<>();
            List<ESLProduct> products =  new ArrayList<>();
            for(ESLProduct product:getAllProducts()){
                List<ESLType> eslTypes = product.getConnectedEslTypesImmutable();
                if (eslTypes.size() > 0 && eslTypes.get(0).getDriver() != null) {
                    if (eslTypes.get(0).getDriver().getDisplayType() == displayType) {
                        products.add(product);
                    }
                }
            }
            for(ESLProduct product:products){
                for(ESLModel model:product.getAllModels()){
                    for(ESLView view:model.getInfoViews()){
                        result.add(view.getConfigRegister().intValue());
                    }
                }
            }
            return result;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public Integer getNextValidId(List<Integer> list) {
        if (list.size() == 0) {
            return 1;
        } else {
            return Collections.max(list) + 1;
        }
    }

    /**
     * Attaches a product to the given esl config. If adding a new product, the newProduct parameter should be set to true
     */
    public void applyProductToConfig(ESLConfig fullConfig, ESLProduct product, boolean newProduct, Set<Integer> modelsLinkedForProduct, Set<Integer> printModels) throws ApiConstraintViolationException, RuleConversionSetupViolation {
        // The removed-model check runs for any id above -1 when not new, so id 0 counts as
        // existing here, while assignMissingIds treats ids of 0 or less as unassigned.
        ConfigId productId = product.getId();
        List<ESLModel> models = product.getAllModels();
        product.getConnectedEslTypes();
        List<ESLView> views = models.stream().map(ESLModel::getAllViews).flatMap(List::stream).collect(Collectors.toList());
        List<ESLField> fields = views.stream().map(ESLView::getFields).flatMap(List::stream).collect(Collectors.toList());
        //If we are editing the product, there might be models that we are removing, ensure that there are no labels linked to the removable models.
        if (productId.getId() > -1 && !newProduct) {
            // Each stored model of this product with no incoming model of the same id is being
            // removed; if it was the default, the first incoming model takes over that role before
            // the link check runs.
            for (ESLModel oldModel : fullConfig.getCiToESLProduct().get(productId).getAllModels()) {
                boolean found = false;
                for (ESLModel model : models) {
                    if (oldModel.getId().getId() == model.getId().getId()) {
                        found = true;
                    }
                }
                if (!found) {
                    if (oldModel.isDefault() && models.size() > 0) {
                        models.get(0).setDefault(true);
                    }
                    checkModelNotLinked(oldModel, modelsLinkedForProduct, printModels);
                }
            }
        }

        // Ids are assigned after the removal checks, so a check failure leaves the config without
        // the product's new entries.
        assignMissingIds(fullConfig, product, productId, models, views, fields);


        ensureDefaultModel(product);

    }

    /**
     * Puts the product into the config and assigns an id to each object of the product that does not have one
     */
    private void assignMissingIds(ESLConfig config, ESLProduct product, ConfigId productId, List<ESLModel> models, List<ESLView> views, List<ESLField> fields) {
        // Existing ids are taken from the whole config per object kind, so new ids are unique
        // within each kind across all products.
        List<Integer> productIds = config.getCiToESLProduct().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
        List<Integer> modelIds = config.getCiToESLModel().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
        List<Integer> viewIds = config.getCiToESLView().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
        List<Integer> fieldIds = config.getCiToESLField().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
        List<Integer> typeIds = config.getCiToESLType().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
        // The product id is set before the put below so the map key, which is this same ConfigId
        // object, already carries its final id.
        if (productId.getId() <= 0) {
            productId.setId(getNextValidId(productIds));
        }
        config.getCiToESLProduct().put(productId, product);
        for (ESLModel model : models) {
            // Each new id is appended to the list so the next object gets the following number.
            // Example: stored model ids {1, 2, 4} and two new models give 5 and then 6.
            if (model.getId().getId() <= 0) {
                Integer id = getNextValidId(modelIds);
                modelIds.add(id);
                model.getId().setId(id);
            }
        }
        for (ESLView view : views) {
            if (view.getId().getId() <= 0) {
                Integer id = getNextValidId(viewIds);
                viewIds.add(id);
                view.getId().setId(id);
            }
        }
        for (ESLField field : fields) {
            if (field.getId().getId() <= 0) {
                Integer id = getNextValidId(fieldIds);
                fieldIds.add(id);
                field.getId().setId(id);
            }
        }
        for (ESLType eslType : product.getConnectedEslTypes()) {
            if (eslType.getId().getId() <= 0) {
                Integer id = getNextValidId(typeIds);
                typeIds.add(id);
                eslType.getId().setId(id);
            }
        }
    }

    /**
     * If there is no default model for this product, set the first model in the list as default
     */
    private void ensureDefaultModel(ESLProduct product) {
        // The flag starts true and is cleared by any model marked default, so the first model is
        // made default only when none is; a product with no models is left unchanged.
        boolean hasDefaultModel = true;
        for (ESLModel model : product.getAllModels()) {
            if (model.isDefault()) {
                hasDefaultModel = false;
            }
        }
        if (hasDefaultModel && product.getAllModels().size() > 0) {
            product.getAllModels().get(0).setDefault(true);
        }
    }

    private static void checkModelsNotLinked(List<ESLModel> models, Set<Integer> linkedModels, Set<Integer> printModels) throws ApiConstraintViolationException {
        // The first offending model stops the check; a model with linked labels is reported as
        // such even if it is also a print model.
        for (ESLModel model : models) {
            if (linkedModels.contains(model.getId().getId())) {
                throw new ApiConstraintViolationException("Trying to delete a model with linked labels", ViolationType.ERROR_MODEL_HAS_LINKED_LABELS_ILLEGAL_TO_REMOVE);
            }
            else if (printModels.contains(model.getId().getId())) {
                throw new ApiConstraintViolationException("Trying to delete a model used as a print model, this is not allowed, model: " + model.getId(), ViolationType.ERROR_MODEL_IS_USED_AS_PRINT_MODEL);
            }
        }

    }

    /**
     * Single-model form of the check above, used in applyProductToConfig for each model removed
     * from an edited product.
     */
    private static void checkModelNotLinked(ESLModel model, Set<Integer> linkedModels, Set<Integer> printModels) throws ApiConstraintViolationException {
        if (linkedModels.contains(model.getId().getId())) {
            throw new ApiConstraintViolationException("Trying to delete a model with linked labels", ViolationType.ERROR_MODEL_HAS_LINKED_LABELS_ILLEGAL_TO_REMOVE);
        }
        else if (printModels.contains(model.getId().getId())) {
            throw new ApiConstraintViolationException("Trying to delete a model used as a print model, this is not allowed, model: " + model.getId(), ViolationType.ERROR_MODEL_IS_USED_AS_PRINT_MODEL);
        }

    }


    public void removeProductFromConfig(Set<Integer> printModels, Set<Integer> linkedModels, ESLProduct product, ESLConfig config) throws ApiConstraintViolationException, RuleConversionSetupViolation {
        // The check runs before removal so a rejected product stays in the config; removal is by
        // the product's id only, leaving its models, views and fields to go with the product
        // object.
        List<ESLModel> models = product.getAllModels();
        checkModelsNotLinked(models, linkedModels, printModels);
        config.getCiToESLProduct().remove(product.getId());
    }

    /**
     * All collaborators stay null with this constructor, so only methods that use none of them,
     * such as the validation helpers and id assignment, can run on an instance built this way.
     */
    public ESLConfigurationServiceImpl() {
        this.deviceCapabilityReader = null;
        this.printerConfigurationService = null;
        this.itemPropertyService = null;
        this.eslFullConfigRepository = null;
        this.linkRepository = null;
        this.serverAlertService = null;
    }

}
