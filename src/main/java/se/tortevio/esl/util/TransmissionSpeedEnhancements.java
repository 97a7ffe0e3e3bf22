/*
 * Static checks on the UPDATE_SUCCESS system parameter. Each call fetches the
 * SystemParameterInternal bean from the application context rather than holding it in a field.
 * Value 2 makes ignoreTransmission true, value 1 lets ignoreNack apply, and any value above 1 with
 * the zero-times flag set lets useZeroTimes apply.
 */
package se.tortevio.esl.util;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;

public class TransmissionSpeedEnhancements {

    public static boolean ignoreTransmission() {
        SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        return systemParameter.getInt(SystemParameters.UPDATE_SUCCESS) == 2;
    }

    public static boolean ignoreNack(int page) {
        SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        if (systemParameter.getInt(SystemParameters.UPDATE_SUCCESS) == 1) {
            final String ignorePages = systemParameter.getString(SystemParameters.UPDATE_SUCCESS_IGNORE_FOR_1);

            // The decimal page number is tested as a plain substring of the parameter text, so
            // page 1 counts as listed when the text is "12"; a listed page returns false.
            return !ignorePages.contains(Integer.toString(page));
        }
        return false;
    }

    public static boolean useZeroTimes(int page) {
        SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        if (systemParameter.getInt(SystemParameters.UPDATE_SUCCESS) > 1 && systemParameter.getBoolean(SystemParameters.UPDATE_SUCCESS_USE_ZERO_TIMES)) {
            final String ignorePages = systemParameter.getString(SystemParameters.UPDATE_SUCCESS_IGNORE_FOR_1);

            // Uses the same page list as ignoreNack, so one setting exempts a page from both
            // checks.
            return !ignorePages.contains(Integer.toString(page));
        }
        return false;
    }

}
