/*
 * Holds a poster's network settings as plain Lombok properties, with no checks. These are the
 * wireless flag with the WLAN type, network name, key and identity, and the DHCP flag with the
 * address, netmask, gateway and name servers.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.serverapi.enums.WLanType;

/**
 * The network settings to give a poster: wired or wireless, DHCP or a static address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterNetworkConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean wireless;
    private WLanType wlanType;
    private String networkName;
    private String preSharedKey;
    private String identity;
    private boolean dhcp;
    private String ipAddress;
    private String netmask;
    private String gateway;
    private String dnsNameServers;
}
