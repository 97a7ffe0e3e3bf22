/*
 * Carries the fixed message "Not authorized." across RMI; as a RemoteException subclass it needs
 * no extra throws clause on remote methods.
 */
package se.tortevio.interfaces.exception;

import java.rmi.RemoteException;

/**
 * Thrown to an RMI client whose login token is no longer accepted. It is a RemoteException, so
 * every public API method declares it.
 */
public class NotAuthorizedException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super("Not authorized.");
    }
}
