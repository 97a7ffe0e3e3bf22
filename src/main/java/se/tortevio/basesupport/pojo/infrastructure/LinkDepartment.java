/*
 * Holds a link department and derives its transceivers and base station name from the trx group
 * text on every call, caching nothing. Both getTrxSet and getBSName run the text through elements,
 * which splits it, and isWellFormed, which decides which parts count. A change to the parsing
 * rules therefore affects both alike.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link department (subcell): the transceivers labels linked in it are reached through. The trx
 * group is kept in the link trx group text form, "bsName|port:cable,bsName|port:cable", with the
 * port and cable index counted from one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkDepartment implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(LinkDepartment.class);

    private String id;
    private String alias;
    private String trxGroup;
    private boolean backoffice;

    /**
     * The transceivers of the trx group. Malformed elements are logged and left out.
     */
    public Set<TrxProperties> getTrxSet() {
        Set<TrxProperties> trxSet = new LinkedHashSet<>();
        // A group such as "bs1|3:2, bs1|4:1" yields port 2 on cable 1 and port 3 on cable 0, kept
        // in text order. A repeated element collapses into one entry, because equal addresses make
        // equal TrxProperties.
        for (String[] element : elements()) {
            if (!isWellFormed(element)) {
                log.error("L45906 : Unable to parse trx group '{}' of link department {}", trxGroup, id);
                continue;
            }
            trxSet.add(new TrxProperties(TransceiverAddress.createInstanceFromDB(Integer.parseInt(element[1]),
                    Integer.parseInt(element[2]))));
        }
        return trxSet;
    }

    /**
     * The name of the base station of the trx group, taken from its last well-formed element, or
     * null when there is none.
     */
    public String getBSName() {
        String bsName = null;
        // Elements naming different base stations are not rejected; the last well-formed one
        // decides the result.
        for (String[] element : elements()) {
            if (isWellFormed(element)) {
                bsName = element[0];
            }
        }
        return bsName;
    }

    /** True when the trx group names a base station. */
    public boolean isDefined() {
        return getBSName() != null;
    }

    private static boolean isWellFormed(String[] element) {
        // Nine digits at most always fit an int, so the parseInt calls made after this check
        // cannot overflow.
        return element.length == 3 && !element[0].isEmpty() && element[1].matches("\\d{1,9}")
                && element[2].matches("\\d{1,9}");
    }

    /** The trx group's elements, each split into base station name, port and cable. */
    private List<String[]> elements() {
        List<String[]> result = new ArrayList<>();
        if (trxGroup == null || trxGroup.trim().isEmpty()) {
            return result;
        }
        // A trailing comma adds no element, since split drops trailing empty strings. An empty
        // element between two commas splits to a single part and so fails isWellFormed.
        for (String element : trxGroup.split(",")) {
            result.add(element.trim().split("[|:]"));
        }
        return result;
    }
}
