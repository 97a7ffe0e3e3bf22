/*
 * Serializable data bean with Lombok-generated accessors, equals, hashCode and constructors. The
 * argument list starts empty unless the all-arguments constructor supplies one, and the field
 * generator resolves its arguments in list order.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named conversion of a field's value, with its arguments in order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLConversion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<ESLConversionArgument> allArguments = new ArrayList<>();
}
