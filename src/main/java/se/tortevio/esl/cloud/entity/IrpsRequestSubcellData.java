/*
 * Describes a subcell by its enabled and ready flags and the transceiver addresses it holds.
 */
package se.tortevio.esl.cloud.entity;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IrpsRequestSubcellData {
    private String subcell;
    private boolean enabled;
    private boolean ready;
    private Collection<String> trxAddress;
}
