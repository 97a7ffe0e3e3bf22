/*
 * Single-method callback that runs one action and may throw any exception.
 */
package se.tortevio.esl.predicate;

public interface PredicateExecute {

	void execute() throws Exception;

}
