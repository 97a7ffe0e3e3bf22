/*
 * How rule results combine: either All of them or Any of them.
 */
package se.tortevio.serverapi.enums;

public enum RuleAggregation {
    All,
    Any
}
