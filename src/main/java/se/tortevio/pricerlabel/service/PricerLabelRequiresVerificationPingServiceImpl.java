/*
 * Tracks labels that need a verification ping as repository rows keyed by barcode. A row's
 * presence means verification is required, marking adds or updates the row, and deleteExpiredPings
 * removes rows whose last update is older than 90 days.
 */
package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.Calendar;
import java.util.Date;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.repositories.PricerLabelRequiresVerificationPingRepository;

/**
 * Lombok generates the constructor for the single repository field.
 */
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"repo"})))
@Service("PricerLabelRequiresVerificationPingService")
public class PricerLabelRequiresVerificationPingServiceImpl implements PricerLabelRequiresVerificationPingService{

    private final PricerLabelRequiresVerificationPingRepository repository;


    @Override
    @Transactional(readOnly = true)
    public boolean isVerificationRequired(ValidESLBarcode validESLBarcode) {
        return repository.exists(validESLBarcode.getBarcode());
    }

    @Override
    @Transactional
    public void markVerificationRequired(ValidESLBarcode validESLBarcode) {
        repository.addOrUpdate(validESLBarcode.getBarcode());
    }

    @Override
    @Transactional
    public void deleteExpiredPings() {
        // The cutoff uses the system clock and default time zone: 90 calendar days back from now,
        // keeping the time of day.
        Calendar expiredDate = Calendar.getInstance();
        expiredDate.add(Calendar.DAY_OF_MONTH, -90);
        Date expiredDt = expiredDate.getTime();
        repository.deleteByLastUpdateBefore(expiredDt);
    }
}
