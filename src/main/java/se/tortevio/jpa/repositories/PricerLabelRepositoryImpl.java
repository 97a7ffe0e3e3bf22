/*
 * Implements the custom finder by building a JPQL query at run time. The query keeps labels whose
 * serverAccessCode collection is empty and whose plType is one of the driver types of device
 * capabilities that support ACCESS_CODE on any hardware revision. On each call it looks up the
 * capability reader from the application context, and the entity manager arrives through the
 * @PersistenceContext setter.
 */
package se.tortevio.jpa.repositories;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.PricerLabelEntity;

public class PricerLabelRepositoryImpl implements PricerLabelRepositoryCustom {
    private EntityManager entityManager;

    @Override
    public List<PricerLabelEntity> findByServerAccessCodeIsNull() {
        StringBuilder queryString = new StringBuilder("select p from PricerLabelEntity p where p.serverAccessCode is empty and p.plType in (");
        DeviceCapabilityReaderInternal deviceCapabilityReaderInternal = PricerApplicationContextHolder
            .getBean(DeviceCapabilityReaderInternal.class);
        // Each type in the list comes from the default driver of a qualifying capability, and the
        // list order decides the order in which parameters are bound further down.
        List<Integer> plTypes = deviceCapabilityReaderInternal.getAllDeviceCapabilities().stream()
            .filter(ca -> ca.hasFeatureOnAnyHardwareRevision(EslFeature.ACCESS_CODE))
            .map(deviceCapabilities -> deviceCapabilities.getDefaultDriver().getType())
            .collect(Collectors.toList());

        // Appends one positional placeholder per type, so three types give "?,?,?,".
        for (Integer plType : plTypes) {
            queryString.append("?,");
        }
        // Cuts the trailing comma and closes the list, which turns "?,?,?," into "?,?,?)".
        StringBuilder rightSummedQueryString = new StringBuilder(queryString.substring(0, queryString.length() - 1));
        rightSummedQueryString.append(")");

        // The query is JPQL built from createQuery, with positional parameters numbered in the
        // order the placeholders were written.
        Query nativeQuery = entityManager.createQuery(rightSummedQueryString.toString());
        int index = 0;
        for (Integer plType : plTypes) {
            // The index is incremented before it is used, so binding starts at 1, the first JPA
            // positional parameter; the three types go to ?1, ?2 and ?3.
            index++;
            nativeQuery.setParameter(index, plType);
        }

        return nativeQuery.getResultList();
    }

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
