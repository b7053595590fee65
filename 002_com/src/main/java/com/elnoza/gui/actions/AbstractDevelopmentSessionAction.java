/*
 * Shared base for the development-session actions: it holds the parameter panel that subclasses
 * read user and location settings from, turns that panel's user-name and roles parameters into a
 * WebAuthenticationObject, and posts error dialogs onto the Swing event thread. The static helpers
 * need no instance, so other classes can call them directly.
 */
package com.elnoza.gui.actions;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.Collections;
import java.util.HashSet;

import javax.swing.SwingUtilities;

public abstract class AbstractDevelopmentSessionAction extends ResourceAction {

	/**
	 * Panel that subclasses read settings from when the action runs; the load action also writes
	 * values back into it.
	 */
	protected final GenericParameterPanel parameterPanel;

	public AbstractDevelopmentSessionAction(boolean smallIcon, String i18nKey, ResourceAction.IconType iconType, GenericParameterPanel parameterPanel, Object... i18nArgs) {
		super(smallIcon, i18nKey, iconType, i18nArgs);
		this.parameterPanel = parameterPanel;
	}

	public AbstractDevelopmentSessionAction(String i18nKey, GenericParameterPanel parameterPanel) {
		super(true, i18nKey);
		this.parameterPanel = parameterPanel;
	}

	public WebAuthenticationObject getAuthenticationFromParameters(String userNameParameterKey, String userRolesParameterKey) {
		return getAuthenticationFromParameters(parameterPanel, userNameParameterKey, userRolesParameterKey);
	}

	/**
	 * A non-empty user name yields an authenticated object with the roles parsed from the
	 * enumeration-encoded roles parameter. An empty or undefined name falls back to an
	 * unauthenticated "development" user with no roles. Either path returns a new object.
	 */
	public static WebAuthenticationObject getAuthenticationFromParameters(GenericParameterPanel parameterPanel, String userNameParameterKey,
			String userRolesParameterKey) {
		try {
			String userName = parameterPanel.getParameters().getParameter(userNameParameterKey);
			if (userName != null && !userName.isEmpty()) {
				// The HashSet drops repeated role names, e.g. roles "a","a","b" become {a, b}.
				HashSet<String> roles = new HashSet<>(
						ParameterTypeEnumeration.transformString2List(parameterPanel.getParameters().getParameter(userRolesParameterKey)));
				return new WebAuthenticationObject(userName, roles, true);
			}
		} catch (UndefinedParameterError e) { /* ignore - use defaults */ }
		return new WebAuthenticationObject("development", Collections.emptySet(), false);
	}

	/**
	 * invokeLater shows the dialog on the event dispatch thread, so ProgressThread workers can
	 * call this; it returns without waiting for the dialog.
	 */
	public static void queueErrorDialog(ErrorDialog errorDialog) {
		SwingUtilities.invokeLater(() -> errorDialog.setVisible(true));
	}


	/**
	 * No enablement state is derived here; the action keeps the state it was constructed with.
	 */
	@Override
	protected void update(boolean[] state) {

	}

}
