-- The item columns carry the names of their item properties (SystemDefinedItemProperty), as
-- ItemPropertyServiceImpl names the columns it adds: an item search keys the values by column
-- name (RemoteItemListPopulator), and they are read back by property name (RemoteItem,
-- MerchandisingListServiceImpl).
ALTER TABLE item
    CHANGE itemid ITEMID VARCHAR(255) NOT NULL,
    CHANGE item_name ITEM_NAME VARCHAR(255) NULL,
    CHANGE itemdptidref ITEMDPTIDREF VARCHAR(64) NULL,
    CHANGE itemipf ITEMIPF VARCHAR(64) NULL,
    CHANGE pfi_update_time PFI_UPDATE_TIME DATETIME NULL,
    CHANGE pricer_internal_item_sync_state PRICER_INTERNAL_ITEM_SYNC_STATE INT NOT NULL DEFAULT 0;
