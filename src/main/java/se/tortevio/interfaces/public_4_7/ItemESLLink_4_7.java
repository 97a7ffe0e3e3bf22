/*
 * Used by getAllLinks, getItemLinks and UpdateStatus_4_7; the itemId list is created with the
 * object, so addItemId works on a fresh instance without a null check.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * An ESL and the items linked to it, by position.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemESLLink_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    /**
     * Has no setter, so a property copy leaves it alone; ids are added through addItemId. Web
     * services read and write the fields, so the list is marshalled all the same.
     */
    @Setter(AccessLevel.NONE)
    private List<String> itemId = new ArrayList<>();

    /**
     * Appends to the list held in the field; duplicates are kept and order is insertion order.
     */
    public void addItemId(String id) {
        itemId.add(id);
    }
}
