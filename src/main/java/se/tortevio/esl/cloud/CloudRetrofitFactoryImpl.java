/*
 * Builds a Retrofit client for any cloud API interface, pointed at the CUSTOMER_ACCESS_SERVER
 * address. Each create call reads the system parameters again and assembles a new OkHttp client.
 * That client gets a gzip interceptor, basic logging, Basic authentication from the store UUID and
 * the first license store hash, and an HTTP proxy when one is configured. The JSON and scalar
 * converters are built once in the constructor and shared by every client.
 */
package se.tortevio.esl.cloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.license.LicenseKey;
import se.tortevio.license.LicenseServiceInternal;

@Component
public class CloudRetrofitFactoryImpl implements CloudRetrofitFactory {
    private static final Logger log = LoggerFactory.getLogger(CloudRetrofitFactoryImpl.class);
    private ScalarsConverterFactory scalarsConverterFactory;
    private JacksonConverterFactory jacksonConverterFactory;
    private final SystemParameterInternal systemParameter;
    private final LicenseServiceInternal licenseService;

    @Autowired
    public CloudRetrofitFactoryImpl(SystemParameterInternal systemParameter, LicenseServiceInternal licenseService) {
        this.systemParameter = systemParameter;
        this.licenseService = licenseService;

        // One mapper serves every client. findAndRegisterModules picks up the Jackson modules
        // found on the classpath. Dates are written as text rather than numeric timestamps, and
        // unknown response fields are ignored instead of failing deserialization.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.findAndRegisterModules();
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        jacksonConverterFactory = JacksonConverterFactory.create(objectMapper);
        scalarsConverterFactory = ScalarsConverterFactory.create();
    }

    private void setupGzipEncoding(OkHttpClient.Builder httpClient) {
        GzipRequestInterceptor gzipRequestInterceptor = new GzipRequestInterceptor();
        httpClient.addInterceptor(gzipRequestInterceptor);
    }

    private void setupLogging(OkHttpClient.Builder httpClient) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(loggingInterceptor);
    }

    /**
     * The UUID and hash are read once here and captured by the interceptor. A client therefore
     * keeps the credentials it was created with, even if the parameter or license changes later.
     */
    private void setupAutentication(OkHttpClient.Builder httpClient ) {
        byte[] storeHash = getStoreHash();
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        String encodedStoreHash = Base64.getEncoder().encodeToString(storeHash);
        httpClient.addInterceptor(chain -> {
            // header() replaces any Authorization header the API method set. Every request
            // therefore carries Basic credentials made of the store UUID as user and the Base64
            // store hash as password.
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Authorization", Credentials.basic(storeUuid, encodedStoreHash));

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
    }

    private void setupProxy( OkHttpClient.Builder okHttpClientBuilder) {
        final String proxyServer = systemParameter.getString(SystemParameters.PROXY_SERVER);
        // An empty PROXY_SERVER value leaves OkHttp's default proxy selection in place. Otherwise
        // all traffic goes through an HTTP proxy at that host and the PROXY_SERVER_PORT port.
        if (!proxyServer.isEmpty()) {
            final int port = systemParameter.getInt(SystemParameters.PROXY_SERVER_PORT);
            okHttpClientBuilder.proxy(new java.net.Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, port)));

            final String userName = systemParameter.getString(SystemParameters.PROXY_SERVER_USERNAME);
            // Proxy credentials are added only when the username is non-empty. The authenticator
            // answers a proxy challenge by retrying the request with a Proxy-Authorization header
            // built from the username and password.
            if (!userName.isEmpty()) {
                final String password = systemParameter.getString(SystemParameters.PROXY_SERVER_PASSWORD);
                okHttpClientBuilder.proxyAuthenticator((route, response) -> {
                    String credential = Credentials.basic(userName, password);

                    return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                });
            }
        }
    }

    @Override
    public <T> T create(Class<T> retrofitApiClass) {
        final String cloudUrl = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
        // Each call builds a new client with a five-minute read timeout. Parameter changes
        // therefore apply to API objects created afterwards, not to existing ones.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().readTimeout(5,
                TimeUnit.MINUTES);

        // Interceptors run in the order added, so the logging interceptor sees each request after
        // the gzip interceptor but before the Authorization header is set.
        setupGzipEncoding(httpClient);
        setupLogging(httpClient);
        setupAutentication(httpClient);
        setupProxy(httpClient);

        OkHttpClient client = httpClient.build();

        // Retrofit tries converters in the order added, so the scalars factory handles String and
        // primitive bodies and Jackson handles every other type.
        Retrofit retrofitInstance = new Retrofit.Builder()
                .addConverterFactory(scalarsConverterFactory)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .baseUrl(HttpUrl.parse(cloudUrl))
                .build();

        return retrofitInstance.create(retrofitApiClass);
    }

    private byte[] getStoreHash() {
        // Returns the first non-null store hash, in the order the license service lists active
        // keys, or null when no key has one.
        for (LicenseKey key : licenseService.getAllActiveLicenseKeys()) {
            byte [] storeHash = key.getStoreHash();
            if(null != storeHash) {
                return storeHash;
            }
        }
        return null;
    }
}
