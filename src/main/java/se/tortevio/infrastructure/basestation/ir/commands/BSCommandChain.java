/*
 * Runs a list of BSCommand objects one after another as a single IRCommand. buildFrame takes the
 * next command from the list when there is no current one or the current one reports incomplete,
 * and the other IRCommand methods forward to that current command. Subclasses fill the list with
 * setCommands in their constructors and may pass a CommandChainListener, whose chainDone runs from
 * handleResponse whenever isComplete returns false. Taking a command removes it, so getCommands
 * holds only the commands not yet started.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class BSCommandChain extends IRCommand {
    private final static Logger log = LogManager.getLogger(BSCommandChain.class);
    
    /**
     * A fixed 24-byte payload, which BsBootCommandChain hands to IRBsSetParCmd together with 0x01.
     */
    public byte[] defaultPayload = new byte[] { 0x00, 0x05, 0x03, 0x3F, (byte) 0xB2, 0x65, (byte) 0x8B, 0x18, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x4D, 0x62, 0x24, 0x33, 0x5B, 0x71, 0x10, 0x00, 0x00, 0x00 };

    protected Basestation basestation;
    private List<BSCommand> commands;
    private BSCommand currentCommand;
    private ReentrantLock lock = new ReentrantLock();
    private Condition responseReceived = lock.newCondition();
    private CommandChainListener listener;

    protected BSCommandChain(Basestation basestation) {
        super(null);
        this.basestation = basestation;
        this.listener = null;
        // getChainName runs from the constructor, so overrides must not depend on subclass fields;
        // those shown return constants.
        logSending();
    }

    protected BSCommandChain(Basestation basestation, CommandChainListener listener) {
        super(null);
        this.basestation = basestation;
        this.listener = listener;
        logSending();
    }

    public String getChainName() {
        return "BSCommandChain";
    }

    private void logSending() {
        log.debug("L90104 : sending Chain for transmission : {}", getChainName());
    }

    @Override
    public IRFrame buildFrame() {
        // A BSCommand reports complete only before its frame is built, so once the current command
        // has built a frame, every call takes the next command.
        if (this.currentCommand == null || !this.currentCommand.isComplete()) {
            // Throws once every command has been taken.
            if (this.commands.isEmpty())
                throw new IllegalStateException("Command list is empty which is a illegal state!");
            this.currentCommand = this.commands.remove(0);
            log.debug("L80167 : sending Chain command for transmission : " + currentCommand.describe());
        }
        return this.currentCommand.buildFrame();
    }

    @Override
    public boolean isRetryable() {
        // Needs buildFrame to have run first; before that, currentCommand is null.
        return this.currentCommand.isRetryable();
    }

    @Override
    public String describe() {
        // Before the first buildFrame, this describes the first queued command without removing
        // it; an empty list makes get(0) throw.
        if (currentCommand == null)
            return commands.get(0).describe();
        return this.currentCommand.describe();
    }

    @Override
    public void handleResponse(byte[] received) throws BadResponseException {
        // A disabled command gets no response handling, but the listener check below still runs.
        if (this.currentCommand.getEnabled()) {
            this.currentCommand.handleResponse(received);
        }
        if (!isComplete()) {
            if (listener != null) {
                listener.chainDone();
            }
        }
    }

    @Override
    public boolean isComplete() {
        // True while commands remain queued or the current command has no built frame, and only
        // while the basestation is not faulty; when the list is empty, currentCommand must be set.
        return (commands.size() > 0 || currentCommand.isComplete()) && !basestation.getState().isFaulty();
    }

    @Override
    public void generateFrame() throws FrameGenerationFailure, InfrastructureFailure {
        this.currentCommand.generateFrame();
    }

    @Override
    public boolean getEnabled() {
        return this.currentCommand.getEnabled();
    }

    @Override
    public void close() {
        // Closes only the commands still in the list, not the current one, which was removed; a
        // failure is logged and the remaining commands are still closed.
        for (BSCommand command : commands) {
            try {
                command.close();
            } catch (Exception e) {
                log.debug("D18548 : error when closing command", e);
            }
        }
    }

    protected List<BSCommand> getCommands() {
        return commands;
    }

    protected void setCommands(List<BSCommand> commands) {
        this.commands = commands;
    }

    protected BSCommand getCurrentCommand() {
        return currentCommand;
    }

    /**
     * Replaces the listener given to the constructor; null turns the callback off.
     */
    public void setListener(CommandChainListener listener) {
        this.listener = listener;
    }

}
