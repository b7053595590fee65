/*
 * Starts a development session for the web-app process named in the parameter panel, as the user
 * and roles also read from the panel. The work runs on a ProgressThread. The action command
 * "preview" selects createSession over initSession and changes failure handling: a preview failure
 * clears the location parameter without a dialog, while any other failure shows an error with the
 * exception message. A blank or undefined location shows a location-missing error.
 */
package com.elnoza.gui.actions;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;

import java.awt.event.ActionEvent;
import java.util.Objects;

public class InitiateDevelopmentSessionAction extends AbstractDevelopmentSessionAction {

	private static final long serialVersionUID = 5471299445459074640L;

	/**
	 * Action command that selects preview mode; any other command, including null, starts a full
	 * session.
	 */
	public static final String COMMAND_PREVIEW = "preview";

	private final String userNameParameterKey;
	private final String userRolesParameterKey;
	private final String webAppProcessLocationParameterKey;

	public InitiateDevelopmentSessionAction(GenericParameterPanel parameterPanel, String userNameParameterKey, String userRolesParameterKey,
			String webAppProcessLocationParameterKey) {
		super("webapp.development.init_session", parameterPanel);
		this.userNameParameterKey = userNameParameterKey;
		this.userRolesParameterKey = userRolesParameterKey;
		this.webAppProcessLocationParameterKey = webAppProcessLocationParameterKey;
	}


	@Override
	public void loggedActionPerformed(ActionEvent event) {
		ProgressThread newProgressThread = new ProgressThread("webapp.init_session") {

			@Override
			public void run() {
				// Objects.equals tolerates a null action command.
				boolean isPreviewMode = Objects.equals(event.getActionCommand(), COMMAND_PREVIEW);
				try {
					String repositoryLocation = parameterPanel.getParameters().getParameter(webAppProcessLocationParameterKey);
					// trim makes a whitespace-only location count as missing.
					if (repositoryLocation == null || repositoryLocation.trim().isEmpty()) {
						ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(),
								"webapp.development.init_session_failed.web_app_process_location.missing", webAppProcessLocationParameterKey);
						queueErrorDialog(errorDialog);
						return;
					}
					WebAuthenticationObject webAuthenticationObj = getAuthenticationFromParameters(userNameParameterKey, userRolesParameterKey);
					if (webAuthenticationObj != null) {
						try {
							if (isPreviewMode) {
								DevelopmentSession.createSession(RepositoryLocation.getRepositoryLocation(repositoryLocation, null), webAuthenticationObj);
							} else {
								DevelopmentSession.initSession(RepositoryLocation.getRepositoryLocation(repositoryLocation, null), webAuthenticationObj);
							}
							// On success the worker ends without showing a message.
							return;
						} catch (Exception e) {
							if (isPreviewMode) {
								// In preview mode the failure clears the location parameter
								// instead of showing a dialog.
								parameterPanel.setValue(webAppProcessLocationParameterKey, null);
							} else {
								queueInitErrorDialog(e);
							}
						}
					} else {
						ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.init_session_failed.missing_username", userNameParameterKey);
						queueErrorDialog(errorDialog);
						return;
					}
				} catch (UndefinedParameterError e) {
					ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.init_session_failed.web_app_process_location.missing",
							webAppProcessLocationParameterKey);
					queueErrorDialog(errorDialog);
					return;
				}
			}
		};
		// No progress fraction is reported, and the start cannot be cancelled.
		newProgressThread.setIndeterminate(true);
		newProgressThread.setCancelable(false);
		newProgressThread.start();
	}

	/**
	 * Public and static so that other code can report an init failure the same way; a null message
	 * is replaced by an empty string.
	 */
	public static void queueInitErrorDialog(Exception e) {
		String errorMessage = e.getMessage();
		errorMessage = errorMessage == null ? "" : errorMessage;
		ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.init_session_failed", errorMessage);
		queueErrorDialog(errorDialog);
	}
}
