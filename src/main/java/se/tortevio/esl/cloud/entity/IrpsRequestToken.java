/*
 * Wraps a single URL value for a request token.
 */
package se.tortevio.esl.cloud.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IrpsRequestToken {

    private String url;
}
