/*
 * Callback with no arguments, invoked when a conduit's state changes.
 */
package se.tortevio.plframetransmission;

public interface ConduitStateListener {
    
    void onConduitStateChange();
}
