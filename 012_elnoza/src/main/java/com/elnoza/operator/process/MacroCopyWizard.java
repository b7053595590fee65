/*
 * Runs as a configuration wizard on the operator that owns the parameter. It loads the process
 * named by the process-entry parameter, then appends to the operator's macro list every context
 * macro of that process whose name is not yet in the list, using the process's value. The updated
 * list is written back only if all of this succeeds.
 */
package com.elnoza.operator.process;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.List;

/**
 * Copies the macros defined in the context of the linked process into the operator's macro list;
 * entries already in the list keep their values.
 */
public class MacroCopyWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public String getI18NKey() {
		return "toolkit.copy_macros";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		// The listener must be an Operator; any other listener fails here with a
		// ClassCastException.
		Operator operator = (Operator) listener;
		try {
			RepositoryLocation location = operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_ENTRY);
			// When no process is linked, the method returns without changing anything.
			if (location == null) {
				return;
			}
			com.solrevex.Process process = new RepositoryProcessLocation(location).load(null);
			List<String[]> macros = operator.getParameterList(ExecuteProcessOperator.PARAMETER_MACROS);
			for (Pair<String, String> macro : process.getContext().getMacros()) {
				boolean present = false;
				// Matching is by name only. With a list holding a=1 and process macros a=2 and
				// b=3, the list becomes a=1, b=3.
				for (String[] entry : macros) {
					present |= entry[0].equals(macro.getFirst());
				}
				if (!present) {
					macros.add(new String[] { macro.getFirst(), macro.getSecond() });
				}
			}
			// Reached only when the load succeeded, so a failure leaves the parameter as it was.
			operator.setListParameter(ExecuteProcessOperator.PARAMETER_MACROS, macros);
		} catch (UserError | IOException | XMLException e) {
			// Failures only get logged, because this method has no way to report an error to its
			// caller.
			LogService.getRoot().warning("Cannot copy the macros of the linked process: " + e.getMessage());
		}
	}
}
