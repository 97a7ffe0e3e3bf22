/*
 * Data-access contract for price label entities keyed by ESL barcode, covering lookup, insert,
 * update, merge, status changes and removal. Several operations come in two forms, one that takes
 * a caller-supplied JDBC Connection and one that does not, so the caller chooses which connection
 * the work runs on.
 */
package se.tortevio.pricerlabel.service;

import java.sql.Connection;
import java.util.Map;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerLabelEntity;

public interface PricerLabelDao {

    PricerLabelEntity findByBarcode(ValidESLBarcode rawBarcode);

    void removeByBarcode(ValidESLBarcode rawBarcode);

    /**
     *  findByBarcode using the given connection.
     */
    PricerLabelEntity findByConnectionAndBarcode(Connection connection, ValidESLBarcode validESLBarcode);
    /**
     * From here through store, each method takes the Connection it should use from the caller.
     */
    void storeWithFlag(Connection conn, PricerLabelEntity plentToMerge, boolean skip);
    void saveWithConnection(Connection connection, PricerLabelEntity plEnt);
    void removeWithConnection(Connection conn, ValidESLBarcode validBarcode);

    void setStatusByBarcode(Connection connectionInstance, ValidESLBarcode plId, byte i);
    void store(Connection connection, PricerLabelEntity tempPLRow);

    /**
     * The methods from here on take no connection argument.
     */
    PricerLabelEntity merge(PricerLabelEntity entity);
    PricerLabelEntity persist(PricerLabelEntity entity);
    boolean isAvailable();
    void putProperties(ValidESLBarcode rawBarcode, Map<String, String> properties);
    PricerLabelEntity save(PricerLabelEntity entityToSave);
    PricerLabelEntity update(PricerLabelEntity entityToSave);
    PricerLabelEntity insert(PricerLabelEntity entityToSave);
    PricerLabelEntity attach(PricerLabelEntity entityToSave);
    void deleteByBarcode(ValidESLBarcode rawBarcode);
    void remove(PricerLabelEntity entityToRemove);

}
