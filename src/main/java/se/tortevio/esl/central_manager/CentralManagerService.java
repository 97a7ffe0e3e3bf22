/*
 * Contract for connecting the store to a Central Manager, reporting the connection state and
 * exposing the store API client once it is built.
 */
package se.tortevio.esl.central_manager;

import java.util.Optional;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.centralmanager.api.internal.central.v1.retrofit.CmStoreRetrofit;

public interface CentralManagerService {
    void connect() throws InitializationException;

    boolean isConnected();

    Optional<CmStoreRetrofit> getCmStoreRetrofit();
}
