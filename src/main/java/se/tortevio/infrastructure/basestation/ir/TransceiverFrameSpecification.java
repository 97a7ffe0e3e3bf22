/*
 * Static builders assemble short byte frames, each in a fresh array: they write fixed header bytes
 * from the CODE constants or from literals, then copy any bytes the caller supplies after them.
 * The class holds no state and cannot be instantiated, so its methods can be called in any order.
 */
package se.tortevio.infrastructure.basestation.ir;

public final class TransceiverFrameSpecification {
    
    // General fields
    static final byte CODE_0  = 0x00;
    /**
     * Each CODE_n holds the byte value n; of these, the builders here use only CODE_0, CODE_5 and
     * CODE_7.
     */
    static final byte CODE_1  = 0x01;
    static final byte CODE_2  = 0x02;
    static final byte CODE_4  = 0x04;
    
    static final byte CODE_5  = 0x05;
    static final byte CODE_6  = 0x06;
    static final byte CODE_7  = 0x07;
    static final byte CODE_8  = 0x08;
    static final byte CODE_9  = 0x09;
    static final byte CODE_10 = 0x0A;
    static final byte CODE_11 = 0x0B;
    static final byte CODE_12 = 0x0C;
    static final byte CODE_13 = 0x0D;
    static final byte CODE_14 = 0x0E;
    static final byte CODE_15 = 0x0F;
    static final byte CODE_16 = 0x10;
    static final byte CODE_17 = 0x11;
    static final byte CODE_18 = 0x12;
    static final byte CODE_19 = 0x13;

    /**
     * The private constructor keeps the class static-only.
     */
    private TransceiverFrameSpecification() {
    }

    /*
     * Fixed seven-byte frame: 0x07, 0x00, 0x80, 0x00, 0xFB, 0x7F, 0x00.
     */
    public static byte[] createDefaultFrame() {
        
        // index starts at 0, but the first byte goes straight to frame[0]; every later write goes
        // to index after a one-step increment, so the seven writes fill positions 0 to 6 exactly.
        byte [] frame = new byte[7];
        int index = 0;
        int indexIncr = 1;
        
        frame[0] = CODE_7;
        index = index + indexIncr;
        
        frame[index] = CODE_0;
        index = index + indexIncr;
        
        // 0x80 and 0xFB are above Byte.MAX_VALUE and need the cast, so they are stored as -128 and
        // -5.
        frame[index] = (byte) 0x80;
        index = index + indexIncr;
        
        frame[index] = CODE_0;
        index = index + indexIncr;

        frame[index] = (byte) 0xFB;
        index = index + indexIncr;
        
        frame[index] = (byte) 0x7F;
        index = index + indexIncr;

        frame[index] = CODE_0;
        
        return frame;
    }
    
    /*
     * Four header bytes (0x05, the command and the first two length bytes) followed by the payload.
     */
    public static byte[] buildPayloadFrame(byte cmd, byte[] length, byte[] payload) {
        
        // The frame is the payload plus four header bytes; for example, a 3-byte payload gives a
        // 7-byte frame with the payload at positions 4 to 6. length needs at least two elements or
        // this throws ArrayIndexOutOfBoundsException, and any bytes past the second are ignored.
        byte [] frame = new byte[payload.length + 4];
        int index = 0;
        int indexIncr = 1;
        
        frame[index] = CODE_5;   
        index = index + indexIncr;
        
        frame[index] = cmd;
        index = index + indexIncr;

        frame[index] = length[0];
        index = index + indexIncr;
                
        frame[index] = length[1];
        index = index + indexIncr;
        
        // index is 4 here, so the payload starts right after the header.
        System.arraycopy(payload, 0, frame, index, payload.length);
       
        return frame;
    }
    
    /*
     * The query bytes are not used; the frame is always 0x09, 0x80, 0x00.
     */
    public static byte[] buildQueryFrame(byte[] query) {
        
        byte[] frame = new byte[] {(byte) 0x09, (byte) 0x80, CODE_0};
        
        return frame;
    }

    /*
     * A zero byte and the command byte, followed by the parameters.
     */
    public static byte[] buildCommandFrame(byte command, byte[] params) {

        // Example: command 0x21 with params {0x01, 0x02} gives {0x00, 0x21, 0x01, 0x02}; empty
        // params give just the two header bytes.
        byte[] playload = new byte[params.length + 2];
        
        playload[0] = CODE_0;
        playload[1] = command;
        
        System.arraycopy(params, 0, playload, 2, params.length);
        
        return playload;
    }
}
