/*
 * Persistence operations for records keyed by ESL barcode and job id: saving, lookup per barcode
 * and job, listing a job's barcodes, deleting a job's records and purging old ones.
 */
package se.tortevio.pricerlabel.service;

import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;

public interface IrPosBaseDataService {

    void save(IrPosBaseDataEntity entity);
    void purgeExpired();
    List<IrPosBaseDataEntity> findByBarcodeAndJob(ValidESLBarcode rawBarcode, String jobId);
    Set<ValidESLBarcode> findBarcodesByJob(String jobId);
    void deleteByJob(String jobId);

}
