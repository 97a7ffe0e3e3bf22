/*
 * Builds Retrofit API clients for the cloud server from a given API interface class.
 */
package se.tortevio.esl.cloud;

public interface CloudRetrofitFactory {
    <T> T create(Class<T> retrofitApiClass);
}
