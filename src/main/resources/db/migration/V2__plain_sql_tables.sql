-- Tables that only the plain SQL of the server reads and writes (no entity maps them), and the
-- changes that this SQL needs on tables the entities map (created by V1).

-- System parameters by key; a missing row means the default of the enum SystemParameters.
-- SystemparameterImpl, SystemParameterEntryFactory, PrcCreator.
CREATE TABLE systemparameter (
    key_name        VARCHAR(255) NOT NULL,
    `value`         TEXT NULL,
    lastupdatedtime DATETIME NULL,
    PRIMARY KEY (key_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Stored item property definitions, read by column position (id first, history_length last).
-- ItemPropertyServiceImpl.
CREATE TABLE properties_prp (
    id             INT NOT NULL AUTO_INCREMENT,
    `number`       INT NOT NULL,
    `name`         VARCHAR(64) NOT NULL,
    sourcetype     INT NOT NULL,
    visible        INT NOT NULL,
    `size`         INT NOT NULL,
    `type`         INT NOT NULL,
    readable_name  VARCHAR(255) NULL,
    description    VARCHAR(255) NULL,
    history_length INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Items: the item columns of SystemDefinedItemProperty; ItemPropertyServiceImpl adds a column per
-- custom property. ITEMID stays the first column (ItemPopulator reads it by position).
-- ItemDao, ItemDBManager, ItemServiceImpl, ItemProcessorServiceImpl, SearchServiceImpl,
-- StatisticsItemTracker, PLDBManager.
CREATE TABLE item (
    itemid                          VARCHAR(255) NOT NULL,
    item_name                       VARCHAR(255) NULL,
    itemdptidref                    VARCHAR(64) NULL,
    itemipf                         VARCHAR(64) NULL,
    pfi_update_time                 DATETIME NULL,
    pricer_internal_item_sync_state INT NOT NULL DEFAULT 0,
    PRIMARY KEY (itemid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Item updates waiting for their VALID_FROM time; every column is an item property.
-- ItemDelayedDao, ItemDBManager, ItemServiceImpl, SearchServiceImpl.
CREATE TABLE item_delayed (
    itemid          VARCHAR(255) NOT NULL,
    item_name       VARCHAR(255) NULL,
    itemdptidref    VARCHAR(64) NULL,
    itemipf         VARCHAR(64) NULL,
    pfi_update_time DATETIME NULL,
    valid_from      DATETIME NOT NULL,
    PRIMARY KEY (itemid, valid_from),
    KEY item_delayed_valid_from (valid_from)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row of counters per day, read by column position and filled by INSERT without a column
-- list. PLDBManager, PCSUpdater.
CREATE TABLE eslhistory (
    date_activity         DATE NOT NULL,
    price_change_count    INT NOT NULL DEFAULT 0,
    links_count           INT NOT NULL DEFAULT 0,
    unlinks_count         INT NOT NULL DEFAULT 0,
    price_disp_prob_count INT NOT NULL DEFAULT 0,
    PRIMARY KEY (date_activity)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The state of each label per day. PricerLabelDaoImpl, PLDBManager.
CREATE TABLE esl_status_history (
    plbarcode VARCHAR(255) NOT NULL,
    `date`    DATE NOT NULL,
    state     INT NOT NULL,
    PRIMARY KEY (plbarcode, `date`),
    KEY esl_status_history_date (`date`, state)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The views loaded on each label, by label id. PLDBManager, D1PLDBManager, DMPLDBManager.
CREATE TABLE ecloadedviews (
    plid      BIGINT NOT NULL,
    ecview_id INT NOT NULL,
    PRIMARY KEY (plid, ecview_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The registers of D1 labels with the checksum (base64 frame text) last sent to each.
-- D1PLDBManager, PLDBManager.
CREATE TABLE d1plregister (
    regplidref  BIGINT NOT NULL,
    plbarcode   VARCHAR(255) NOT NULL,
    regid       INT NOT NULL,
    checksum    TEXT NULL,
    eslchecksum INT NOT NULL DEFAULT 0,
    PRIMARY KEY (regplidref, regid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The registers of DM labels and which of them is active. DMPLDBManager, PLDBManager.
CREATE TABLE dmplregister (
    regplidref BIGINT NOT NULL,
    plbarcode  VARCHAR(255) NOT NULL,
    regid      INT NOT NULL,
    active     TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (regplidref, regid),
    KEY dmplregister_plbarcode (plbarcode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Labels whose unlink did not reach the label, with the access code they keep.
-- PLDBManager, SearchServiceImpl.
CREATE TABLE pricerlabel_unlinked (
    plbarcode   VARCHAR(255) NOT NULL,
    unlinktime  DATETIME NOT NULL,
    access_code INT NULL,
    PRIMARY KEY (plbarcode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- False acknowledge test results per transceiver group; a NULL date is stored as the insert time.
-- IRTransmissionEngine, PLFTDBManager.
CREATE TABLE false_ack_test_stat (
    trxgroup            VARCHAR(255) NOT NULL,
    frames_sent         INT NOT NULL,
    false_acks_received INT NOT NULL,
    `date`              TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY false_ack_test_stat_date (`date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The key code handed out for each preload time. PreloadKeyCodes.
CREATE TABLE preloadkeycodes (
    `timestamp` DATETIME NOT NULL,
    keycode     INT NOT NULL,
    PRIMARY KEY (`timestamp`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Changes to tables that V1 creates from the entities.

-- The roaming ESL search joins the label id on plroaminfo, which the entity does not map.
-- SearchServiceImpl.
ALTER TABLE plroaminfo ADD COLUMN regplidref BIGINT NULL, ADD KEY plroaminfo_regplidref (regplidref);

-- Labels are inserted with id, barcode, state and type only (PLDBManager, IRKeyPLDBManager), and
-- looked up by label id.
ALTER TABLE pricerlabel
    ALTER COLUMN full_sweep_required SET DEFAULT 0,
    ALTER COLUMN access_code_released SET DEFAULT 0,
    ALTER COLUMN keycodestatus SET DEFAULT 0,
    ADD KEY pricerlabel_plid (plid);

-- Label properties are inserted with barcode, name and value only and read back as current
-- (PLDBManager); ItemDBManager reads name and value as columns 3 and 4.
ALTER TABLE pricerlabel_properties
    MODIFY COLUMN id BIGINT NOT NULL AUTO_INCREMENT FIRST,
    MODIFY COLUMN barcode VARCHAR(255) NULL AFTER id,
    MODIFY COLUMN property_name VARCHAR(255) NULL AFTER barcode,
    MODIFY COLUMN `value` VARCHAR(255) NULL AFTER property_name,
    ALTER COLUMN date_modified SET DEFAULT CURRENT_TIMESTAMP,
    ALTER COLUMN `current` SET DEFAULT 1,
    ADD KEY pricerlabel_properties_barcode (barcode);

-- Links are found by label id and by item id. PLDBManager, ItemDBManager, SearchServiceImpl.
ALTER TABLE eclink ADD KEY eclink_linplidref (linplidref), ADD KEY eclink_linitemidref (linitemidref);

-- SICs are joined on their item. ItemDBManager, ItemSicDao, SearchServiceImpl.
ALTER TABLE item_sic ADD KEY item_sic_itemid (itemid);

-- Upsert by barcode. IrPosFullSweepSubcellsRepository.
ALTER TABLE ir_pos_full_sweep_subcells ADD UNIQUE KEY ir_pos_full_sweep_subcells_plbarcode (plbarcode);

-- Upsert by key and language without an id. ResourceEntryRepository.
ALTER TABLE message_resources
    MODIFY COLUMN id BIGINT NOT NULL AUTO_INCREMENT,
    ADD UNIQUE KEY message_resources_key_lang (key_name, lang);
