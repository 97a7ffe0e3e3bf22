/*
 * Contract for checking a provider configuration and reporting a single ConnectionStatus.
 */
package se.tortevio.esl.usermanagement.providers;

public interface ConnectionTester {

    ConnectionStatus testConnection();

}
