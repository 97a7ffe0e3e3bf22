package se.tortevio.interfaces.lab;

import java.rmi.Remote;

/**
 * Lab API, offered over RMI and web services. BootStrap registers it only when it declares a
 * method; it declares none.
 */
public interface PricerLabAPI extends Remote {
}
