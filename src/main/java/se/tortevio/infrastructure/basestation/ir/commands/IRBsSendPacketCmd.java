/*
 * Splits an input stream into chunks of at most BUFFER_SIZE bytes and sends them one per TD_PACKET
 * frame. Each buildFrame call takes the next chunk in read order and pairs it with a running
 * sequence number and the image id. isComplete returns true while chunks are left, and replies are
 * not checked.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Creates packets of at most BUFFER_SIZE bytes from an input stream to be sent to the basestation as parts of the
 * given image.
 */
public class IRBsSendPacketCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsSendPacketCmd.class);
    private LinkedBlockingQueue<byte[]> packetQueue = null;
    public final static int BUFFER_SIZE = 32750;
    private IRBsWriteImageCmd.ImageID imageId;
    /**
     * Starts at 1 and rises by one per frame; because it is a byte, chunk 128 is sent with -128.
     */
    private byte frameSequence = 1;

    public IRBsSendPacketCmd(Basestation basestation, InputStream is, IRBsWriteImageCmd.ImageID imgId) {
        super(basestation, BasestationCommand.TD_PACKET, null);
        packetQueue = new LinkedBlockingQueue<byte[]>();
        this.imageId = imgId;
        final byte[] buff = new byte[BUFFER_SIZE];

        // read may return fewer than BUFFER_SIZE bytes, so chunks before the last one can also be
        // short.
        final InputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

        try {
            int bytesRead;

            // The whole stream is queued in memory by the constructor. A read error is logged and
            // drops the packets read so far, so no partial image is sent.
            while ((bytesRead = bis.read(buff)) > 0) {
                // Each chunk gets its own array of exactly bytesRead bytes, since buff is
                // overwritten by the next read.
                byte[] buffCopy = new byte[bytesRead];
                System.arraycopy(buff, 0, buffCopy, 0, bytesRead);
                packetQueue.add(buffCopy);
            }
        } catch (IOException e) {
            logger.error("E14271 : problem in reading upgrade packet ", e);
            packetQueue.clear();
        } finally {
            try {
                // Closing bis also closes is, so the second close repeats it; errors from either
                // close are only logged.
                bis.close();
            } catch (Exception ignored) {
                logger.debug("D48239 : error closing input stream", ignored);
            }

            try {
                is.close();
            } catch (Exception ignored) {
                logger.debug("D85930 : error closing input stream", ignored);
            }
        }
    }

    @Override
    public boolean isComplete() {
        return packetQueue.size() > 0;
    }

    @Override
    public IRFrame buildFrame() {
        // remove() throws NoSuchElementException on an empty queue, so buildFrame may only be
        // called while isComplete() is true.
        byte[] buff = packetQueue.remove();

        byte[] payload = BasestationFrameSpecification.buildPayloadFrame(frameSequence, imageId.getValue(), buff);

        frame = new IRFrame(this, payload);
        frameSequence++;

        return frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
    }

    @Override
    public String describe() {
        return "IRBsSendPacketCmd";
    }

}
