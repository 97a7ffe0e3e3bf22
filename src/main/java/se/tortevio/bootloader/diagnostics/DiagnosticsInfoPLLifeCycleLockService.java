/*
 * Serializable map from ESL key to lifecycle lock info, with Lombok accessors, equality, string
 * form and a no-argument constructor.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class DiagnosticsInfoPLLifeCycleLockService implements Serializable {

    private Map<String, DiagnosticsInfoLifeLock> lockedESLs = new HashMap<>();
    private String nullPtrErrorInfo;

    /**
     * A repeated esl key overwrites the earlier lock, and the map starts empty under both
     * constructors.
     */
    public void addLockInfo (String esl, DiagnosticsInfoLifeLock lock) {
        lockedESLs.put(esl, lock);
    }

    public DiagnosticsInfoPLLifeCycleLockService (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
