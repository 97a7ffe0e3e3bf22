/*
 * Bundles the settings side of statistics data: a list of UiConfiguration entries, a map from each
 * SystemParameters key to its configured value, and one RemotePDAConfig. The setters store the
 * given references unchanged. equals, hashCode and toString all read the same three fields through
 * the getters, so any new field must be added to all three methods.
 */
package se.tortevio.statistics.data;

import java.util.List;
import java.util.Map;

import se.tortevio.Remote.RemotePDAConfig;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.web.UiConfiguration;

/**
 * Settings data.
 */
public class StatisticsDataSettings {
    private List<UiConfiguration> webConfiguration;
    /**
     * System parameters and their configured value
     */
    private Map<SystemParameters, Object> systemParameters;

    private RemotePDAConfig pdaConfiguration;

    public List<UiConfiguration> getWebConfiguration() {
        return webConfiguration;
    }

    public Map<SystemParameters, Object> getSystemParameters() {
        return systemParameters;
    }

    public RemotePDAConfig getPdaConfiguration() {
        return pdaConfiguration;
    }

    public void setWebConfiguration(List<UiConfiguration> webConfiguration) {
        this.webConfiguration = webConfiguration;
    }

    public void setSystemParameters(Map<SystemParameters, Object> systemParameters) {
        this.systemParameters = systemParameters;
    }

    public void setPdaConfiguration(RemotePDAConfig pdaConfiguration) {
        this.pdaConfiguration = pdaConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof StatisticsDataSettings))
            return false;
        StatisticsDataSettings other = (StatisticsDataSettings) o;
        // Asking the other object's canEqual keeps equals symmetric: if a subclass overrides
        // canEqual to accept only its own type, then both a.equals(b) and b.equals(a) are false,
        // rather than just one of them.
        if (!other.canEqual((Object) this))
            return false;
        Object this$webConfiguration = getWebConfiguration();
        Object other$webConfiguration = other.getWebConfiguration();
        // Two nulls count as equal. Otherwise the list's own equals decides, which for a
        // java.util.List means the same size and equal elements in the same order.
        if (this$webConfiguration == null ? other$webConfiguration != null
                : !this$webConfiguration.equals(other$webConfiguration))
            return false;
        Object this$systemParameters = getSystemParameters();
        Object other$systemParameters = other.getSystemParameters();
        // Map equality ignores iteration order and needs the same set of key to value mappings.
        if (this$systemParameters == null ? other$systemParameters != null
                : !this$systemParameters.equals(other$systemParameters))
            return false;
        Object this$pdaConfiguration = getPdaConfiguration();
        Object other$pdaConfiguration = other.getPdaConfiguration();
        if (this$pdaConfiguration == null ? other$pdaConfiguration != null
                : !this$pdaConfiguration.equals(other$pdaConfiguration))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof StatisticsDataSettings;
    }

    @Override
    public int hashCode() {
        // With every field null the hash is ((1*59+43)*59+43)*59+43 = 357642, because each null
        // contributes 43.
        int PRIME = 59;
        int result = 1;
        Object $webConfiguration = getWebConfiguration();
        result = result * PRIME + ($webConfiguration == null ? 43 : $webConfiguration.hashCode());
        Object $systemParameters = getSystemParameters();
        result = result * PRIME + ($systemParameters == null ? 43 : $systemParameters.hashCode());
        Object $pdaConfiguration = getPdaConfiguration();
        result = result * PRIME + ($pdaConfiguration == null ? 43 : $pdaConfiguration.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null. The list, map and config object print through their
        // own toString.
        return "StatisticsDataSettings(webConfiguration=" + getWebConfiguration() + ", systemParameters="
                + getSystemParameters() + ", pdaConfiguration=" + getPdaConfiguration() + ")";
    }
}
