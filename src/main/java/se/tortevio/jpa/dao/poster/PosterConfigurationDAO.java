/*
 * Reads poster configurations through two named queries run on the entity manager supplied by the
 * base class. One looks up a single configuration, binding the label's barcode text as the hwid
 * parameter. The other returns every configuration.
 */
package se.tortevio.jpa.dao.poster;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.jpa.PricerSpringDAOBase;

@Repository("PosterConfigurationDAO")
public class PosterConfigurationDAO extends PricerSpringDAOBase<PosterConfiguration> {

    public PosterConfigurationDAO() {
        super(PosterConfiguration.class);
    }

    /**
     * Returns null when no row matches. If more than one row matches, getSingleResult throws
     * NonUniqueResultException, which is not caught here.
     */
    public PosterConfiguration getPoster(ValidESLBarcode barcode) {
        Query query = getEntityManager().createNamedQuery("PosterConfigQueries.FindByHwid");
        query.setParameter("hwid", barcode.getBarcode());
        try {
            return (PosterConfiguration) query.getSingleResult();
        } catch (NoResultException nre){
            return null;
        }
    }

    public List<PosterConfiguration> getPosters() {
        Query query = getEntityManager().createNamedQuery("PosterConfigQueries.FindAll");
        return (List<PosterConfiguration>) query.getResultList();
    }
}
