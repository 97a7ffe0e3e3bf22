/*
 * Parses a rule string into a predicate on a field's value, and rejects unknown names or missing
 * arguments when the predicate is built.
 */
package se.tortevio.eslconfig.factories;

import java.util.function.Predicate;

import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/**
 * Builds the rules that decide whether a presentation is shown or flashes. A rule is a name,
 * and for some an argument after a colon: "NotEmpty", "Empty", "Equals:1", "NotEquals:0".
 */
public class RulesFactoryImpl {

    public Predicate<String> createRule(String rule) throws RuleConversionSetupViolation {
        if (rule == null) {
            throw new RuleConversionSetupViolation("Rule may not be null");
        }
        int colon = rule.indexOf(':');
        // Only the first colon splits, so "Equals:a:b" compares against "a:b"; names match
        // case-sensitively.
        String name = colon < 0 ? rule : rule.substring(0, colon);
        // "Equals:" yields an empty, non-null argument, which passes requireArgument and matches
        // only the empty string; an argument given to NotEmpty or Empty is ignored.
        String argument = colon < 0 ? null : rule.substring(colon + 1);
        switch (name) {
            case "NotEmpty":
                return v -> v != null && !v.isEmpty();
            case "Empty":
                return v -> v == null || v.isEmpty();
            case "Equals":
                requireArgument(rule, argument);
                // A null value never equals the argument, so Equals is false and NotEquals is true
                // for it.
                return v -> argument.equals(v);
            case "NotEquals":
                requireArgument(rule, argument);
                return v -> !argument.equals(v);
            default:
                throw new RuleConversionSetupViolation("Unknown rule: " + rule);
        }
    }

    public void verify(String rule) throws RuleConversionSetupViolation {
        createRule(rule);
    }

    private static void requireArgument(String rule, String argument) throws RuleConversionSetupViolation {
        if (argument == null) {
            throw new RuleConversionSetupViolation("Rule needs an argument after ':': " + rule);
        }
    }
}
