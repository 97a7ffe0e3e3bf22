package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table of a Prc section of which only the listed columns are carried over.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RemoteAlterTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private List<String> columnList;
}
