/*
 * RMI remote object for the lab API, exported on construction, holding the CommonServices it is
 * given.
 */
package se.tortevio.interfaces.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.interfaces.lab.PricerLabAPI;

/**
 * PricerLabAPI RMI implementation.
 *
 */

public class PricerLabAPIRmiImpl extends UnicastRemoteObject implements PricerLabAPI {

    private final CommonServices commonServices;

    /**
     * The RemoteException comes from the implicit super(), which exports this object.
     */
    public PricerLabAPIRmiImpl(CommonServices commonServices) throws RemoteException {
        this.commonServices = commonServices;
    }
}
