/*
 * Builds a dockable panel for configuring and inspecting a development session: a parameter form
 * (web app process location, user name, roles) with an initiate button, a toolbar of session
 * actions, and a vertical split with the variables table above the app object and session object
 * tables. The panel observes its own parameters, and each change rebuilds the current session with
 * the authentication read from the form. A session listener enables or disables the
 * session-dependent toolbar actions. A process storage listener pushes the variable definitions of
 * the web app process into the session whenever that process is saved.
 */
package com.elnoza.gui.panels;

import com.elnoza.gui.actions.AbstractDevelopmentSessionAction;
import com.elnoza.gui.actions.AddVariablesAction;
import com.elnoza.gui.actions.InitiateDevelopmentSessionAction;
import com.elnoza.gui.actions.LoadDevelopmentSessionAction;
import com.elnoza.gui.actions.OpenProcessAction;
import com.elnoza.gui.actions.SaveDevelopmentSessionAction;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.actions.ExecuteProcessAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.elnoza.webapp.backend.AppStateManager;
import com.solrevex.ProcessStorageListener;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.processeditor.results.ResultDisplay;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.XMLException;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A dockable panel to configure a development session and to view its variables, app objects and
 * session objects.
 * 
 */
public class DevelopmentSessionPanel extends JPanel implements Dockable, Observer<String> {

	private static final long serialVersionUID = 3454660042956361358L;

	/**
	 * These three keys are shared by the form, the initiate and load actions and update, so a key
	 * changed here changes for all of them.
	 */
	private static final String PARAMETER_ROLES = "roles";

	private static final String PARAMETER_USER_NAME = "user name";

	private static final String PARAMETER_WEB_APP_PROCESS = "web app process";

	private SaveDevelopmentSessionAction saveAction;

	private ResourceAction clearAction;

	private ResourceAction previewAction;

	private final InitiateDevelopmentSessionAction initSessionAction;

	private LoadDevelopmentSessionAction loadAction;

	private AddVariablesAction addVariablesAction;

	/**
	 * Supplies the repository location of the session's web app process; when no session exists it
	 * queues an error dialog and returns null instead.
	 */
	private final OpenProcessAction openWebappAction = new OpenProcessAction(() -> {
		DevelopmentSession session = null;
		try {
			session = DevelopmentSession.getSession();
		} catch (OperatorException e) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
			AbstractDevelopmentSessionAction.queueErrorDialog(errorDialog);
			return null;
		}
		return session.getWebApp().getAppRepositoryLocation();
	}, true, "webapp.development.open_app");

	/**
	 * Opens the process run by the web app's initialization action: it takes that action's process
	 * path, resolves it through the session and returns its repository location. A missing
	 * session, a missing initialization action, or a repository, IO or XML error while loading
	 * each queue an error dialog and return null; for the loading errors the exception message is
	 * shown.
	 */
	private final OpenProcessAction openProcessAction = new OpenProcessAction(() -> {
		DevelopmentSession session;
		try {
			session = DevelopmentSession.getSession();
		} catch (OperatorException e) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
			AbstractDevelopmentSessionAction.queueErrorDialog(errorDialog);
			return null;
		}
		WebAppAction initializationAction = session.getWebApp().getInitializationAction();
		if (initializationAction == null) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.init_process.missing");
			AbstractDevelopmentSessionAction.queueErrorDialog(errorDialog);
			return null;
		}
		try {
			return session.getProcess(((ExecuteProcessAction) initializationAction).getProcessPath()).getRepositoryLocation();
		} catch (MalformedRepositoryLocationException | RepositoryException | IOException | XMLException e) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.repository_location.invalid", e.getMessage());
			AbstractDevelopmentSessionAction.queueErrorDialog(errorDialog);
			return null;
		}
	}, true, "webapp.development.open_init_app");

	private final com.vlsolutions.swing.docking.DockKey DOCK_KEY = new ResourceDockKey("webapp.development_session", true);

	private final Parameters parameters;

	private final GenericParameterPanel parameterPanel;

	public DevelopmentSessionPanel() {
		super(new BorderLayout());
		// The observer is registered before the form is built on these parameters, so edits in the
		// form reach update.
		parameters = new Parameters(getParameterTypes());
		parameters.addObserver(this, true);
		parameterPanel = new GenericParameterPanel(parameters);
		initSessionAction = new InitiateDevelopmentSessionAction(parameterPanel, PARAMETER_USER_NAME, PARAMETER_ROLES, PARAMETER_WEB_APP_PROCESS);
		// Must run after parameterPanel is assigned, because the save, load and clear actions
		// created there use it.
		addActionsToolbar();

		// basic dev view
		GridBagLayout layout = new GridBagLayout();
		JPanel content = new JPanel(layout);
		JSplitPane splitView = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitView.setLeftComponent(content);

		GridBagLayout variablesAndAppObjectViewLayout = new GridBagLayout();
		JPanel variablesView = new JPanel(variablesAndAppObjectViewLayout);

		// Replaces content as the top pane of the split; content instead holds the whole split
		// view in its third grid row.
		splitView.setLeftComponent(variablesView);

		add(content, BorderLayout.CENTER);
		// Row 0 spans both columns with zero vertical weight; the initiate button sits in column 1
		// of row 1.
		content.add(parameterPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0));
		content.add(new JButton(initSessionAction), new GridBagConstraints(1, 1, 1, 1, 1.0, .0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
		DevelopmentSessionVariablesTableModel variablesTableModel = new DevelopmentSessionVariablesTableModel();
		ExtendedJTable variablesTable = new ExtendedJTable(variablesTableModel, true);
		variablesTable.setRowSelectionAllowed(false);
		variablesTable.setColumnSelectionAllowed(false);
		// Only the split view has vertical weight in content, so it takes all extra height below
		// the form and the button.
		content.add(splitView, new GridBagConstraints(0, 2, 2, 1, 1, .2, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		variablesView.add(new ExtendedJScrollPane(variablesTable), new GridBagConstraints(0, 1, 2, 1, 1.0, .2, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 0, 0));

		DevelopmentSessionAppObjectsTableModel appObjectTableModel = new DevelopmentSessionAppObjectsTableModel();
		ExtendedJTable appObjectTable = new ExtendedJTable(appObjectTableModel, true);
		appObjectTable.setRowSelectionAllowed(false);
		appObjectTable.setColumnSelectionAllowed(false);
		appObjectTable.addMouseListener(new MouseInputAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint returns -1 for clicks outside any row, so only double-clicks on an
				// actual row open anything.
				if (e.getClickCount() == 2 && appObjectTable.rowAtPoint(e.getPoint()) >= 0) {
					// Maps the view row to the model row so the right name is fetched even when
					// the table is sorted.
					int row = appObjectTable.convertRowIndexToModel(appObjectTable.rowAtPoint(e.getPoint()));
					String key = appObjectTableModel.getObjectName(row);
					IOObject object = appObjectTableModel.getObject(row);
					ResultDisplay display = SolreVexGUI.getMainFrame().getResultDisplay();
					if (object != null) {
						// Tags the object with its name before it is handed to the result display;
						// a null object is skipped.
						object.setSource(key);
						IOContainer objectContainer = new IOContainer(object);

						display.showData(objectContainer, key);
					}
				}
			}

		});
		JPanel sessionAndAppObjectView = new JPanel(new GridBagLayout());
		sessionAndAppObjectView.add(new ExtendedJScrollPane(appObjectTable), new GridBagConstraints(0, 1, 2, 1, 1.0, .2, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 0, 0));

		DevelopmentSessionSessionObjectsTableModel sessionObjectTableModel = new DevelopmentSessionSessionObjectsTableModel();
		ExtendedJTable sessionObjectTable = new ExtendedJTable(sessionObjectTableModel, true);
		sessionObjectTable.setRowSelectionAllowed(false);
		sessionObjectTable.setColumnSelectionAllowed(false);
		sessionObjectTable.addMouseListener(new MouseInputAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Same double-click handling as the app object table, but the name is resolved
				// against the session objects.
				if (e.getClickCount() == 2 && sessionObjectTable.rowAtPoint(e.getPoint()) >= 0) {
					int row = sessionObjectTable.convertRowIndexToModel(sessionObjectTable.rowAtPoint(e.getPoint()));
					String key = sessionObjectTableModel.getObjectName(row);
					IOObject object = sessionObjectTableModel.getObject(row);
					ResultDisplay display = SolreVexGUI.getMainFrame().getResultDisplay();
					if (object != null) {
						object.setSource(key);
						IOContainer objectContainer = new IOContainer(object);

						display.showData(objectContainer, key);
					}
				}
			}

		});
		// Placed in grid row 2 beneath the app object table in row 1; both span two columns with
		// equal weight.
		sessionAndAppObjectView.add(new ExtendedJScrollPane(sessionObjectTable), new GridBagConstraints(0, 2, 2, 1, 1.0, .2, GridBagConstraints.NORTHEAST,
				GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 2));
		splitView.setRightComponent(sessionAndAppObjectView);
		// Gives the upper pane, the variables view, a third of any extra height.
		splitView.setResizeWeight(0.33);

		// keeps the session variables in sync with the web app process whenever it is saved
		SolreVexGUI.getMainFrame().addProcessStorageListener(new ProcessStorageListener() {

			@Override
			public void stored(com.solrevex.Process process) {
				try {

					// Throws when no session exists; that, like every other failure in this block,
					// lands in the catch below and changes nothing.
					DevelopmentSession session = DevelopmentSession.getSession();
					RepositoryLocation appRepositoryLocation = session.getWebApp().getAppRepositoryLocation();
					// Only a save of the session's own web app process triggers the update; saves
					// of other processes are ignored.
					if (process.getRepositoryLocation().equals(appRepositoryLocation)) {
						Collection<Operator> operators = process.getAllOperators();
						// Takes the first enabled CreateWebAppOperator in the order
						// getAllOperators returns; disabled ones are skipped.
						CreateWebAppOperator targetedOperator = null;
						for (Operator operator : operators) {
							if (operator.isEnabled() && operator instanceof CreateWebAppOperator) {
								targetedOperator = (CreateWebAppOperator) operator;
								break;
							}
						}
						String parameterVariables = null;
						if (targetedOperator != null)
							parameterVariables = targetedOperator.getParameterAsString("variables");
						List<String> variables = ParameterTypeEnumeration.transformString2List(parameterVariables);
						// Keyed by variable name: the first tuple element is the name and the
						// second its initial value, and a later entry with the same name
						// overwrites an earlier one.
						Map<String, String> desiredVariablesAndInitValues = new TreeMap<>();
						for (String variableAndInitVal : variables) {
							String[] variableAndInitValTupel = ParameterTypeTupel.transformString2Tupel(variableAndInitVal);
							desiredVariablesAndInitValues.put(variableAndInitValTupel[0], variableAndInitValTupel[1]);
						}
						// Hands the complete desired set to AddVariablesAction so the session
						// variables follow the saved definition.
						AddVariablesAction.updateVariables(desiredVariablesAndInitValues);
					}
				} catch (Exception e) {
					// Any failure is swallowed, so a save never fails because the variables could
					// not be synced.
					return;
				}
			}

			@Override
			public void opened(com.solrevex.Process process) {
			}
		});
	}

	private void addActionsToolbar() {
		saveAction = new SaveDevelopmentSessionAction(parameterPanel);
		clearAction = new ResourceAction(true, "webapp.development.clear_session") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// Clears the current session, the stored app state and the web app process field
				// together.
				DevelopmentSession.setSession(null);
				AppStateManager.clearAll();
				parameterPanel.setValue(PARAMETER_WEB_APP_PROCESS, null);
			}
		};
		previewAction = new ResourceAction(true, "webapp.development.preview_webapp") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// Outside development mode the action does nothing.
				if (!DevelopmentSession.isDevelopmentMode())
					return;
				// An existing session is only replaced after the user confirms; any answer other
				// than yes cancels the preview.
				if (DevelopmentSession.isSessionAvailable()) {
					ConfirmDialog dialog = new ConfirmDialog(SolreVexGUI.getMainFrame(), "webapp.development.already_initialized_session", ConfirmDialog.YES_NO_OPTION,
							false);
					dialog.setVisible(true);
					int result = dialog.getReturnOption();
					if (result != ConfirmDialog.YES_OPTION)
						return;

				}

				com.solrevex.Process openedProcess = SolreVexGUI.getMainFrame().getProcess();
				// A process that has not been stored has no repository location, so nothing is
				// previewed until it is saved.
				if (openedProcess == null || openedProcess.getRepositoryLocation() == null)
					return;
				previewWebAppProcess(openedProcess);
			}
		};
		loadAction = new LoadDevelopmentSessionAction(parameterPanel, PARAMETER_USER_NAME, PARAMETER_ROLES, PARAMETER_WEB_APP_PROCESS);
		addVariablesAction = new AddVariablesAction(true, "webapp.development.add_variables");
		JToolBar toolbar = new JToolBar();
		toolbar.add(saveAction);
		toolbar.add(loadAction);
		toolbar.add(clearAction);
		toolbar.add(previewAction);
		toolbar.add(new javax.swing.JToolBar.Separator());
		toolbar.add(addVariablesAction);
		toolbar.add(openWebappAction);
		toolbar.add(openProcessAction);
		toolbar.setFloatable(false);
		// Only preview starts enabled; the other actions need a session and are switched by the
		// listener below.
		saveAction.setEnabled(false);
		clearAction.setEnabled(false);
		addVariablesAction.setEnabled(false);
		openWebappAction.setEnabled(false);
		openProcessAction.setEnabled(false);
		previewAction.setEnabled(true);
		// Enables the five session-dependent actions when a session is set and disables them when
		// it is cleared, queuing each change onto the Swing event thread with invokeLater.
		DevelopmentSession.registerListener(newSession -> {
			if (newSession == null) {
				SwingUtilities.invokeLater(() -> saveAction.setEnabled(false));
				SwingUtilities.invokeLater(() -> clearAction.setEnabled(false));
				SwingUtilities.invokeLater(() -> addVariablesAction.setEnabled(false));
				SwingUtilities.invokeLater(() -> openWebappAction.setEnabled(false));
				SwingUtilities.invokeLater(() -> openProcessAction.setEnabled(false));
			} else {
				SwingUtilities.invokeLater(() -> saveAction.setEnabled(true));
				SwingUtilities.invokeLater(() -> clearAction.setEnabled(true));
				SwingUtilities.invokeLater(() -> addVariablesAction.setEnabled(true));
				SwingUtilities.invokeLater(() -> openWebappAction.setEnabled(true));
				SwingUtilities.invokeLater(() -> openProcessAction.setEnabled(true));
			}
		});
		add(toolbar, BorderLayout.NORTH);
	}

	private List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_WEB_APP_PROCESS, "Select the process defining the web app.", true, false, true));
		ParameterType type;
		types.add(type = new ParameterTypeString(PARAMETER_USER_NAME, "The user name to use, when to simulate a logged in user.", true, false));
		// Same default that update restores for a blank user name; keep both values equal.
		type.setDefaultValue("development");
		types.add(new ParameterTypeEnumeration(PARAMETER_ROLES, "The roles the user should have if run in simulation.", new ParameterTypeString("role",
				"The role, can be multiple.")));
		// Marks all three parameters as non-expert.
		types.forEach(t -> t.setExpert(false));
		return types;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return DOCK_KEY;
	}

	@Override
	public void update(Observable<String> observable, String parameter) {
		boolean validConfigurationAvailable = true;
		if (parameter.equals(PARAMETER_USER_NAME)) {
			String userName = null;
			try {
				userName = parameters.getParameter(PARAMETER_USER_NAME);
			} catch (UndefinedParameterError e1) {
			}
			if (userName == null || userName.trim().isEmpty()) {
				validConfigurationAvailable = false;
				SwingUtilities.invokeLater(() -> parameterPanel.setValue(PARAMETER_USER_NAME, "development"));
			} else {
				SwingUtilities.invokeLater(parameterPanel::setupComponents);
			}
		}
		if (validConfigurationAvailable) {
			DevelopmentSession session;
			try {
				session = DevelopmentSession.getSession();
			} catch (OperatorException e1) {
				// Without a current session there is nothing to rebuild.
				return;
			}
			try {
				WebAuthenticationObject authenticationFromParameters = getAuthenticationFromParameters();
				// If the authentication cannot be built, the WebAppException is ignored and the
				// previous session stays in place.
				DevelopmentSession.setSession(new DevelopmentSession(session.getWebApp(), authenticationFromParameters));
			} catch (WebAppException e1) {
			}
		}
	}

	protected void previewWebAppProcess(com.solrevex.Process process) {
		// Stores the process's absolute location in the form first, since the initiate action was
		// built with this form and the web app process key.
		parameterPanel.setValue(PARAMETER_WEB_APP_PROCESS, process.getRepositoryLocation().getAbsoluteLocation());
		// Runs the initiate action directly, with a synthetic event whose command is "preview".
		initSessionAction.actionPerformed(new ActionEvent(this, -1, "preview"));
	}

	public WebAuthenticationObject getAuthenticationFromParameters() {
		// Reads the user name and roles from the form through the shared helper in
		// AbstractDevelopmentSessionAction.
		return AbstractDevelopmentSessionAction.getAuthenticationFromParameters(parameterPanel, PARAMETER_USER_NAME, PARAMETER_ROLES);
	}

}
