/*
 * Snapshots a configuration for serialisation by copying the products, IPF entries and IR key
 * entries into new lists at construction. Later additions to or removals from the config's
 * collections therefore do not alter the export. Products are taken from the values of the
 * config's product map, in that map's iteration order.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

/**
 * The part of a configuration that is moved to another server: the products, the IPFs and the
 * IR key buttons.
 */
@Getter
public class ESLConfigExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ESLProduct> config;
    private final List<IPFEntry> ipfs;
    private final List<IRKeyButtonEntry> buttonEntries;

    public ESLConfigExport(ESLConfig eslConfig) {
        this.config = new ArrayList<>(eslConfig.getCiToESLProduct().values());
        this.ipfs = new ArrayList<>(eslConfig.getIpfs());
        this.buttonEntries = new ArrayList<>(eslConfig.getIrKeyConfig());
    }
}
