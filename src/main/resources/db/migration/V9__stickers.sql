-- The sticker size a print model configuration points to. Id 0 prints a sticker of the overlay
-- size of the label model's driver, so it needs no width or height of its own.
INSERT INTO stickersize (ID, NAME, HIGHT, WIDTH) VALUES (0, 'Label overlay size', 0, 0);

-- A print batch is deleted with its print requests (StickerServiceImpl.deletePrintBatches, and
-- the backup's removal of old batches by date).
ALTER TABLE ecprintoverlayrequest DROP FOREIGN KEY FK_70yeqqwpq1jel3a1ex7oq4akg;
ALTER TABLE ecprintoverlayrequest ADD CONSTRAINT FK_70yeqqwpq1jel3a1ex7oq4akg FOREIGN KEY (BATCHID) REFERENCES ecprintbatchinfo (BATCHID) ON DELETE CASCADE;
