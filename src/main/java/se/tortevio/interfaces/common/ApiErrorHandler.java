package se.tortevio.interfaces.common;

import org.springframework.stereotype.Component;

/**
 * Component that can be used to save the last API error.
 *
 */
@Component
public class ApiErrorHandler {
    /**
     * A Spring component is a singleton by default, so all callers of this bean share this one
     * value.
     */
    private ApiErrorCodes lastError;

    /**
     * Gets the last error and clears the stored value.
     */
    public String getAndResetLastError() {
        // The value is read and then cleared, so each error is reported once. Returns null when
        // nothing was set since the last call.
        ApiErrorCodes lastError = this.lastError;
        this.lastError = null;
        if (lastError == null)
            return null;
        else return lastError.name();
    }

    /**
     * Sets a new API error.
     * @param lastError API error.
     */
    public void setLastError(ApiErrorCodes lastError) {
        this.lastError = lastError;
    }
}
