/*
 * DAO for BasestationTypeEnt that overrides the inherited getAll so that listing every row runs
 * the named query BasestationType.FindAll.
 */
package se.tortevio.jpa.dao.infra;

import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.jpa.PricerDAOBase;

public class BasestationTypeDAO
extends PricerDAOBase<BasestationTypeEnt>
{
    public BasestationTypeDAO() {
        super(BasestationTypeEnt.class);
    }

    @Override
    public List<BasestationTypeEnt> getAll() {
        return getAll("BasestationType.FindAll");
    }
}
