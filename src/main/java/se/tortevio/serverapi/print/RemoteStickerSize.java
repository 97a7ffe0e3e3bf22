/*
 * Immutable copy of a sticker size. The copying constructor reads the four values through the
 * StickerSize getters and passes them to the Lombok all-args constructor in field order.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.commons.web.StickerSize;

/**
 * Serializable copy of a sticker size, handed to remote clients.
 */
@Data
@AllArgsConstructor
public class RemoteStickerSize implements StickerSize, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String name;

    /**
     * Spelled hight so the Lombok getter is getHight, matching the StickerSize interface.
     */
    private final int hight;

    private final int width;

    public RemoteStickerSize(StickerSize size) {
        this(size.getId(), size.getName(), size.getHight(), size.getWidth());
    }
}
