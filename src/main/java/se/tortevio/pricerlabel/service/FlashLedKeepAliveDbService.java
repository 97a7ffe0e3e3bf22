/*
 * Persists which ESL barcodes are in LED keep-alive, until when, and in which state. It also
 * groups the transceiver groups that reach those labels by display type. DisplayTypeTrxGroups is
 * the result type of that grouping.
 */
package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;
import se.tortevio.plframetransmission.TrxGroup;

public interface FlashLedKeepAliveDbService {
    void save(ValidESLBarcode barcode, long validUntil, LedKeepAliveState state);
    void saveUntil(ValidESLBarcode barcode, long validUntil, LedKeepAliveState state);
    void updateState(ValidESLBarcode barcode, LedKeepAliveState state);
    void delete(ValidESLBarcode barcode);
    Iterable<FlashLedKeepAliveEntity> findAll();
    List<DisplayTypeTrxGroups> getDisplayTypeTrxGroups();

    @Data
    class DisplayTypeTrxGroups {
        private final EslDisplayType displayType;
        private final List<TrxGroup> trxGroups;
        @ConstructorProperties({"displayType", "trxGroups"})
        public DisplayTypeTrxGroups(EslDisplayType type, List<TrxGroup> list) {
            this.displayType = type;
            this.trxGroups = list;
        }
    }
}
