/*
 * Serializable holder, with Lombok-generated accessors and equality, for a configuration name and
 * a mutable section list that starts empty and that addSection appends to.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named Prc configuration and its sections, in the order added.
 */
@Data
@NoArgsConstructor
public class RemotePrcConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<RemoteSection> sectionList = new ArrayList<>();

    public RemotePrcConfig(String name) {
        this.name = name;
    }

    /**
     * Accepts null and repeated sections, as ArrayList.add does, so a section added twice appears
     * twice.
     */
    public void addSection(RemoteSection section) {
        sectionList.add(section);
    }
}
