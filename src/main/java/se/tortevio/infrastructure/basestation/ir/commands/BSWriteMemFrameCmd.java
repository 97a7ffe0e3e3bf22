package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;

/**
 * Basestation variant of IWriteMemFramesCmd. The frame layout comes from
 * BasestationFrameSpecification.
 */
public class BSWriteMemFrameCmd implements IWriteMemFramesCmd{

    @Override
    public byte[] buildWriteMemFrame(byte[] address, byte[] Dt, byte Cnt) {
       return BasestationFrameSpecification.createWriteMemFrame(address, Dt, Cnt);
    }

}
