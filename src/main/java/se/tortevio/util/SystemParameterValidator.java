/*
 * Contract for checking a proposed system parameter value, signalling rejection by throwing a
 * validation exception.
 */
package se.tortevio.util;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

public interface SystemParameterValidator {

    void validate(SystemParameters systemParameter, String newValue) throws SystemParameterValidationException;
}
