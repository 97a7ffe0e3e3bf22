/*
 * Abstract base for display commands that need ESL properties, linked items, a model and link
 * properties before they run. The setters below fill these fields before execute, through the
 * NeedsESLPropertiesInfo, NeedsLinkOrderInfo and NeedsModelInfo interfaces. Subclasses such as
 * PreloadCommandDM then read the protected fields directly when they build the view list and
 * dispatch. Each field stays null until its setter is called.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmdfactory.NeedsESLPropertiesInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;

public abstract class NeedsESLPropertiesCommand extends DisplayCommandDM implements NeedsESLPropertiesInfo, NeedsLinkOrderInfo, NeedsModelInfo, NeedsPrimaryViewVerification {

    private static final Logger logger = LogManager.getLogger(NeedsESLPropertiesCommand.class);
    protected ESLProperties eslProperties;
    /**
     * Filled by setLinkItems and returned as is by getItems; subclasses pass this map to
     * buildViewList and dispatchCommand together with the model.
     */
    protected Map<Integer, Item> items;
    protected ESLModel model;
    /**
     * Passed unchanged to dispatchCommand alongside the items map.
     */
    protected Map<Integer, LinkProperties> linkProperties;

    NeedsESLPropertiesCommand(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    @Override
    public void setESLProperties(ESLProperties eslProperties) {
        this.eslProperties = eslProperties;
    }

    @Override
    public Map<Integer, Item> getItems() {
        return items;
    }

    @Override
    public void setLinkItems(Map<Integer, Item> items) {
        this.items = items;
    }

    @Override
    public ESLModel getModel() {
        return model;
    }

    @Override
    public void setModel(ESLModel model) {
        this.model = model;
    }

    @Override
    public void setLinkProperties(Map<Integer, LinkProperties> linkProperties) {
        this.linkProperties = linkProperties;
    }
}
