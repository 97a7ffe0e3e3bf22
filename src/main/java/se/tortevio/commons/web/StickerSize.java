/*
 * Read-only view of a named sticker size, given as a width and a hight.
 */
package se.tortevio.commons.web;

/**
 * A sticker size a printer prints on. The height is spelt "hight", as stored.
 */
public interface StickerSize {

    int getId();

    String getName();

    int getHight();

    int getWidth();
}
