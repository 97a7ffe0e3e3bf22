/*
 * Holds the checksum the Central Manager returns; Lombok generates the accessors, and unknown JSON
 * fields in the answer are ignored when it is read.
 */
package se.tortevio.centralmanager.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Central Manager's answer to a configuration checksum sync; a null checksum means it holds
 * no configuration for the store.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreConfigurationInfo {

    private String configurationChecksum;
}
