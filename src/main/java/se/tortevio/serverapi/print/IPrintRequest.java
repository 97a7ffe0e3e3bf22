/*
 * Single-method contract that PrintRequest implements, and through it PrintResponse.
 */
package se.tortevio.serverapi.print;

import se.tortevio.serverapi.ec.ConfigId;

/**
 * A sticker print request; the model decides the sticker layout.
 */
public interface IPrintRequest {

    ConfigId getModelId();
}
