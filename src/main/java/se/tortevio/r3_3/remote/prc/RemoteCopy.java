package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file that a Prc section copies, by its path under the installation folder.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RemoteCopy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
}
