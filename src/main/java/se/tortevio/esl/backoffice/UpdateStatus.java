/*
 * Pairs the future that will hold an update's CommandResult with that update's id; Lombok's @Data
 * generates the accessors, equals, hashCode and toString.
 */
package se.tortevio.esl.backoffice;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.esl.util.EslFuture;

@Data
public class UpdateStatus {
    
    private EslFuture<CommandResult> updateResultFuture;
    
    private Long updateId;
    
    @ConstructorProperties({"updateResultFuture", "updateId"})
    public UpdateStatus(EslFuture<CommandResult> updateResultFuture, Long updateId) {
        this.updateResultFuture = updateResultFuture;
        this.updateId = updateId;
    }
    
}
