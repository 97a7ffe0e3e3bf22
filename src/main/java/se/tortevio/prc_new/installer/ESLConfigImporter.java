/*
 * Imports an exported ESL configuration into the server's configuration through the configuration
 * service. doImport first fetches the full server configuration, merges the imported IPF entries
 * into it, and replaces the IR key entries when the export has button entries, then stores that.
 * It then takes each exported product in turn, fetches the configuration again and passes the
 * result of preUpdateProduct to updateEslConfig. Products that match no server product by ESL type
 * id go in with negated ids, while matching ones get the imported models merged in by name. The
 * configId counter is shared by every product of one importer, so temporary ids never repeat
 * within an import.
 */
package se.tortevio.prc_new.installer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

@Data
public class ESLConfigImporter {

    private static final Logger log = LogManager.getLogger(ESLConfigImporter.class);

    private ESLConfig serverConfig;
    private final ESLConfigExport importConfig;
    private final ESLConfigurationService eslConfigurationService;
    /**
     * Counter for temporary model, view and field ids; it starts at -1 and only moves down, so the
     * ids handed out are -2, -3 and so on.
     */
    private int configId;

    public ESLConfigImporter(ESLConfigurationService eslConfigurationService, ESLConfig serverConfig, ESLConfigExport importConfig) {
        this.configId = -1;
        this.serverConfig = serverConfig;
        this.importConfig = importConfig;
        this.eslConfigurationService = eslConfigurationService;
    }

    public void doImport() throws ApiConstraintViolationException, RuleConversionSetupViolation {

        serverConfig = eslConfigurationService.getFullConfig();

        //Set new IPFs on server
        Set<IPFEntry> serverIPFs = new HashSet<>(serverConfig.getIpfs());
        // The IPF list is copied into a set before it is cleared, since clearing first would leave
        // nothing to merge with.
        serverConfig.getIpfs().clear();
        serverConfig.getIpfs().addAll(preUpdateIpfs(serverIPFs, importConfig.getIpfs()));

        //Copy the buttonMatrix to the new configuration
        if (importConfig.getButtonEntries() != null){
            serverConfig.getIrKeyConfig().clear();
            serverConfig.getIrKeyConfig().addAll(importConfig.getButtonEntries());
        }

        //Store IPF and button entries on server before updating the products
        eslConfigurationService.storeFullConfig(serverConfig);

        for(ESLProduct product : importConfig.getConfig()) {
            // The configuration is fetched again for every product so each one is matched against
            // what the earlier product updates left on the server.
            serverConfig = eslConfigurationService.getFullConfig();
            ESLProduct eslProduct = preUpdateProduct(product, serverConfig);
            eslConfigurationService.updateEslConfig(eslProduct, true);
        }
    }

    //Set negative ids
    private void cleanConfigIds(ESLModel model) {
        // Pre-decrement means a fresh counter gives the model -2; a model with one view of two
        // fields then gets model -2, view -3 and fields -4 and -5.
        model.setId(new ConfigId(--configId));
        model.getAllViews().forEach( v -> {
            v.setId(new ConfigId(--configId));
            v.getFields().forEach( f -> f.setId(new ConfigId(--configId)));
        });
    }

    /**
     * Flips the sign of the product id and of every model, connected ESL type, view and field id,
     * so an id of 7 becomes -7; views and fields are gathered from all models before any of their
     * ids change.
     */
    public void setNegativeIds(ESLProduct eslProduct) {
        //Invert ESLProduct id
        eslProduct.getId().setId(eslProduct.getId().getId() * -1);

        //Invert id for ESLModels
        eslProduct.getAllModels().forEach( eslModel -> {
            eslModel.getId().setId(eslModel.getId().getId() * -1);
        });

        eslProduct.getConnectedEslTypes().forEach( eslType -> {
            eslType.getId().setId(eslType.getId().getId() * -1);
        });

        List<ESLView> views = eslProduct.getAllModels().stream()
                .map(ESLModel::getAllViews)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        List<ESLField> fields = views.stream()
                .map(ESLView::getFields)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        views.forEach( view -> view.getId().setId(view.getId().getId() * -1));
        fields.forEach( field -> field.getId().setId(field.getId().getId() * -1));
    }

    public ESLProduct preUpdateProduct(ESLProduct product, ESLConfig serverConfig){

        //Get correct server ESLProduct to update
        ESLProduct serverProduct = null;
        // Walks the connected ESL types in order and takes the product of the first server type
        // with the same ESL type id; orElse keeps null while nothing has matched, and the break
        // stops at the first type that finds a product.
        for(ESLType type : product.getConnectedEslTypes()){
            serverProduct = serverConfig.getCiToESLType().values()
                    .stream()
                    .filter( ( t -> type.getEslTypeId() == (t.getEslTypeId())))
                    .findFirst()
                    .map(ESLType::getProduct)
                    .orElse(serverProduct);

            if(serverProduct != null) break;
        }

        //Set negative ids
        if(serverProduct == null) {
            // With no matching server product, the imported one is sent as a new product with its
            // ids negated.
            setNegativeIds(product);
            return product;
        }

        //Disable default for all models
        serverProduct.getAllModels().forEach(m -> m.setDefault(false));

        //Add all importing (selected) models
        List<ESLModel> eslModels = product.getAllModels();
        for(ESLModel model : eslModels){
            // The existing model is looked up by name across the whole server configuration, not
            // only within serverProduct.
            ESLModel existingModel = getESLModel(model.getName(), serverConfig);
            // Fresh negative ids go on the model, its views and its fields; when the model
            // replaces an existing one, the model id is then set back to the existing id so that
            // model is the one updated.
            cleanConfigIds(model);
            if(existingModel != null) {
                model.setId(existingModel.getId());

                //Replace the model
                serverProduct.removeEslModel(existingModel);
            }
            //Add the model
            serverProduct.addEslModel(model);
        }

        return serverProduct;
    }

    private ESLModel getESLModel(String modelName, ESLConfig eslConfig) {
        // Returns the first server model whose name equals modelName, or null when there is none.
        if (eslConfig.getCiToESLModel().values().isEmpty()) return null;
        return eslConfig.getCiToESLModel().values().stream()
                .filter( m -> modelName.equals(m.getName())).findFirst().orElse(null);
    }

    /**
     * Changes serverIPFSet in place and returns a copy of it. A server entry marked default is
     * replaced by a non-default entry of the same name; if several are default, only the last one
     * iterated is changed. Each imported entry then replaces the server entry with the same name
     * or is added, so the imported entries keep their own default flags.
     */
    public Set<IPFEntry> preUpdateIpfs(Set<IPFEntry> serverIPFSet, List<IPFEntry> importIPFSet){

        //Remove old default and set the selected printer default
        IPFEntry defaultIpfEntry = null;

        for( IPFEntry entry : serverIPFSet ) {
            if(entry.isDefault()) defaultIpfEntry = entry;
        }

        if (defaultIpfEntry != null) {
            serverIPFSet.remove(defaultIpfEntry);
            serverIPFSet.add(new IPFEntry(defaultIpfEntry.getName(), false));
        }

        for(IPFEntry importFpfEntry : importIPFSet) {
            boolean found = false;
            for(IPFEntry serverIpfEntry: serverIPFSet) {
                if(serverIpfEntry.getName().equals(importFpfEntry.getName())) {
                    // The remove inside the for-each is followed at once by break, so the loop
                    // never advances over the changed set.
                    serverIPFSet.remove(serverIpfEntry);
                    serverIPFSet.add(importFpfEntry);
                    found = true;
                    break;
                }
            }
            if(!found) {
                serverIPFSet.add(importFpfEntry);
            }
        }
        return new HashSet<>(serverIPFSet);
    }
}
