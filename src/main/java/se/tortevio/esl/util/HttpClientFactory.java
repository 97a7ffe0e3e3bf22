package se.tortevio.esl.util;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Each call returns a new client or builder; implementations may add settings such as a proxy on
 * top of the given credentials provider.
 */
public interface HttpClientFactory {

    /**
     * Creates a closeable default http-client.
     *
     * @return new created client
     */
    CloseableHttpClient createHttpClient();

    /**
     * Creates a HttpClientBuilder.
     *
     * @return new created builder
     */
    HttpClientBuilder createHttpClientBuilder();


    /**
     * Creates a closeable default http-client.
     *
     * @param credentialsProvider provider to use in client.
     * @return new created client
     */
    CloseableHttpClient createHttpClient(CredentialsProvider credentialsProvider);

    /**
     * Creates a HttpClientBuilder.
     *
     * @param credentialsProvider provider to use in client.
     * @return new created builder
     */
    HttpClientBuilder createHttpClientBuilder(CredentialsProvider credentialsProvider);

}
