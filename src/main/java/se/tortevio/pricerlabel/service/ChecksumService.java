/*
 * Hands out ids for checksum requests and tracks each request's state, from pending to its final
 * result.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;

public interface ChecksumService {
    public ChecksumResult createResult();
    public ChecksumState getState(Long id);
    public void setState(Long id, ChecksumState state);
}
