/*
 * Serializable UI setting that meets UiConfiguration through Lombok accessors. Only a no-args
 * constructor exists, so every value is set through setters after creation.
 */
package se.tortevio.r3_3.remote.web;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.web.ConfigurationCategory;
import se.tortevio.commons.web.UiConfiguration;

/**
 * A web UI setting as handed to clients: a key within a category and its values in order.
 */
@Data
@NoArgsConstructor
public class RemoteUiConfig implements UiConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private ConfigurationCategory category;
    private String key;
    /**
     * Declared as ArrayList rather than List, so the held list type is always a serializable one.
     */
    private ArrayList<String> value;
}
