/*
 * Opens the process at a repository location supplied when the action runs, after closing whatever
 * the main frame currently shows.
 */
package com.elnoza.gui.actions;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.RepositoryLocation;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

public class OpenProcessAction extends ResourceAction {

	private static final long serialVersionUID = -5879139330734727078L;

	/**
	 * Queried on each action, so the location reflects state at click time; null means there is
	 * nothing to open.
	 */
	protected final Supplier<RepositoryLocation> repositoryLocationSupplier;

	public OpenProcessAction(Supplier<RepositoryLocation> repositoryLocationSupplier, boolean smallIcon, String i18nKey, Object... i18nArgs) {
		super(smallIcon, i18nKey, i18nArgs);
		this.repositoryLocationSupplier = repositoryLocationSupplier;
	}

	/**
	 * The supplier is consulted only when the main frame's close() returns true. A null location
	 * then leaves the frame closed with nothing opened.
	 */
	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		// close running process
		if (SolreVexGUI.getMainFrame().close()) {
			// get the process repository location
			RepositoryLocation location = repositoryLocationSupplier.get();
			if (location != null) {
				OpenAction.open(new RepositoryProcessLocation(location), true);
			}
		}
	}

	@Override
	protected void update(boolean[] state) {}
}
