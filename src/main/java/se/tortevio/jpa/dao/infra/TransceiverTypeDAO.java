/*
 * DAO for TransceiverType entities; its getAll override lists them with the named query
 * TransceiverTypeQueries.FindAll.
 */
package se.tortevio.jpa.dao.infra;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.TransceiverType;

public class TransceiverTypeDAO
extends PricerDAOBase<TransceiverType>
{
    public TransceiverTypeDAO() {
        super(TransceiverType.class);
    }

    @Override
    public List<TransceiverType> getAll() {
        return getAll("TransceiverTypeQueries.FindAll");
    }
}
