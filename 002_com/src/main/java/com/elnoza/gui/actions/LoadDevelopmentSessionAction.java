/*
 * Restores a development session saved in the repository and copies its settings back into the
 * parameter panel. The user picks an entry. The location is parsed, the session is loaded, and the
 * current session is read. Its user name, app location and roles are then written to the panel
 * keys given at construction. An empty choice or an unparsable location reports a missing
 * location. A load failure reports the entry and the exception message.
 */
package com.elnoza.gui.actions;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.WebAppException;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Set;

public class LoadDevelopmentSessionAction extends AbstractDevelopmentSessionAction {

	private static final long serialVersionUID = 5471299445459074640L;

	private final String userNameParameterKey;
	private final String userRolesParameterKey;
	private final String webAppProcessLocationParameterKey;

	public LoadDevelopmentSessionAction(GenericParameterPanel parameterPanel, String userNameParameterKey, String userRolesParameterKey,
			String webAppProcessLocationParameterKey) {
		super("webapp.development.load_session", parameterPanel);
		this.userNameParameterKey = userNameParameterKey;
		this.userRolesParameterKey = userRolesParameterKey;
		this.webAppProcessLocationParameterKey = webAppProcessLocationParameterKey;
	}

	@Override
	public void loggedActionPerformed(ActionEvent event) {
		// A null or blank result means no entry was chosen.
		String entryLocation = RepositoryLocationChooser.selectEntry(null, null);
		if (entryLocation != null && !entryLocation.trim().isEmpty()) {
			RepositoryLocation repositoryLocation;
			try {
				repositoryLocation = new RepositoryLocation(entryLocation);
			} catch (MalformedRepositoryLocationException malformedException) {
				ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_location_missing");
				queueErrorDialog(errorDialog);
				return;
			}
			try {
				// getSession is read right after loadSession, so the panel is filled from whatever
				// session is current once loading returns.
				DevelopmentSession.loadSession(repositoryLocation);
				DevelopmentSession loadedSession = DevelopmentSession.getSession();

				parameterPanel.setValue(userNameParameterKey, loadedSession.getUsername());
				parameterPanel.setValue(webAppProcessLocationParameterKey, loadedSession.getWebApp().getAppLocation());

				WebAuthenticationObject authenticationObject = loadedSession.getAuthenticationObject();
				Set<String> roles = authenticationObject.getRoles();
				// A null or empty role set both encode an empty list, so the roles field is
				// overwritten rather than left with earlier values.
				if (roles == null || roles.isEmpty()) {
					parameterPanel.setValue(userRolesParameterKey, ParameterTypeEnumeration.transformEnumeration2String(new ArrayList<>()));
				} else {
					// The roles are copied into a list for encoding, in the set's iteration order.
					parameterPanel.setValue(userRolesParameterKey, ParameterTypeEnumeration.transformEnumeration2String(new ArrayList<>(roles)));
				}

				// The success message is shown directly on the calling thread, not queued like the
				// error dialogs.
				new MessageDialog(SolreVexGUI.getMainFrame(), "webapp.info_load_session_success").setVisible(true);
				return;
			} catch (WebAppException | OperatorException | RepositoryException exception) {
				String message = exception.getMessage();
				if (message == null) {
					message = "";
				}

				ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.load_from_repository.failed", entryLocation,
						message);
				queueErrorDialog(errorDialog);
				return;
			}
		} else {
			ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "webapp.development.development_session_location_missing");
			queueErrorDialog(errorDialog);
			return;
		}
	}

}
