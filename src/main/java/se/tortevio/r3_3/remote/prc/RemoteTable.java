/*
 * Serializable carrier for one table setting of a Prc section, with Lombok-generated accessors,
 * equals and hashCode. The all-args constructor takes name, dropTable, data, createTable in that
 * order.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table of a Prc section: whether its dump drops and creates the table and holds its data.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RemoteTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean dropTable;
    private boolean data;
    private boolean createTable;
}
