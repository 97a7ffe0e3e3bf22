/*
 * Immutable value holding two nullable strings. Lombok's @Data makes a constructor for the final
 * fields, taking trxGroup first and then linkDepartment.
 */
package se.tortevio.serverapi;

import java.io.Serializable;

import lombok.Data;

/**
 * The transmission group a link asks for: a group in its string form, the link department it was
 * resolved from, or neither.
 */
@Data
public class LinkTrxGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String trxGroup;

    private final String linkDepartment;

    public static LinkTrxGroup undefined() {
        // Both parts are null: neither a group nor a department is known.
        return new LinkTrxGroup(null, null);
    }

    public boolean isLinkDepartmentSpecified() {
        // Only the department is tested; a group may still be set alongside it.
        return linkDepartment != null;
    }
}
