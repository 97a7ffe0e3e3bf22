/*
 * Wraps one transceiver address; equality follows the address, which lets LinkDepartment's set
 * drop repeated transceivers.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A transceiver of a link department.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrxProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private TransceiverAddress address;
}
