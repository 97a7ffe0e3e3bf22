/*
 * Repository for poster design entities that adds only an explicit flush to the base class.
 */
package se.tortevio.jpa.dao.poster;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PosterDesignEntity;

@Repository("PosterDesignDAO")
public class PosterDesignDAO extends PricerSpringDAOBase<PosterDesignEntity> {

    public PosterDesignDAO() {
        super(PosterDesignEntity.class);
    }

    /**
     * Writes pending changes to the database now instead of at commit.
     */
    public void flush(){
        getEntityManager().flush();
    }

}
