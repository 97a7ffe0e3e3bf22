/*
 * Holds the RMI login handshake of the 5.0 API; each method declares RemoteException because the
 * interface extends Remote.
 */
package se.tortevio.interfaces.public_5_0;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Entry point of the 5.0 RMI API. A client asks for a login challenge, answers it with a token and
 * gets the registry name of a PricerPublicAPI_5_0 bound for that login.
 */
public interface PricerPublicApiConnector_5_0 extends Remote {

    public String getLoginChallenge(String username) throws RemoteException;

    public String getApiName(String username, String token) throws RemoteException;
}
