/*
 * Serializable page field setting that meets the PageConfiguration contract through
 * Lombok-generated accessors. The all-args constructor takes the fields in declared order, from
 * name through order.
 */
package se.tortevio.r3_3.remote.web;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.web.PageConfiguration;

/**
 * A page field configuration as handed to clients.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RemotePageConfig implements PageConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String pageName;
    private Type type;
    private boolean visible;
    private boolean itemData;
    private boolean editable;
    /**
     * Boxed, so a field can have no order at all (null), unlike the primitive flags above.
     */
    private Integer order;
}
