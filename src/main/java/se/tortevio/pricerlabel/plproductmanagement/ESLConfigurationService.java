/*
 * Declares the operations for reading and changing the ESL configuration: types keyed by an int
 * type id, models keyed by ConfigId, products looked up by label barcode, IPF entries and IR key
 * button entries. Changes go through updateEslConfig, removeEslProduct or storeFullConfig, and
 * each can reject its input with ApiConstraintViolationException or RuleConversionSetupViolation.
 * clearAndReload rebuilds the held configuration and can fail with ConfigurationLoadException.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

public interface ESLConfigurationService {

    void clearAndReload() throws ConfigurationLoadException, RuleConversionSetupViolation;
    /**
     *
     * @return a populated set of ids for what LabelTypeId models can be used for printing
     */
    Set<Integer> getPrintModels();

    Set<Integer> getLinkedModels();


    /**
     * This method and removeEslProduct both hand back an ESLConfig and can throw the same two
     * exceptions that storeFullConfig declares.
     */
    ESLConfig updateEslConfig(ESLProduct product, boolean updateEndCodes) throws ApiConstraintViolationException, RuleConversionSetupViolation;

    ESLConfig removeEslProduct(ESLProduct product) throws ApiConstraintViolationException, RuleConversionSetupViolation;

    List<IPFEntry> getAllIpfs();

    List<ESLProduct> getAllProducts();

    /**
     * @param eslIds - the list of ids to check
     *
     * @return The next valid id
     */
    Integer getNextValidId(List<Integer> eslIds);

    long getConfigVersion();

    ESLType getType(int eslTypeId);

    List<ESLType> getAllTypes();

    boolean modelHasOverlay(ConfigId configId);

    boolean hasIRKeyConfig();

    /**
     * Map form of the type lookup, keyed by an Integer, the same kind of id that getType takes as
     * its argument.
     */
    Map<Integer,ESLType> getEslTypeIdToESLType();

    ESLModel getModel(ConfigId configId);

    List<ESLModel> getAllModels();

    ESLProduct getProduct(ValidESLBarcode validEslBarcode);

    ESLConfig getFullConfig();

    void storeFullConfig(ESLConfig eslConfig) throws RuleConversionSetupViolation, ApiConstraintViolationException;

    boolean isModelInUse(ConfigId configId);

    List<IRKeyButtonEntry> getIRKeyConfig();
}
