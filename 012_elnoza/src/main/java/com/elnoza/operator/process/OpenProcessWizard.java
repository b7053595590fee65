/*
 * Configuration wizard that opens the process stored at the calling operator's process_location
 * parameter, after closing the main window's current process.
 */
package com.elnoza.operator.process;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class OpenProcessWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 4774333804247004553L;

	@Override
	public String getI18NKey() {
		return "open_process";
	}

	@Override
	public void createConfigurationWizard(ParameterType parameterType, ConfigurationListener listener) {

		try {
			// The listener is cast to an Operator. Because the condition short-circuits, the main
			// window is asked to close only once the location exists and holds a process entry.
			RepositoryLocation processLocation = ((Operator) listener).getParameterAsRepositoryLocation("process_location");
			// Opens only when the location exists and resolves to a process entry and the main
			// window was closed; user and repository errors are silently ignored.
			if(processLocation!=null && processLocation.locateEntry() instanceof ProcessEntry && SolreVexGUI.getMainFrame().close()){
				OpenAction.open(processLocation.getAbsoluteLocation(), true);
			}
		} catch (UserError e) {
		} catch (RepositoryException e) {
		}

	}

}
