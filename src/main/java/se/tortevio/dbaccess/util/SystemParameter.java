/*
 * Contract for reading every system parameter as a typed value and for writing one parameter by
 * key.
 */
package se.tortevio.dbaccess.util;

import java.util.Map;

import se.tortevio.basesupport.util.SystemParameters;

public interface SystemParameter {
    void update(SystemParameters key, String value);

    Map<SystemParameters, Object> getSystemParameters();
}
