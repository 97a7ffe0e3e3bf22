/*
 * Holds the outcome of one item update: the item id given at construction, flags for item and
 * price updates, and a result code.
 */
package se.tortevio.esl.item;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;

@Data
public class ItemUpdateResponse
{
  private ItemId itemId;
  private boolean itemUpdated;
  private boolean priceUpdated;
  private ResultCode resultCode;
  
  public ItemUpdateResponse(ItemId itemId)
  {
    this.itemId = itemId;
  }
}
