/*
 * Base class for single commands that send one frame and wait for its reply. buildFrame stores a
 * new IRFrame in the shared frame field, and subclasses override it for commands other than the
 * get-parameter ones and TD_GO. generateFrame blocks on the lock's condition while the frame has a
 * transmit time but no receive time. handleResponse stamps the receive time, lets the subclass
 * parse the bytes and signals the waiter. The lock, condition and frame are shared by the waiting
 * thread and the responding thread, and an optional post-command delay is slept after the wait.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public abstract class BSCommand extends IRCommand {
    private final static Logger log = LogManager.getLogger(BSCommand.class);

    protected Basestation basestation;
    protected BasestationCommand command;
    protected BasestationParams params;
    protected IRFrame frame = null;
    protected ReentrantLock lock = new ReentrantLock();
    protected Condition responseReceived = lock.newCondition();
    /**
     * Zero or less means no delay, and generateFrame then returns right after its wait.
     */
    private int delayMs = -1; // No delay defined

    /**
     * This constructor leaves the inherited enabled flag untouched and delayMs at -1.
     */
    protected BSCommand(Basestation basestation, BasestationCommand command, BasestationParams params) {
        super(null);
        this.basestation = basestation;
        this.command = command;
        this.params = params;
    }

    protected BSCommand(Basestation basestation, BasestationCommand command, BasestationParams params, boolean isEnabled, int delayMs) {
        super(null);
        this.basestation = basestation;
        this.command = command;
        this.params = params;
        this.enabled = isEnabled;
        this.delayMs = delayMs;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public void handleResponse(byte[] received) throws BadResponseException {
        try {
            // lockInterruptibly lets an interrupt end the wait for the lock; the interrupt is
            // logged, and the response is then neither parsed nor signalled.
            lock.lockInterruptibly();
            // The receive time is stamped before parsing, so it is set even when parseResponse
            // throws; in that case the signal is skipped. frame must already be built.
            frame.setRxTime(System.currentTimeMillis());
            parseResponse(received);
            responseReceived.signal();
        } catch (InterruptedException e) {
            log.error("E80163 : InterruptedException caught : {}", e.getMessage(), e);
        } finally {
            // Unlocks only if the lock was obtained, because an interrupt inside lockInterruptibly
            // leaves it unheld.
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    @Override
    public IRFrame buildFrame() {
        // These two commands read their code from params, so params must be non-null for them;
        // TD_GO builds the default frame with a null payload.
        switch (command) {
        case TD_GETPAR:
        case TD_GETPAR_STATUS:
            frame = new IRFrame(this, BasestationFrameSpecification.buildGetParFrame(params.getCode()));
            break;
        case TD_GO:
            frame = new IRFrame(this, BasestationFrameSpecification.buildDefaultFrame(null));
            break;
        default:
            // Any other command throws here, so subclasses using other commands must override
            // buildFrame.
            throw new IllegalStateException(
                    "A BSCommand SHALL override getFrame() if not a TD_GETPAR or  TD_GETPAR_PAR " + command.name());
        }
        return frame;
    }

    protected abstract void parseResponse(byte[] response) throws BadResponseException;

    @Override
    public abstract String describe();

    @Override
    public void generateFrame() throws FrameGenerationFailure, InfrastructureFailure {
        // When the command is disabled, the wait is skipped and only the delay below applies.
        if (enabled) {
            try {
                lock.lockInterruptibly();
                // The condition is checked again after each wakeup, so a wakeup while the frame is
                // still pending waits again. A null frame throws NullPointerException here.
                while (frame.getTxTime() != null && frame.getRxTime() == null) {
                    // startTime is measured only at debug level, but trace level implies debug, so
                    // the elapsed-time log below always has a real start.
                    long startTime = 0;
                    if (log.isDebugEnabled()) {
                        startTime = System.currentTimeMillis();
                        log.trace("L80161 : {} waiting for response...", describe());
                    }
                    // Each wait lasts at most two minutes; on timeout, InfrastructureFailure is
                    // thrown and the finally block still unlocks.
                    boolean gotResponse = responseReceived.await(2, TimeUnit.MINUTES);
                    if (log.isTraceEnabled()) {
                        log.trace("L80162 : {} waited for response {}ms", describe(),(System.currentTimeMillis() - startTime));
                    }
                    if (!gotResponse)
                        throw new InfrastructureFailure("response time has passed");
                }
                // With no delay, return here; otherwise fall through after unlocking, so the sleep
                // does not hold the lock.
                if (delayMs <= 0)
                    return;
            } catch (InterruptedException e) {
                throw new FrameGenerationFailure("Failed waiting for response", e);
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }
        // Disabled commands also reach this point, so a disabled command with a delay still
        // sleeps.
        if (delayMs > 0) {
            try {
                log.debug("L80204 : Post command delay for {}ms.", delayMs);
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupt ends the delay early; it is logged and the method returns normally.
                log.warn("L80192 : Received an interrupt when waiting for delay in continuous command, " + e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isComplete() {
        // Complete only while no frame has been built; after buildFrame this returns false.
        return frame == null;
    }

    protected int getStatusCode(byte[] response) {
        // Byte 4, widened as unsigned to 0–255, so 0xFB reads as 251; the response must be at
        // least five bytes long.
        return response[4] & 0x0FF;
    }

    protected boolean matchesCommand(byte[] response) {
        // The command code is masked the same way, so both sides compare as unsigned values.
        return getStatusCode(response) == (command.getCode() & 0xFF);
    }

    protected String extractString(byte[] response) {
        // Bytes 7 and 8 hold the length, converted by ByteCharConvUtil, and the characters start
        // at byte 9; a length of 0 returns null.
        byte[] lengthBytes = { response[7], response[8] };
        int length = ByteCharConvUtil.unsignedShortToInt(lengthBytes);
        if (length == 0)
            return null;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char with no charset decoding, and trim then drops leading and
            // trailing characters at or below space.
            builder.append((char) response[9 + i]);
        }
        return builder.toString().trim();
    }

    public BasestationCommand getCommand() {
        return command;
    }

    public BasestationParams getParams() {
        return params;
    }

    public IRFrame getIRFrame() {
        return frame;
    }

}
