/*
 * Holds one label register's id, the checksum of the last frame sent to it (the only field with a
 * setter) and an int ESL checksum. ConstructorProperties lets bean tools map the named properties
 * to the constructor.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A register of a label with its checksums.
 */
@ToString
@Getter
public class PLRegister {
    private final byte registerId;
    @Setter
    private String lastSentFrameChksum;
    private final int eslChkSum;

    @ConstructorProperties({"registerId", "lastSentFrameChksum", "eslChkSum"})
    public PLRegister(byte registerId, String lastSentFrameChksum, int eslChkSum) {
        this.registerId = registerId;
        this.lastSentFrameChksum = lastSentFrameChksum;
        this.eslChkSum = eslChkSum;
    }
}
