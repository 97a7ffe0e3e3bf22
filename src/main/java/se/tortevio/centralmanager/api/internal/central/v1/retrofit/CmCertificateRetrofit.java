package se.tortevio.centralmanager.api.internal.central.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Certificate calls of the Central Manager's internal API; Retrofit implements it.
 */
public interface CmCertificateRetrofit {

    /**
     * The Central Manager's CA certificate in PEM form.
     */
    @GET("api/internal/central/v1/certificates/ca")
    Call<String> getCaCertificate();
}
