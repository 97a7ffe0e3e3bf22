/*
 * Response body of store registration; unknown JSON fields are ignored, so further fields in the
 * answer do not stop the certificate from being read.
 */
package se.tortevio.centralmanager.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Central Manager's answer to a store registration: the signed PEM communication certificate.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreRegistrationResponse {

    private String certificate;
}
