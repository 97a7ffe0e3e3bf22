/*
 * Serializable request with Lombok accessors. The three-argument constructor leaves requestId at
 * 0, which marks the request as unsaved until a stored id is set.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Print of one item on stickers of one model. A request id of 0 or less marks a request that is
 * not stored yet.
 */
@Data
@NoArgsConstructor
public class PrintRequest implements IPrintRequest, Serializable {

    private static final long serialVersionUID = 1L;

    private int requestId;

    private ItemId itemId;

    /**
     * Its Lombok getter getModelId is what satisfies IPrintRequest.
     */
    private ConfigId modelId;

    private int numOfCopies;

    public PrintRequest(ItemId itemId, ConfigId modelId, int numOfCopies) {
        this.itemId = itemId;
        this.modelId = modelId;
        this.numOfCopies = numOfCopies;
    }
}
