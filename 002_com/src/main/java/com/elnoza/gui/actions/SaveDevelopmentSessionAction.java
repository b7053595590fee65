/*
 * Stores the current development session at a repository location the user chooses. The action
 * first checks that a session exists, then asks for a location and shows an info message before
 * calling storeSession. Each failing step shows its own error dialog and stops the action.
 */
package com.elnoza.gui.actions;

import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;

import java.awt.event.ActionEvent;

public class SaveDevelopmentSessionAction extends AbstractDevelopmentSessionAction {

	private static final long serialVersionUID = 5471299445459074640L;

	public SaveDevelopmentSessionAction(GenericParameterPanel parameterPanel) {
		super("webapp.development.save_session", parameterPanel);
	}

	@Override
	public void loggedActionPerformed(ActionEvent event) {
		try {
			// Called only to check that a session exists; the result is discarded.
			DevelopmentSession.getSession();
		} catch (OperatorException sessionException) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
			queueErrorDialog(errorDialog);
			return;
		}
		RepositoryLocation repositoryLocation;
		try {
			String repositoryLocationName = RepositoryLocationChooser.selectLocation(null, "//", null, true, false, true, true, true);
			// A UserError while choosing or parsing the location is reported as an invalid
			// location, with its message.
			repositoryLocation = RepositoryLocation.getRepositoryLocation(repositoryLocationName, null);
			// The info message is shown before storing, so it appears even if storing later fails.
			new MessageDialog(SolreVexGUI.getMainFrame(), "webapp.info").setVisible(true);
		} catch (UserError userError) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.repository_location.invalid", userError.getMessage());
			queueErrorDialog(errorDialog);
			return;
		}
		try {
			DevelopmentSession.storeSession(repositoryLocation);
		} catch (OperatorException exception) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_missing");
			queueErrorDialog(errorDialog);
			return;
		} catch (RepositoryException exception) {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.store_to_repository.failed",
					repositoryLocation.getAbsoluteLocation(), exception.getMessage());
			queueErrorDialog(errorDialog);
			return;
		}
	}

}
