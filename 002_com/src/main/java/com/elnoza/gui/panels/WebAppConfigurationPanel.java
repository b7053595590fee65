/*
 * Adds variables to the process that defines the development session's web app, through a dockable
 * panel holding a single button. The button's action collects name and initial-value pairs in a
 * dialog and loads the process from the web app's repository location. It then picks an enabled
 * CreateWebAppOperator and merges the new pairs with that operator's existing "variables"
 * parameter, rejecting any name that already exists. The merged list is written back, and the
 * process is saved on a background progress thread. Every failure ends the action with an error
 * dialog, which is queued on the Swing event thread.
 */
package com.elnoza.gui.panels;

import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.EnumerationPropertyDialog;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceDockKey;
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
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WebAppConfigurationPanel extends JPanel implements Dockable {

    private static final long serialVersionUID = -3376081022645113516L;

    private ResourceAction ADD_VARIABLES_ACTION = new ResourceAction(true, "webapp.development.add_variables") {

        @Override
        public void loggedActionPerformed(ActionEvent event) {
            // The dialog edits a list of two-string tuples, a variable name and its initial value,
            // and neither string may be left empty.
            final ParameterTypeEnumeration type = new ParameterTypeEnumeration("variables", "additional webapp variables",
                    new ParameterTypeTupel("variable_key_and_value", "variable name and variable value", new ParameterType[] { new ParameterTypeString("variable", "variable name", false), new ParameterTypeString("initial_value", "variable_value", false) }));

            // Starts empty, so the dialog offers only new entries; after OK it holds each entry in
            // the tuple string encoding that transformString2Tupel splits below.
            final List<String> variables = new LinkedList<>();
            EnumerationPropertyDialog dialog = new EnumerationPropertyDialog(type, variables, null);
            dialog.setVisible(true);
            if (dialog.isOk()) {
                DevelopmentSession session;
                try {
                    // Thrown when no development session is available; the user sees an error
                    // dialog and nothing is changed.
                    session = DevelopmentSession.getSession();
                } catch (OperatorException e) {
                    ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
                    queueErrorDialog(errorDialog);
                    return;
                }

                RepositoryLocation webappLocation = session.getWebApp().getAppRepositoryLocation();
                try {
                    // Loads a separate in-memory copy of the process, so nothing reaches the
                    // repository until process.save runs below.
                    final com.solrevex.Process process = new RepositoryProcessLocation(webappLocation).load(null);
                    Collection<Operator> operators = process.getAllOperators();
                    CreateWebAppOperator targetedOperator = null;
                    // The loop never breaks, so if several enabled CreateWebAppOperators exist,
                    // the last one in getAllOperators order is the one edited.
                    for (Operator operator : operators) {
                        if (operator.isEnabled() && operator instanceof CreateWebAppOperator) {
                            targetedOperator = (CreateWebAppOperator) operator;
                        }
                    }
                    if (targetedOperator == null) {
                        ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.web_app_process.invalid", webappLocation);
                        queueErrorDialog(errorDialog);
                        return;
                    }

                    // Keyed by variable name, so duplicate names typed into the dialog collapse
                    // into one entry. For example, entering a=1 and then a=2 keeps only a=2.
                    Map<String, String> resultingVariables = new HashMap<>();
                    for (String additionalVariable : variables) {
                        String[] variableKeyAndValue = ParameterTypeTupel.transformString2Tupel(additionalVariable);
                        resultingVariables.put(variableKeyAndValue[0], variableKeyAndValue[1]);
                    }
                    try {
                        String parameterVariables = targetedOperator.getParameterAsString("variables");
                        List<String> variablesEnum = ParameterTypeEnumeration.transformString2List(parameterVariables);
                        for (String existingVariableEntry : variablesEnum) {
                            String[] existingVariableTuple = ParameterTypeTupel.transformString2Tupel(existingVariableEntry);
                            // A clash with an existing variable aborts the whole action before
                            // setParameter is called, so none of the new entries are applied or
                            // saved.
                            if (resultingVariables.containsKey(existingVariableTuple[0])) {
                                ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.add_variables.failed",
                                        existingVariableTuple[0]);
                                queueErrorDialog(errorDialog);
                                return;
                            }
                            // Existing variables are carried over with their current values, so
                            // the parameter ends up holding the old entries plus the new ones.
                            resultingVariables.put(existingVariableTuple[0], existingVariableTuple[1]);
                        }
                    } catch (UndefinedParameterError e) {
                        // no existing variables
                    }
                    // Entries are emitted in HashMap iteration order, so the saved order can
                    // differ from the dialog order and from the previous parameter order.
                    List<String> newVariables = new ArrayList<>(resultingVariables.entrySet().size());
                    for (Map.Entry<String, String> entry : resultingVariables.entrySet()) {
                        newVariables.add(ParameterTypeTupel.transformTupel2String(new String[] { entry.getKey(), entry.getValue() }));
                    }

                    // Changes only the loaded copy of the process; the save on the progress thread
                    // below is what persists it.
                    targetedOperator.setParameter("variables", ParameterTypeEnumeration.transformEnumeration2String(newVariables));

                    // Saving runs off the event thread as an indeterminate, non-cancelable task;
                    // the action method returns as soon as the thread starts.
                    final ProgressThread newProgressThread = new ProgressThread("webapp.add_variables") {

                        @Override
                        public void run() {
                            try {
                                process.save();
                            } catch (IOException e) {
                                String errorMessage = null;
                                errorMessage = e.getMessage();
                                // add empty message, if cause is empty, too
                                if (errorMessage == null) {
                                    errorMessage = "";
                                }
                                ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(),
                                        "webapp.web_app_process.save.failed", webappLocation, errorMessage);
                                queueErrorDialog(errorDialog);
                            }
                        }
                    };
                    newProgressThread.setIndeterminate(true);
                    newProgressThread.setCancelable(false);
                    newProgressThread.start();
                } catch (IOException | XMLException e) {
                    ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.web_app_process.invalid", webappLocation);
                    queueErrorDialog(errorDialog);
                    return;
                }
            }
        }
    };

    /**
     * Defers showing the dialog to the Swing event thread through invokeLater, so a save failure
     * raised on the progress thread is displayed from that thread too.
     */
    private void queueErrorDialog(ErrorDialog errorDialog) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                errorDialog.setVisible(true);
            }

        });
    }

    private final DockKey DOCK_KEY = new ResourceDockKey("webapp.development_configuration", true);

    public WebAppConfigurationPanel() {
        super(new BorderLayout());
        JPanel content = new JPanel(new GridBagLayout());
        add(content, BorderLayout.NORTH);
        // The content panel sits in the NORTH region, so the button keeps its preferred height at
        // the top. Its constraints stretch it horizontally, with 2-pixel insets on every side
        // except the top.
        content.add(new JButton(ADD_VARIABLES_ACTION), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));

    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public DockKey getDockKey() {
        return DOCK_KEY;
    }

}
