/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;
import java.awt.event.ActionEvent;

/** An action whose name and icon the host reads from its resources by a key. */
public class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/** Size of the action's icon. */
	public enum IconType {
		NORMAL, FLAT, MONO
	}

	private final String key;

	public ResourceAction(String i18nKey, Object... i18nArgs) {
		this(false, i18nKey, i18nArgs);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		this(smallIcon, i18nKey, IconType.NORMAL, i18nArgs);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, IconType iconType, Object... i18nArgs) {
		super(i18nKey);
		this.key = i18nKey;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		loggedActionPerformed(e);
	}

	/** The work of the action; subclasses override this or actionPerformed. */
	protected void loggedActionPerformed(ActionEvent e) {}

	/** Enables the action by the states of the host's selection. */
	protected void update(boolean[] states) {}
}
