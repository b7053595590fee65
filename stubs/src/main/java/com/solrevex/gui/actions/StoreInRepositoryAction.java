/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.actions;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;

import java.awt.event.ActionEvent;

/**
 * Stores an object at a repository location the user chooses.
 */
public class StoreInRepositoryAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private final transient IOObject object;

	public StoreInRepositoryAction(IOObject object) {
		super(true, "store_in_repository");
		this.object = object;
		putValue(NAME, "Store in repository");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String location = RepositoryLocationChooser.selectLocation(null, null, null, true, false, true, true, true);
		if (location != null) {
			try {
				RepositoryManager.getInstance(null).store(object, new RepositoryLocation(location), null);
			} catch (RepositoryException e1) {
				SwingTools.showSimpleErrorMessage("cannot_store_obj_at_location", e1, location);
			}
		}
	}
}
