/*
 * Lombok data holder pairing a group identifier with its display name.
 */
package se.tortevio.esl.usermanagement.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExternalGroup {

    private String groupId;

    private String groupName;

}
