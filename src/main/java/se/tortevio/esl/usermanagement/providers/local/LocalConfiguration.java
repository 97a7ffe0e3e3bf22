/*
 * Describes the local provider with a fixed id 0, the local domain and type "LOCAL". It has no
 * state, so every instance equals every other and all share hash code 1.
 */
package se.tortevio.esl.usermanagement.providers.local;

import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;

public class LocalConfiguration extends ProviderConfiguration {

    @Override
    public Long getId() {
        return (long)0;
    }

    @Override
    public String getDomain() {
        return LocalUserProviderImpl.DOMAIN;
    }

    @Override
	public String getType() {
		return "LOCAL";
	}

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LocalConfiguration)) {
            return false;
        }
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality,
        // keeping equals symmetric.
        if (!((LocalConfiguration) o).canEqual(this)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object o) {
        return o instanceof LocalConfiguration;
    }

    @Override
    public int hashCode() {
        return 1;
    }
    
}
