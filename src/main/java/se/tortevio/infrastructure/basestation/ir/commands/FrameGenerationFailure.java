/*
 * A checked exception that BSCommand.generateFrame throws when its wait for a response is
 * interrupted, keeping the cause.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public class FrameGenerationFailure extends Exception {
    
    private static final long serialVersionUID = 1L;

    public FrameGenerationFailure(String message) {
        super(message);
    }
    
    public FrameGenerationFailure(String message,Exception e) {
        super(message, e);
    }

}
