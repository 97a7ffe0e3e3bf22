/*
 * Contract for packet-info data that writes its fields into a caller-supplied payload array and
 * reports its PIType; any extra payload size defaults to zero.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

public interface PIData {
    byte[] fillPayload(byte[] payload);

    DMIRSourceLDDataPI.PIType getType();

    default int getPayloadSize() {
        return 0;
    }
}
