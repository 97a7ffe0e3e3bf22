/*
 * Serializable holder of one address string; toString returns that string alone, so the object
 * prints as the bare address.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The network address of a base station, a host name or an IP address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasestationAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private String address;

    @Override
    public String toString() {
        // Returns null when no address has been set.
        return address;
    }
}
