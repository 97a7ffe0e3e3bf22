/*
 * Describes a subcell for RMI clients: its id, alias, bsName, backoffice and disabled flags, and
 * its transceivers. TransceiverInfo_5_0 is Serializable too, so the whole list crosses the wire
 * with the subcell.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A subcell and its transceivers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubcellInfo_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String alias;
    private String bsName;
    private boolean backoffice;
    private boolean disabled;
    private List<TransceiverInfo_5_0> transceivers;
}
