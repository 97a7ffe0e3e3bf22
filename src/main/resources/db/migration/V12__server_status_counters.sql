-- Labels are inserted without a battery state (PLDBManager, IRKeyPLDBManager) and read back as OK
-- (PricerLabelDaoImpl), and the server status counts battery states from this column at start.
ALTER TABLE pricerlabel ALTER COLUMN plbatterystatus SET DEFAULT 0;
UPDATE pricerlabel SET plbatterystatus = 0 WHERE plbatterystatus IS NULL;

-- The server status counters are saved with ids from PricerGenerator (ServerStatusEntity).
ALTER TABLE server_status MODIFY COLUMN id BIGINT NOT NULL AUTO_INCREMENT;
