/*
 * Links one label model number of a print host to a printer and a StickerSize;
 * getPrintHostConfiguration leads back to the host that owns it.
 */
package se.tortevio.commons.web;

/**
 * Which printer and sticker size a print host uses for one label model.
 */
public interface PrintModelConfiguration {

    int getId();

    /** True for the host's model used when no model matches. */
    boolean isDefaultModel();

    int getModel();

    String getPrinter();

    PrintHostConfiguration getPrintHostConfiguration();

    StickerSize getStickerSize();
}
