/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.studio.concurrency.internal;

import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs operator tasks on a pool of worker threads, one per processor.
 */
public class ConcurrencyExecutionService {

	private final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
		Thread thread = new Thread(runnable, "operator-task");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Prepares a task that works on a copy of an operator (see {@link Operator#cloneOperator}):
	 * the copy's own process gets the macros, location and repository accessor of the given
	 * process when the task starts.
	 *
	 * @param applyCount
	 *            the number of the iteration, from 1
	 * @param isLast
	 *            whether this is the last task of its batch
	 */
	public <T> Callable<T> prepareOperatorTask(Process process, Operator operatorCopy, int applyCount, boolean isLast, Callable<T> task) {
		return () -> {
			Process copyProcess = operatorCopy.getProcess();
			if (copyProcess != null && copyProcess != process) {
				Iterator<String> names = process.getMacroHandler().getDefinedMacroNames();
				while (names.hasNext()) {
					String name = names.next();
					copyProcess.getMacroHandler().addMacro(name, process.getMacroHandler().getMacro(name));
				}
				copyProcess.setProcessLocation(process.getProcessLocation());
				copyProcess.setRepositoryAccessor(process.getRepositoryAccessor());
			}
			return task.call();
		};
	}

	/** Starts a task; its result is read with {@link #collectResults}. */
	public <T> Future<T> submitOperatorTask(Operator operator, Callable<T> task) {
		return pool.submit(task);
	}

	/**
	 * Runs the tasks in parallel and waits for all of them.
	 *
	 * @return their results, in the order of the tasks
	 * @throws OperatorException
	 *             the first error of a task, in the order of the tasks
	 */
	public <T> List<T> executeOperatorTasks(Operator operator, List<Callable<T>> tasks) throws OperatorException {
		List<Future<T>> futures = new ArrayList<>();
		for (Callable<T> task : tasks) {
			futures.add(pool.submit(task));
		}
		return collectResults(operator, futures);
	}

	/** Waits for the tasks; see {@link #executeOperatorTasks}. */
	public <T> List<T> collectResults(Operator operator, List<Future<T>> futures) throws OperatorException {
		List<T> results = new ArrayList<>();
		OperatorException error = null;
		for (Future<T> future : futures) {
			try {
				results.add(future.get());
			} catch (ExecutionException e) {
				if (error == null) {
					error = e.getCause() instanceof OperatorException ? (OperatorException) e.getCause()
							: new OperatorException("Parallel task of " + operator.getName() + " failed: " + e.getCause(), e.getCause());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new OperatorException("Interrupted while waiting for the tasks of " + operator.getName(), e);
			}
		}
		if (error != null) {
			throw error;
		}
		return results;
	}
}
