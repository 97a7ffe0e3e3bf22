/*
 * Implements IWriteMemFramesCmd by passing data, address and count unchanged to
 * BasestationFrameSpecification.buildTwoByteParamFrame.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;

public class BSWriteMemFrameCmd implements IWriteMemFramesCmd{

    @Override
    public byte[] buildFrame(byte[] Dt, byte[] address, byte Cnt) {
       return BasestationFrameSpecification.buildTwoByteParamFrame(Dt, address, Cnt);
    }

}
