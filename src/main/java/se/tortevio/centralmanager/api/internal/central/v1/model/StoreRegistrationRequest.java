/*
 * Request body for store registration; Lombok generates its accessors and two constructors, one
 * empty and one taking every field.
 */
package se.tortevio.centralmanager.api.internal.central.v1.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registers a store with the Central Manager: the store's UUID and the PEM certificate signing
 * request for its communication key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreRegistrationRequest {

    private String storeUuid;

    private String csr;
}
