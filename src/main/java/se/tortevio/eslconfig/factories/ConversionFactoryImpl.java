/*
 * Turns a configured conversion into a function that maps a value and its resolved arguments to
 * the converted value. The conversion's name and argument count are checked when the function is
 * built, not when it runs.
 */
package se.tortevio.eslconfig.factories;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/**
 * Builds the conversions of a field's value. Each takes the value and the resolved arguments:
 * Prefix(text), Suffix(text), Decimals(count) rounds a number half up to count decimals, and
 * Uppercase. A value that is not a number passes Decimals unchanged.
 */
public class ConversionFactoryImpl {

    public BiFunction<String, List<String>, String> createConversion(ESLConversion conversion) throws RuleConversionSetupViolation {
        String name = conversion.getName();
        // Counted from the configured arguments; the list the returned function later receives
        // comes from the caller and is not checked again.
        int arguments = conversion.getAllArguments().size();
        if ("Prefix".equals(name)) {
            requireArguments(name, arguments, 1);
            return (v, args) -> args.get(0) + v;
        } else if ("Suffix".equals(name)) {
            requireArguments(name, arguments, 1);
            return (v, args) -> v + args.get(0);
        } else if ("Decimals".equals(name)) {
            requireArguments(name, arguments, 1);
            return ConversionFactoryImpl::decimals;
        } else if ("Uppercase".equals(name)) {
            requireArguments(name, arguments, 0);
            // Locale.ROOT keeps the result from depending on the JVM's default locale.
            return (v, args) -> v.toUpperCase(Locale.ROOT);
        }
        throw new RuleConversionSetupViolation("Unknown conversion: " + name);
    }

    /**
     * Builds the function and discards it, so an unknown name or a wrong argument count is
     * reported while the configuration is checked.
     */
    public void verify(ESLConversion conversion) throws RuleConversionSetupViolation {
        createConversion(conversion);
    }

    private static String decimals(String value, List<String> args) {
        try {
            int count = Integer.parseInt(args.get(0).trim());
            // For value "2.345" and count "2" this gives "2.35"; a negative count rounds left of
            // the point, so "123.4" with "-1" gives "120".
            return new BigDecimal(value.trim()).setScale(count, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException | ArithmeticException e) {
            // A count that does not parse has the same effect.
            return value;
        }
    }

    private static void requireArguments(String name, int actual, int expected) throws RuleConversionSetupViolation {
        if (actual != expected) {
            throw new RuleConversionSetupViolation("Conversion " + name + " takes " + expected + " arguments, has " + actual);
        }
    }
}
