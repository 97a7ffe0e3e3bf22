/*
 * Frame templates, each giving the IR command, code byte, flags byte, payload and suffix that
 * buildWakeupFrameBytes passes to PLFrameSpecification.buildFrame along with the target id.
 * getWakeupScheme picks the templates, and WakeupPart carries them.
 */
package se.tortevio.plframetransmission.wakeup;

import lombok.AllArgsConstructor;
import lombok.Getter;
import se.tortevio.framecodec.IRCommand;

@AllArgsConstructor
public enum WakeupFrame {
    DM_WARP(IRCommand.PING, (byte)0x88, (byte)0, new byte[] {0, (byte)0xaa}, new byte[] {}),
    D1_WARP(IRCommand.PING, (byte)0x89, (byte)0, new byte[] {0, (byte)0xaa}, new byte[] {}),
    D1_PING(IRCommand.PING, (byte)0x84, (byte)0, new byte[] {0, (byte)0xaa}, new byte[] {}),
    D1_FLASH_WEAK(IRCommand.BEEP, (byte)0x84, (byte)0x10, new byte[] {0, 0}, new byte[] {}),
    D1_FLASH_STRONG(IRCommand.BEEP, (byte)0x84, (byte)0x10, new byte[] {0, 0}, new byte[] {}),
    DM_PING(IRCommand.PING, (byte)0x85, (byte)0, new byte[] {0, (byte)0xaa}, new byte[] {}),
    DM_FLASH_WEAK(IRCommand.BUTTONn, (byte)0x85, (byte)0x4d, new byte[] {0, 0}, new byte[] {0x0, 0x08, 0x02}),
    DM_FLASH_STRONG(IRCommand.BUTTONn, (byte)0x85, (byte)0xcd, new byte[] {0, 0}, new byte[] {0x0, 0x08, 0x02}),
    DM_WAKEUP(IRCommand.PING, (byte)0x85, (byte)0x01, new byte[] {0, (byte)0xaa}, new byte[] {}),
    IRKEY_PING(IRCommand.PING, (byte)0x86, (byte)0x0, new byte[] {0, (byte)0xaa}, new byte[] {});

    @Getter private final IRCommand command;
    @Getter private final byte code;
    @Getter private final byte flags;
    /**
     * The getter hands out the array itself, and every frame built from this constant reuses it,
     * so callers must treat payload and suffix as read-only.
     */
    @Getter private final byte[] payload;
    @Getter private final byte[] suffix;
}
