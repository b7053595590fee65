/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.studio.concurrency.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

/**
 * Runs tasks of operators on a pool of daemon threads, one a processor.
 */
public class ConcurrencyExecutionService {

	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
		Thread thread = new Thread(runnable, "operator task");
		thread.setDaemon(true);
		return thread;
	});

	/** @return the task, ready to run for the operator (a copy of it) in the process */
	public <T> Callable<T> prepareOperatorTask(Process process, Operator operator, int applyCount, boolean lastTask, Callable<T> task) {
		return task;
	}

	public <T> Future<T> submitOperatorTask(Operator operator, Callable<T> task) {
		return executor.submit(task);
	}

	/**
	 * @return the results in the order of the futures, once all are done
	 * @throws OperatorException
	 *             the first failure of a task
	 */
	public <T> List<T> collectResults(Operator operator, List<Future<T>> futures) throws OperatorException {
		List<T> results = new ArrayList<>();
		for (Future<T> future : futures) {
			try {
				results.add(future.get());
			} catch (ExecutionException e) {
				if (e.getCause() instanceof OperatorException) {
					throw (OperatorException) e.getCause();
				}
				throw new OperatorException(e.getCause().toString(), e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new OperatorException("Interrupted", e);
			}
		}
		return results;
	}

	public <T> List<T> executeOperatorTasks(Operator operator, List<Callable<T>> tasks) throws OperatorException {
		List<Future<T>> futures = new ArrayList<>();
		for (Callable<T> task : tasks) {
			futures.add(submitOperatorTask(operator, task));
		}
		return collectResults(operator, futures);
	}
}
