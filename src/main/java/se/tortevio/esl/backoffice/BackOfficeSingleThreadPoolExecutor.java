/*
 * Executor type that separates the single-thread back-office pool from the multi-thread one.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Executor;

public interface BackOfficeSingleThreadPoolExecutor extends Executor {
}
