/*
 * Result of submitting an IR position request. A status of OK leads to polling with the returned
 * token.
 */
package se.tortevio.esl.cloud;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.esl.cloud.entity.IrpsRequestToken;

@AllArgsConstructor
@Data
public class SubmitIrPositionResponse {
    private final IrpsRequestToken token;
    private final Status status;

    public enum Status {
        OK, NoTransmissionNeccessary, Failure;
    }
}
