/*
 * Declares the store calls of the Central Manager as Retrofit methods. Each returns a Call that
 * sends nothing until it is executed or enqueued. The base URL and converters come from the
 * Retrofit instance that creates the implementation. The store UUID is filled into the path of
 * every call except registration.
 */
package se.tortevio.centralmanager.api.internal.central.v1.retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreConfigurationInfo;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreRegistrationRequest;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreRegistrationResponse;

/**
 * Store calls of the Central Manager's internal API; Retrofit implements it.
 */
public interface CmStoreRetrofit {

    /**
     * The UUID travels in the request body rather than the path, and the answer carries the signed
     * certificate.
     */
    @POST("api/internal/central/v1/stores")
    Call<StoreRegistrationResponse> registerStore(@Body StoreRegistrationRequest request);

    /**
     * The result type is Void, so only the response status tells the outcome and any body is
     * dropped.
     */
    @GET("api/internal/central/v1/stores/{storeUuid}/ping")
    Call<Void> ping(@Path("storeUuid") String storeUuid);

    @POST("api/internal/central/v1/stores/{storeUuid}/connect")
    Call<Void> connect(@Path("storeUuid") String storeUuid);

    /**
     * Sends the checksum of the installed configuration; the answer holds the checksum of the
     * configuration the Central Manager has for the store.
     */
    @PUT("api/internal/central/v1/stores/{storeUuid}/configuration/checksum")
    Call<StoreConfigurationInfo> synchronizeConfigurationChecksum(@Path("storeUuid") String storeUuid,
            @Body String installedChecksum);

    /**
     * The store's configuration as a prc file.
     */
    @Streaming
    @GET("api/internal/central/v1/stores/{storeUuid}/configuration")
    Call<ResponseBody> downloadConfiguration(@Path("storeUuid") String storeUuid);
}
