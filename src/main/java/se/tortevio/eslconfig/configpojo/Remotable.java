/*
 * Implementers return, through getRemoteObject, the object of type T that clients receive.
 */
package se.tortevio.eslconfig.configpojo;

/**
 * A server object that is handed to remote clients as the object it returns.
 */
public interface Remotable<T> {

    T getRemoteObject();
}
