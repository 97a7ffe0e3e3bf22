/*
 * Calls done with the result inside its constructor, so the future is already complete when the
 * caller receives it.
 */
package se.tortevio.esl.util;

/**
 * Future whose result is known when it is created, for callers that must return a Future but have
 * nothing left to wait for.
 *
 * @param <V> type of the result
 */
public class CompletedFuture<V> extends EslFuture<V> {

    public CompletedFuture(V result) {
        done(result);
    }
}
