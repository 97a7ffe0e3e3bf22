package se.tortevio.esl.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Registered under this bean name, so lookups by name depend on it.
 */
@Component("HttpClientFactory")
public class HttpClientFactoryImpl implements HttpClientFactory {


    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Creates a closeable default http-client.
     *
     * @return new created client
     */
    @Override
    public CloseableHttpClient createHttpClient() {
        return createHttpClientBuilder().build();
    }

    /**
     * Creates a HttpClientBuilder.
     *
     * @return new created builder
     */
    @Override
    public HttpClientBuilder createHttpClientBuilder() {
        // Null means no caller credentials; a provider is then created only if proxy credentials
        // are configured.
        return createHttpClientBuilder(null);
    }

    /**
     * Creates a closeable default http-client.
     *
     * @param credentialsProvider provider to use in client.
     * @return new created client
     */
    @Override
    public CloseableHttpClient createHttpClient(final CredentialsProvider credentialsProvider) {
        return createHttpClientBuilder(credentialsProvider).build();
    }

    /**
     * Creates a HttpClientBuilder.
     *
     * @param credentialsProvider provider to use in client.
     * @return new created builder
     */
    @Override
    public HttpClientBuilder createHttpClientBuilder(CredentialsProvider credentialsProvider) {
        // The builder is returned unbuilt so callers can add their own settings before build().
        HttpClientBuilder builder = HttpClients.custom();

        // Any proxy?
        final String proxyServer = systemParameter.getString(SystemParameters.PROXY_SERVER);
        // The parameter must not be null; an empty string means no proxy, and the port is not
        // read.
        if (!proxyServer.isEmpty()) {

            final int port = systemParameter.getInt(SystemParameters.PROXY_SERVER_PORT);
            final HttpHost proxy = new HttpHost(proxyServer, port);

            builder.setProxy(proxy);

            // Any proxy credentials?
            final String proxyUsername = systemParameter.getString(SystemParameters.PROXY_SERVER_USERNAME);
            // An empty username skips proxy authentication, even when a password is set.
            if (!proxyUsername.isEmpty()) {
                final String proxyPassword = systemParameter.getString(SystemParameters.PROXY_SERVER_PASSWORD);

                // A caller-supplied provider is changed in place, so it keeps the proxy
                // credentials after this call.
                if (credentialsProvider == null) {
                    credentialsProvider = new BasicCredentialsProvider();
                }

                // Add proxy credential to provided/created credentials provider
                credentialsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }

        }

        // Set custom credentials
        if (credentialsProvider != null) {
            // Left unset when no provider was given and none was needed, so the builder keeps its
            // default.
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }

        return builder;
    }
}
