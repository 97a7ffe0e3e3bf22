-- A label's ESL properties go with its label: PLDBManager.deleteLabel deletes the PRICERLABEL row
-- on its own. An ESL history row goes with its back-office entry: removeExpiredHistory deletes the
-- expired entries first and their ESL rows afterwards.
ALTER TABLE pricerlabel_properties DROP FOREIGN KEY FK_lhcmyvq1g8vl2o8g21ueheybw;
ALTER TABLE pricerlabel_properties ADD CONSTRAINT FK_lhcmyvq1g8vl2o8g21ueheybw FOREIGN KEY (BARCODE) REFERENCES pricerlabel (PLBARCODE) ON DELETE CASCADE;
ALTER TABLE backoffice_command_esl_history DROP FOREIGN KEY FK_a1ru7g5y59cr7ym73g4sen3uu;
ALTER TABLE backoffice_command_esl_history ADD CONSTRAINT FK_a1ru7g5y59cr7ym73g4sen3uu FOREIGN KEY (BACKOFFICE_COMMAND_ENTRY_ID) REFERENCES backoffice_command_entry_history (ID) ON DELETE CASCADE;
