/*
 * Checks that a process parsed from XML under a parent's root operator runs on given inputs and
 * shares state with that parent. The Pass operator hands its example set straight through, so
 * getting back the very same object shows the input went in and out untouched. Macros and input
 * repository locations set through the included process must then be seen through the parent.
 * Stopping the parent must make the next run of the included process throw
 * ProcessStoppedException.
 */
package com.elnoza.process;

import static com.elnoza.test.ProcessRunner.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncludedProcessTest {

	/** Passes its input on. */
	public static class Pass extends Operator {

		/**
		 * The port names "in" and "out" must match the to_port and from_port that INCLUDED uses
		 * for the operator "pass".
		 */
		private final InputPort in = getInputPorts().createPort("in");
		private final OutputPort out = getOutputPorts().createPort("out");

		public Pass(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			out.deliver(in.getData(ExampleSet.class));
		}
	}

	/**
	 * The included process's own "input 1" feeds pass, and pass feeds "result 1", so its result 0
	 * is its input 0.
	 */
	private static final String INCLUDED = "<process>"
			+ "<operator name='pass' class='com.elnoza.process.IncludedProcessTest$Pass'/>"
			+ "<connect from_port='input 1' to_op='pass' to_port='in'/>"
			+ "<connect from_op='pass' from_port='out' to_port='result 1'/></process>";

	@TempDir
	Path folder;

	@Test
	void runsInsideItsParentAndSharesItsMacrosAndStop() throws Exception {
		// The empty parent process serves only as the owner of the included one and the holder of
		// the shared state.
		Process parent = new Process("<process/>");
		IncludedProcess included = new IncludedProcess(INCLUDED, parent.getRootOperator());
		ExampleSet data = Launcher.readCsv(Files.writeString(folder.resolve("a.csv"), csv("x", 1, 2)));

		IOContainer results = included.runIncluded(new IOContainer(data), 0);
		// assertSame checks identity, not equality, so it passes only if Pass delivered the very
		// object it received.
		assertSame(data, results.getElementAt(0));

		included.getMacroHandler().addMacro("m", "1");
		assertEquals("1", parent.getMacroHandler().getMacro("m"));
		included.getContext().setInputRepositoryLocation(0, "/data/a");
		assertEquals("/data/a", parent.getContext().getInputRepositoryLocations().get(0));

		// The stop comes after a successful run, so the exception on the second run can only come
		// from the stop.
		parent.stop();
		assertThrows(ProcessStoppedException.class, () -> included.runIncluded(new IOContainer(data), 0));
	}
}
