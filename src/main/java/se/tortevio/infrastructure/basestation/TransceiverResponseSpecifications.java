package se.tortevio.infrastructure.basestation;

/**
 * Parses a response from a transceiver or basestation. The layout differs depending on the command sent to the basestation or transceivers.
 * An unsupported command leaves the previous response in place.
 */
public class TransceiverResponseSpecifications {
    /**
     * Kept between calls. When no branch matches, the previous result is returned, or null on the
     * first call.
     */
    TransceiverResponse response;

    public TransceiverResponse parse(byte command, byte[] header, byte[] data){
        // Empty data always gives an unsuccessful response, whatever the header holds.
        if(data.length == 0){
            response = new TransceiverResponse(data);
        }else if(header.length > 0 && header.length < 3){
            byte[] pl = new byte[header.length];
            response = new TransceiverResponse(command, pl,0,data);
        }else if(header.length == 0){
            // No header to parse; the previous response stays in place.
        }else if (header[0] == 0x00 || header[0] == 0x01) {
            byte[] pl = new byte[Math.max(0, header.length - 4)];
            System.arraycopy(header, 3, pl, 0, pl.length);
            response = new TransceiverResponse(header[1], header[2], pl, header[0], data);
        }else if(header[0] == 0x00 || header[0] == 0x02 || header[0] == 0x04 || header[0] == 0x05 || header[0] == 0x06 || header[0] == 0x07 || header[0] == 0x08 || header[0] == 0x09 || header[0] == 0x0A || header[0] == 0x0B || header[0] == 0x0C || header[0] == 0x0D || header[0] == 0x0E || header[0] == 0x0F || header[0] == 0x10 || header[0] == 0x11 || header[0] == 0x12 || header[0] == 0x13 ){
            // Needs at least 3 bytes. Example: 5 bytes give a payload of header[2..3].
            byte[] pl = new byte[header.length-3];
            System.arraycopy(header, 2, pl, 0, header.length-3);
            response = new TransceiverResponse(header[1], pl,header[0], data);
        }
        return response;
    }

    public byte[] getResponse (){
        return null;
    }
}
