/*
 * Executor type that separates the multi-thread back-office pool from the single-thread one.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Executor;

public interface BackOfficeThreadPoolExecutor extends Executor {
}
