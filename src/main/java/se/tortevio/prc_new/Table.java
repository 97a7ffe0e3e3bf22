/*
 * Describes one table to process: its name, whether to create, dump data or drop it, and regex
 * patterns to leave out. A null flag falls back to create true, data false and drop false.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.List;

public class Table {
    String name;
    Boolean createtable;
    Boolean data;
    Boolean droptable;
    /**
     * Package-private, so PrcTableUtil adds its patterns straight to this list.
     */
    List<String> ignoreMatching = new ArrayList<>();

    public Table(String name, Boolean createtable, Boolean data, Boolean droptable) {
        this.name = name;
        this.createtable = createtable;
        this.data = data;
        this.droptable = droptable;
    }

    public String getName() {
        return name;
    }

    public boolean isCreatetable() {
        return createtable == null ? true : createtable;
    }

    public boolean isData() {
        return data == null ? false : data;
    }

    public boolean isDroptable() {
        return droptable == null ? false : droptable;
    }
}
