/*
 * Runs an inner subprocess a configured number of times, either one pass after another on this
 * operator or as parallel tasks on cloned copies, as checkParallelizability decides. doWork reads
 * the input once and passes it to one of the two loops. Each pass gets a fresh copy of that input,
 * may set a macro to the zero-based pass index, and runs the subprocess through performIteration;
 * the output extender then collects that pass's results. In the sequential loop the loop ports
 * carry each pass's loop data into the next pass. In the parallel loop each clone returns its
 * outputs, which are replayed into this operator's output ports in result order.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopOperator extends ParallelLoopingOperatorChain {

	public static final String PARAMETER_NUMBER_OF_ITERATIONS = "number_of_iterations";
	public static final String PARAMETER_ITERATION_MACRO = "iteration_macro";

	public LoopOperator(OperatorDescription description) {
		super(description, "Loop");
	}

	@Override
	public void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException {
		// Read once here; every pass below receives a copy made by getDataCopy rather than this
		// list itself.
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		boolean executeParallely = checkParallelizability();
		if (executeParallely)
			doLoopAsynchronously(inputData);
		else
			doLoopSynchronously(inputData);
	}

	private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();
		int numberOfIterations = getParameterAsInt(PARAMETER_NUMBER_OF_ITERATIONS);
		boolean setIterationMacro = isParameterSet(PARAMETER_ITERATION_MACRO);
		// The name goes into a second, final variable because the anonymous Callable below can
		// only capture effectively final locals, and iterationMacroNameCopy is assigned twice.
		String iterationMacroNameCopy = null;
		if (setIterationMacro) {
			iterationMacroNameCopy = getParameterAsString(PARAMETER_ITERATION_MACRO);
		}
		final String iterationMacroName = iterationMacroNameCopy;

		if (numberOfIterations > 0) {
			for (int i = 0; i < numberOfIterations; i++) {
				// Macro values count from zero, so 3 passes set "0", "1" and "2"; the string is
				// built here because i changes and cannot be captured by the task.
				final String iterationMacroValue = i + "";
				@SuppressWarnings("unchecked")
				final LoopOperator copy = (LoopOperator) cloneOperator(getName(), true);
				// Task numbers are 1-based, and the last-task flag is true only where i + 1 ==
				// numberOfIterations, e.g. for the third of three tasks.
				Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, i + 1, i + 1 == numberOfIterations,

						new Callable<List<IOObject>>() {
							@Override
							public List<IOObject> call() throws Exception {
								// Input and macro are set inside call(), so they act on the clone
								// when the task runs, not while tasks are being queued.
								copy.inputExtender.deliver(getDataCopy(inputData));
								if (setIterationMacro) {
									copy.getProcess().getMacroHandler().addMacro(iterationMacroName, iterationMacroValue);
								}
								return copy.performIteration();
							}
						});
				tasks.add(task);
			}
			// Blocks until all tasks finish and returns one output list per task, which the loop
			// below replays into this operator's outputs.
			List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
			List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
			for (List<IOObject> loopResult : results) {
				// The counter restarts for each task, so the k-th object a task returned goes to
				// the k-th managed output pair; collect() then records those values before the
				// next task's values replace them.
				int i = 0;
				for (IOObject result : loopResult) {
					managedPairs.get(i++).getInputPort().receive(result);
				}
				outputExtender.collect();
			}
		} else {
			// keep ports clean if loop is not executed
			inputExtender.deliver(getDataCopy(inputData));
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {
		// Loop data is delivered once, before the first pass; after that, performIteration passes
		// each pass's loop output on as the next pass's loop input.
		loopExtender.deliver(getDataCopy(inputData));
		int numberOfIterations = getParameterAsInt(PARAMETER_NUMBER_OF_ITERATIONS);
		for (int i = 0; i < numberOfIterations; i++) {
			// The parameter is checked again on every pass, and the macro is set to the current
			// zero-based index, e.g. "0" on the first pass.
			if (isParameterSet(PARAMETER_ITERATION_MACRO)) {
				getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_ITERATION_MACRO), i + "");
			}
			inApplyLoop();
			inputExtender.deliver(getDataCopy(inputData));
			// The returned list is not used here; collect() reads the outputs directly from the
			// ports.
			performIteration();
			outputExtender.collect();
		}
	}

	private List<IOObject> performIteration() throws OperatorException, UserError {
		try {
			// A SkipIterationException from the subprocess ends this pass early, and an empty list
			// is returned, so the parallel replay sends no outputs for that pass.
			getSubprocess(0).execute();
			if (loopExtender.isConnected())
				loopExtender.deliver(loopExtender.getData(IOObject.class));
			return outputExtender.getDataOrNull(IOObject.class);
		} catch (SkipIterationException e) {
			return new LinkedList<>();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		// The count is limited to 0..Integer.MAX_VALUE; a value of 0 makes both loops run no
		// passes.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_ITERATIONS, "The number of times that the inner process will be executed.", 0, Integer.MAX_VALUE, false));
		types.add(new ParameterTypeString(PARAMETER_ITERATION_MACRO, "Name of a macro that will contain the current iteration. Can be left blank if no macro is needed.", true, false));

		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		// move the first parameter of the parent class to the front of the list
		ParameterType type = superTypes.get(0);
		if (types.remove(type))
			types.add(0, type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
