package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named section of a Prc configuration: its tables, altered tables and copied files, each in
 * the order added.
 */
@Data
@NoArgsConstructor
public class RemoteSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<RemoteTable> tableList = new ArrayList<>();
    private List<RemoteAlterTable> alterTableList = new ArrayList<>();
    private List<RemoteCopy> configFileList = new ArrayList<>();

    public RemoteSection(String name) {
        this.name = name;
    }

    public void addTable(RemoteTable table) {
        tableList.add(table);
    }

    public void addAlterTable(RemoteAlterTable alterTable) {
        alterTableList.add(alterTable);
    }

    public void addFile(RemoteCopy file) {
        configFileList.add(file);
    }
}
