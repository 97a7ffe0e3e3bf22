/*
 * Implements IrPosBaseDataService by delegating to the repository. Writes run in a transaction,
 * and the purge cutoff comes from a system parameter. Barcode lookups pass the raw barcode string,
 * and job lookups turn stored strings back into ValidESLBarcode.
 */
package se.tortevio.pricerlabel.service;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.jpa.repositories.IrPosBaseDataRepository;

@Service("IrPosBaseDataService")
public class IrPosBaseDataServiceImpl implements IrPosBaseDataService {

    private static final Logger logger = LogManager.getLogger(IrPosBaseDataServiceImpl.class);

    @Autowired
    private IrPosBaseDataRepository repository;

    @Autowired
    private SystemParameterInternal systemParameters;

    @Transactional
    @Override
    public void save(IrPosBaseDataEntity entity) {
        repository.save(entity);
    }

    @Transactional
    @Override
    public void purgeExpired() {
        // The cutoff is the current time minus the configured number of days. With 30, the
        // repository receives a timestamp exactly 30 days before now; with 0, it receives now.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, 0 - systemParameters.getInt(SystemParameters.SYSTEMPURGE_IR_POS_BASE_DATA_DAYS));
        repository.purgeOldData(new Timestamp(cal.getTimeInMillis()));
    }

    @Override
    public List<IrPosBaseDataEntity> findByBarcodeAndJob(ValidESLBarcode barcode, String jobId) {
        // Not transactional; the query uses the barcode's raw string.
        return repository.findByRawBarcodeAndJobId(barcode.getBarcode(), jobId);
    }

    @Override
    public Set<ValidESLBarcode> findBarcodesByJob(String jobId) {
        // Strings that fail to parse map to null instead of throwing, so one bad entry does not
        // fail the call, but the returned set can then contain a null element. Duplicate barcodes
        // collapse in the set.
        return repository.findBarcodesByJobId(jobId).stream()
                .map(s -> {
                    try {
                        return new ValidESLBarcode(s);
                    } catch (InvalidBarcodeException e) {
                        return null;
                    }
                })
                .collect(Collectors.toSet());
    }

    @Transactional
    @Override
    public void deleteByJob(String jobId) {
        repository.deleteByJobId(jobId);
    }
}
