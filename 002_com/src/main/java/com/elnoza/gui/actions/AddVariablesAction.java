/*
 * Lets the user edit the additional variables of the web app behind the current development
 * session. The action resolves the session's app location. If the main frame already has that
 * process open, it edits that process under a lock without saving. Otherwise it loads the process
 * from the repository, edits it, saves it in the background and pushes the edited name/value pairs
 * into the session through updateVariables. The variables are stored as the enumeration-encoded
 * parameter "variables" on the first enabled CreateWebAppOperator.
 */
package com.elnoza.gui.actions;

import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Variable;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.EnumerationPropertyDialog;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

public class AddVariablesAction extends ResourceAction {

	private static final long serialVersionUID = -2058477168681870902L;

	public AddVariablesAction(boolean smallIcon, String i18nKey) {
		super(smallIcon, i18nKey);
	}

	/**
	 * Uses the first enabled CreateWebAppOperator in the order getAllOperators returns them; if
	 * there is none, an invalid-process error is queued and nothing is edited.
	 */
	private void addVariables(com.solrevex.Process process, RepositoryLocation webappLocation, boolean saveChanges) {
		Collection<Operator> operators = process.getAllOperators();
		CreateWebAppOperator targetedOperator = null;
		for (Operator operator : operators) {
			if (operator.isEnabled() && operator instanceof CreateWebAppOperator) {
				targetedOperator = (CreateWebAppOperator) operator;
				break;
			}
		}
		if (targetedOperator == null) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.web_app_process.invalid", webappLocation);
			queueErrorDialog(errorDialog);
			return;
		}
		// Starts as an empty list, so an undefined parameter opens the dialog with no entries.
		List<String> variables = new LinkedList<>();
		try {
			String parameterVariables = targetedOperator.getParameterAsString("variables");
			variables = ParameterTypeEnumeration.transformString2List(parameterVariables);
		} catch (UndefinedParameterError e) { /* ignore - use default */ }
		// Each entry is a tupel of a variable name and its initial value, both strings.
		ParameterTypeEnumeration type = new ParameterTypeEnumeration("variables", "additional webapp variables",
				new ParameterTypeTupel("variable_key_and_value", "variable name and variable value",
						new ParameterType[] { new ParameterTypeString("variable", "variable name", false),
								new ParameterTypeString("initial_value", "variable_value", false) }));
		// After OK, this same list object is re-encoded into the parameter, so edits reach the
		// operator only through this list.
		EnumerationPropertyDialog dialog = new EnumerationPropertyDialog(type, variables, null);
		dialog.setVisible(true);
		if (dialog.isOk()) {
			// This changes the in-memory process only; it is written to the repository only on the
			// save path below.
			targetedOperator.setParameter("variables", ParameterTypeEnumeration.transformEnumeration2String(variables));
			if (saveChanges) {
				// Saving runs on a ProgressThread. An IOException becomes a save-failed dialog,
				// with a null message replaced by an empty string.
				ProgressThread newProgressThread = new ProgressThread("webapp.add_variables") {

					@Override
					public void run() {
						try {
							process.save();
						} catch (IOException e) {
							String errorMessage = null;
							errorMessage = e.getMessage();
							errorMessage = errorMessage == null ? "" : errorMessage;
							ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.web_app_process.save.failed", webappLocation,
									errorMessage);
							queueErrorDialog(errorDialog);
							return;
						}
					}
				};
				// No progress fraction is reported, and the user cannot cancel the save.
				newProgressThread.setIndeterminate(true);
				newProgressThread.setCancelable(false);
				newProgressThread.start();
				// The TreeMap keys pairs by name, so a name entered twice keeps its last value,
				// e.g. [x=1, x=2] gives {x=2}.
				Map<String, String> desiredVariablesAndInitVals = new TreeMap<>();
				for (String variableAndInitVal : variables) {
					String[] variableAndInitValTupel = ParameterTypeTupel.transformString2Tupel(variableAndInitVal);
					desiredVariablesAndInitVals.put(variableAndInitValTupel[0], variableAndInitValTupel[1]);
				}
				// This runs right after the save thread starts, without waiting for the save to
				// finish.
				updateVariables(desiredVariablesAndInitVals);
			}
		}
	}

	/**
	 * Without a session, only an error is shown. The app location is then compared with the
	 * process open in the main frame to decide which process instance gets edited.
	 */
	@Override
	public void loggedActionPerformed(ActionEvent event) {
		DevelopmentSession session;
		try {
			session = DevelopmentSession.getSession();
		} catch (OperatorException e) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
			queueErrorDialog(errorDialog);
			return;
		}
		RepositoryLocation webappLocation = session.getWebApp().getAppRepositoryLocation();
		com.solrevex.Process mainFrameLoadedProcess = SolreVexGUI.getMainFrame().getProcess();
		try {
			RepositoryProcessLocation webappProcessLocation = new RepositoryProcessLocation(webappLocation);
			RepositoryLocation mainFrameProcessLocation = mainFrameLoadedProcess.getRepositoryLocation();
			// A main-frame process with no repository location never matches, so it falls to the
			// load path.
			if (mainFrameProcessLocation != null && mainFrameProcessLocation.equals(webappProcessLocation.getRepositoryLocation())) {
				// Locks the open process while its operator parameter is edited. Changes stay
				// unsaved in the editor, and the session variables are not updated on this path.
				synchronized (mainFrameLoadedProcess) {
					addVariables(mainFrameLoadedProcess, webappLocation, false);
				}
			} else {
				// Loads the process from the repository, edits that instance, then saves it.
				addVariables(webappProcessLocation.load(null), webappLocation, true);
			}
		} catch (IOException | XMLException e) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.web_app_process.invalid", webappLocation);
			queueErrorDialog(errorDialog);
			return;
		}
	}

	@Override
	protected void update(boolean[] state) {}

	/**
	 * Posts the dialog via invokeLater so it appears on the event dispatch thread.
	 */
	private void queueErrorDialog(ErrorDialog errorDialog) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				errorDialog.setVisible(true);
			}
		});
	}

	/**
	 * Reconciles the session with the desired map. Session variables absent from the map are
	 * reset. Variables whose current value differs get only a new web-app default. Variables with
	 * no current value are set in the session and also given that default. Example: session {a=1,
	 * b=2} and desired {a=1, c=3} reset b, set c to 3 and leave a untouched. Any OperatorException
	 * ends the method quietly, possibly after some changes were made.
	 */
	public static void updateVariables(Map<String, String> desiredVariablesAndInitialValues) {

		try {
			DevelopmentSession session;
			session = DevelopmentSession.getSession();
			Collection<Variable> currentlyDefinedVariables = session.getVariables();
			List<String> removeVariablesFromSession = new LinkedList<>();
			// Removals are collected from the current variables before any change is applied.
			currentlyDefinedVariables.forEach(v -> {
				if (!desiredVariablesAndInitialValues.containsKey(v.getName())) {
					removeVariablesFromSession.add(v.getName());
				}
			});
			List<Pair<String, String>> changedVariables = new LinkedList<>();
			List<Pair<String, String>> addNewVariables = new LinkedList<>();
			Set<Map.Entry<String, String>> entries = desiredVariablesAndInitialValues.entrySet();
			for (Map.Entry<String, String> desiredVarAndInitVal : entries) {
				String desiredVariableName = desiredVarAndInitVal.getKey();
				String desiredVariableValue = desiredVarAndInitVal.getValue();
				// A null current value means the session does not have this variable, so it counts
				// as new.
				String targetedVariableVal = session.getVariable(new Variable(desiredVariableName));
				if (targetedVariableVal != null) {
					if (!targetedVariableVal.equals(desiredVariableValue)) {
						changedVariables.add(new Pair<>(desiredVariableName, desiredVariableValue));
					}
				} else {
					addNewVariables.add(new Pair<>(desiredVariableName, desiredVariableValue));
				}
			}
			for (Pair<String, String> pair : changedVariables) {
				session.getWebApp().setVariableDefault(new Variable(pair.getFirst()), pair.getSecond());
			}
			for (String removingVariableName : removeVariablesFromSession) {
				session.resetVariable(new Variable(removingVariableName));
			}
			for (Pair<String, String> addVariable : addNewVariables) {
				Variable variable = new Variable(addVariable.getFirst());
				session.setVariable(variable, addVariable.getSecond());
				session.getWebApp().setVariableDefault(variable, addVariable.getSecond());
			}
			// A single change event is fired after all resets, defaults and new values are
			// applied.
			session.fireVariablesChangedEvent();
		} catch (OperatorException e) {}
	}

}
