/*
 * Possible results of registering a server: success, no license, or an authentication error.
 */
package se.tortevio.esl.cloud;

import java.io.Serializable;

public enum ServerRegistrationResponse implements Serializable {
    SUCCESS,
    NO_LICENSE,
    AUTHENTICATION_ERROR;
}
