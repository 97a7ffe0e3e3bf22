/*
 * Carries one stored print overlay row together with the printer target (host, printer id and
 * start position). It exposes the row's item and model in the types the print API expects. Lombok
 * @Data generates a constructor for the four final fields plus getters, equals, hashCode and
 * toString; the static logger is not part of them.
 */
package se.tortevio.printstickers;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;
import se.tortevio.serverapi.print.IPrintRequest;

@Data
public class OverlayPrintRequest implements IPrintRequest {
    private static final Logger log = LogManager.getLogger(OverlayPrintRequest.class);

    private final String hostname;
    private final String  printerId;
    private final int startPosition;

    private final PrintOverlayRequest dbPrintRequest;

    public ESLModel getModel(){
        ESLConfigurationServiceInternal internal = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
        try {
            return internal.getModel(new ConfigId(dbPrintRequest.getModelID()));
        } catch (EslModelDoesNotExistException e){
            // Callers receive null for a model id the configuration service does not know, so they
            // must check the result.
            log.error("E90067 : Model could not be found, returning null instead");
            return null;
        }
    }

    public ValidItemId getItemId() {
        return new ValidItemId(dbPrintRequest.getItemID());
    }

    @Override
    public ConfigId getModelId(){
        return new ConfigId(dbPrintRequest.getModelID());
    }

}
