/*
 * Extends the 5.0 public API with two web-service calls: fetching a login challenge for a login
 * name, and testing a login token against that name. Both may throw RemoteException.
 */
package se.tortevio.interfaces.ws.r5_0;

import java.rmi.RemoteException;

import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;

/**
 * Extended PricerPublicAPI_5_0 - Pricer public Web Services API version 5.0
 */
public interface PricerPublicAPIWs_5_0 extends PricerPublicAPI_5_0{


    public String getLoginChallenge(String loginName) throws java.rmi.RemoteException;

  
    public Boolean testLoginToken(String loginName, String loginToken)
            throws java.rmi.RemoteException;
    
    
    
}
