/*
 * Base for provider settings; the type string decides which tester the factory builds.
 */
package se.tortevio.esl.usermanagement.providers;

public abstract class ProviderConfiguration {

    public abstract Long getId();

    public abstract String getDomain();

    public abstract String getType();
}
