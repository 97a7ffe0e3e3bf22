/*
 * An immutable, serializable print model entry: a default flag, model name, printer and sticker
 * size, with Lombok generating the constructor, getters, equals and hashCode.
 */
package se.tortevio.prc_new.beans;

import java.io.Serializable;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import se.tortevio.commons.web.StickerSize;

@Data
@RequiredArgsConstructor
public class PrintModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean defaultModel;
	private final String modelName;
	private final String printer;
	private final StickerSize stickerSize;

}
