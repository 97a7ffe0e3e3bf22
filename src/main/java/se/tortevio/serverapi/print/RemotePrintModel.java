/*
 * Serializable snapshot of one PrintModelConfiguration. The copying constructor copies the default
 * flag, the model and the printer, wraps the sticker size in a RemoteStickerSize when one is
 * present, and then sets the id.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;

import lombok.Data;

import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.commons.web.StickerSize;

/**
 * Serializable copy of the printer and sticker size a host uses for one label model. The host is
 * not copied.
 */
@Data
public class RemotePrintModel implements PrintModelConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private boolean defaultModel;

    /**
     * The model number as a plain int, unlike the ConfigId that print requests use.
     */
    private int model;

    private String printer;

    private StickerSize stickerSize;

    public RemotePrintModel(boolean defaultModel, int model, String printer, StickerSize stickerSize) {
        this.defaultModel = defaultModel;
        this.model = model;
        this.printer = printer;
        this.stickerSize = stickerSize;
    }

    public RemotePrintModel(PrintModelConfiguration configuration) {
        this(configuration.isDefaultModel(), configuration.getModel(), configuration.getPrinter(),
                configuration.getStickerSize() == null ? null : new RemoteStickerSize(configuration.getStickerSize()));
        // The id is set afterwards because the four-argument constructor does not take it.
        this.id = configuration.getId();
    }

    @Override
    public PrintHostConfiguration getPrintHostConfiguration() {
        // Always null, so code that needs the host must keep its own reference to it.
        return null;
    }
}
