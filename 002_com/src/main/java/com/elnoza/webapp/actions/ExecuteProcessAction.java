/*
 * Loads a repository process through the session and runs it, turning any failure into a
 * WebAppException.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebAppException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;

public class ExecuteProcessAction implements WebAppAction {

	public static final String TYPE_PROCESS = "process";
	public static final String JSON_PROPERTY_PATH = "path";

	private String processPath = null;

	@JsonCreator
	public ExecuteProcessAction(@JsonProperty(JSON_PROPERTY_PATH) String processPath) {
		this.processPath = processPath;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		try {
			// In WebAppSession this path is resolved beside the app and the process is bound to
			// the session's login and id.
			com.solrevex.Process logicProcess = session.getProcess(processPath);
			// A process that reports no operator names returns without running.
			if (logicProcess.getAllOperatorNames().size() == 0) {
				return;
			}
			logicProcess.run();
		} catch (RepositoryException | IOException | XMLException e) {
			throw new WebAppException("Loading process failed", e);
		} catch (Exception e) {
			throw new WebAppException("Process execution failed", e);
		}
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_PROCESS).set(JSON_PROPERTY_PATH, processPath);
	}

	public String getProcessPath() {
		return processPath;
	}
}
