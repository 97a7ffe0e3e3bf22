/*
 * DAO for Basestation entities; getAll is overridden to list them with the named query
 * BasestationQueries.FindAll.
 */
package se.tortevio.jpa.dao.infra;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.Basestation;

public class InfraBasestationDAO
extends PricerDAOBase<Basestation>
{
    public InfraBasestationDAO() {
        super(Basestation.class);
    }

    @Override
    public List<Basestation> getAll() {
        return getAll("BasestationQueries.FindAll");
    }
}
