package se.tortevio.esl.item;

import lombok.Data;

/**
 * Result of an item update, telling whether the item and its price have been changed.
 */
@Data
public class ItemUpdateInfo
{
  //Price has been changed on item
  private boolean isPriceChanged;
  //Item itself (property) or price on item has been changed
  private boolean isItemChanged;
  
  /**
   * Marking the price as changed also marks the item as changed. Clearing it leaves isItemChanged
   * untouched.
   */
  public void setPriceChanged(boolean b)
  {
    this.isPriceChanged = b;
    if(b) isItemChanged = true;
  }

  public boolean isPriceChanged()
  {
    return isPriceChanged;
  }

  public boolean isItemChanged()
  {
    return isItemChanged;
  }

  public void setItemChanged(boolean b)
  {
    this.isItemChanged = b;
  }
}
