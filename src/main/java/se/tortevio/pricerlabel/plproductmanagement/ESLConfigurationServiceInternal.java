/*
 * Extends ESLConfigurationService with operations for label processing: initialize, which can fail
 * with InitializationException, plus lookups by ConfigId (view, type, support and configuration
 * checks), by barcode, by model name and by display type. resolveConfigId maps a label barcode and
 * a string to a ConfigId and reports failure through PLException. getIRKeyConfig and isModelInUse
 * are redeclared with @Override but keep the parent signatures.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

public interface ESLConfigurationServiceInternal extends ESLConfigurationService{
    void initialize() throws InitializationException;

    List<ESLModel> listModels();

    DeviceFileInfo getDeviceFileInfo(int eslTypeId);

    ESLView getView(ConfigId configId);

    boolean isConfigured(ConfigId configId);

    boolean hasProduct(ValidESLBarcode barcode);

    boolean isModelSupported(ConfigId configId);

    ESLType getModelType(ConfigId configId);

    boolean isValidTypeId(int eslTypeId);

    boolean supportsProperty(ItemPropertyId itemPropertyId);

    @Override
    List<IRKeyButtonEntry> getIRKeyConfig();

    ESLModel getModelByName(String name);

    ConfigId resolveConfigId(ValidESLBarcode barcode, String s) throws PLException;

    @Override
    boolean isModelInUse(ConfigId configId);

    String getItemLabel(Item item);

    String getDescription();

    /**
     * This is the only method in either interface that declares RemoteException, so its callers
     * must handle that checked exception.
     */
    Set<Integer> getModelIdsByDisplayType(EslDisplayType eslDisplayType) throws RemoteException;
}
