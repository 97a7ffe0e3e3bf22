-- The properties of a link go with its link: PLDBManager deletes the ECLINK row of an unlinked
-- label on its own.
ALTER TABLE eclink_properties DROP FOREIGN KEY FK_gea2qgy7dwy9981uemu6g7rou;
ALTER TABLE eclink_properties ADD CONSTRAINT FK_gea2qgy7dwy9981uemu6g7rou FOREIGN KEY (ECLINK_ID) REFERENCES eclink (ID) ON DELETE CASCADE;
