/*
 * User variant that also holds a cn and reports itself as non-local, so code calling isLocalUser
 * can tell it apart from a plain User.
 */
package se.tortevio.esl.usermanagement.models;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
@NoArgsConstructor
public class LdapUser extends User {

    private String cn;

    public LdapUser(String cn, String username, String name, String department, String email, String phone,
                    String language, String startPage, boolean disabled, String passwordHash, List<Group> groups) {
        // The id slot is always null here, and the other arguments must follow User's field order
        // for its all-arguments constructor.
        super(null, username, name, department, email, phone, language, startPage, disabled, passwordHash, groups);
        this.cn = cn;
    }

    @Override
    public boolean isLocalUser() {
        return false;
    }

}
