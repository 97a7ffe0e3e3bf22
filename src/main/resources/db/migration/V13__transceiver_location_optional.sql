-- A transceiver's location is optional (Transceiver.locationEntity, read-only and ignored when
-- not found): a scanned transceiver is stored by its hardware id before any location row names
-- it (InfrastructureServiceImpl from IRBsTrxScanCmd).
ALTER TABLE transceiver DROP FOREIGN KEY FK_5gjkwsrx6w138valr3m509bao;
