/*
 * Helps tests drive the host's GUI: open writes the CSV inputs and opens the main window through
 * the launcher, and the other helpers work Swing on the event dispatch thread. onEdt is the base:
 * it runs a call with invokeAndWait and returns the call's result or rethrows its exception.
 * waitFor and waitForWindow poll through onEdt every 50 ms, up to 200 times. A modal dialog must
 * be opened with later, since invokeAndWait would block until it closed; answer then finds the
 * dialog by polling. closeAll disposes every window and sets command-line mode again.
 */
package com.elnoza.test;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.gui.MainFrame;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

/**
 * Opens the stand-in main window as the launcher's --gui does and drives its screens on the event
 * thread. Tests that show windows need a display (CI runs them under Xvfb).
 */
public final class Screens {

	private Screens() {}

	/** Skips the test where there is no display. */
	public static void assumeDisplay() {
		// A failed assumption makes JUnit skip the test instead of failing it.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	/** Opens the main window with the process (or none) on the CSV texts. */
	public static MainFrame open(Path folder, String processXml, String... csvTexts) throws Exception {
		// The display check comes first, so a headless run skips the test before any file is
		// written.
		assumeDisplay();
		List<Path> inputs = new ArrayList<>();
		for (int i = 0; i < csvTexts.length; i++) {
			inputs.add(Files.writeString(folder.resolve("input" + (i + 1) + ".csv"), csvTexts[i]));
		}
		// A null processXml opens the window with no process.
		return Launcher.openGui(processXml == null ? null : new Process(processXml), inputs);
	}

	/** @return the result of the call, made on the event thread */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		// One-element arrays carry the result and the exception out of the lambda, since captured
		// locals must be effectively final.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Runs the action later on the event thread, for one that opens a modal dialog. */
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	/** @return the first non-null result of the call on the event thread, waited for up to ten seconds */
	public static <T> T waitFor(Callable<T> call) throws Exception {
		// 200 tries with 50 ms sleeps give about ten seconds, plus the time the calls themselves
		// take.
		for (int i = 0; i < 200; i++) {
			T value = onEdt(call);
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new TimeoutException("Waited in vain");
	}

	/** Clicks the button of the operator's configuration parameter in the main window. */
	public static void clickWizard(MainFrame frame, String operatorName, String key) throws Exception {
		// Selecting the operator, finding the key's row and starting the edit happen in one
		// event-thread call, so the table cannot change between them; the editor component of that
		// row's column 1 is taken as the button.
		javax.swing.JButton button = onEdt(() -> {
			frame.getProcessView().selectOperator(operatorName);
			com.solrevex.gui.ParameterTable table = frame.getProcessView().getParameterTable();
			if (!table.editCellAt(table.getRow(key), 1)) {
				throw new AssertionError("No button " + key + " of " + operatorName + " among " + table.getRowCount() + " rows");
			}
			return (javax.swing.JButton) table.getEditorComponent();
		});
		// The click is a separate event-thread call, made after the button has been fetched.
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** @return the components of the class inside the container, at any depth */
	public static <T extends java.awt.Component> List<T> components(java.awt.Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Search is depth first in component order; a matching container is added and then
		// searched as well.
		for (java.awt.Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof java.awt.Container) {
				found.addAll(components((java.awt.Container) component, type));
			}
		}
		return found;
	}

	/** Answers the input dialog that shows next with the text. */
	public static void answer(String text) throws Exception {
		// Any showing JDialog is taken, so the dialog to answer must be the first one that
		// Window.getWindows returns; the text goes into its first JTextField.
		javax.swing.JDialog dialog = waitForWindow(javax.swing.JDialog.class);
		onEdt(() -> {
			components(dialog, javax.swing.JTextField.class).get(0).setText(text);
			click(dialog, "OK");
			return null;
		});
	}

	/** Clicks the button of that text in the container. */
	public static void click(java.awt.Container container, String text) {
		// The first button with exactly that text, in depth-first order, is clicked, and none
		// throws AssertionError; callers run it on the event thread, as answer does inside onEdt.
		components(container, javax.swing.JButton.class).stream().filter(button -> text.equals(button.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("No button " + text)).doClick();
	}

	/** @return the first showing window of the class, waited for up to ten seconds */
	public static <T extends Window> T waitForWindow(Class<T> windowClass) throws Exception {
		for (int i = 0; i < 200; i++) {
			T window = onEdt(() -> {
				// Window.getWindows also returns windows that are hidden, so only a showing one
				// counts.
				for (Window candidate : Window.getWindows()) {
					if (windowClass.isInstance(candidate) && candidate.isShowing()) {
						return windowClass.cast(candidate);
					}
				}
				return null;
			});
			if (window != null) {
				return window;
			}
			Thread.sleep(50);
		}
		throw new TimeoutException("No window " + windowClass.getName());
	}

	/** Closes every window; the host runs from the command line again. */
	public static void closeAll() throws Exception {
		// The execution mode is set back before the windows are disposed.
		com.solrevex.SolreVex.setExecutionMode(com.solrevex.SolreVex.ExecutionMode.COMMAND_LINE);
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}
}
