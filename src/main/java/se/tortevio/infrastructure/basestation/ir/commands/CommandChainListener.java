/*
 * A callback that BSCommandChain.handleResponse invokes whenever isComplete returns false.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public interface CommandChainListener {
    void chainDone();
}
