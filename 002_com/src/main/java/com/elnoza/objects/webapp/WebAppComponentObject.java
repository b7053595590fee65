/*
 * Base result object for web app components: it holds a ComplexSettingValue of settings and
 * renders them as JSON.
 */
package com.elnoza.objects.webapp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.solrevex.operator.ResultObjectAdapter;

public class WebAppComponentObject extends ResultObjectAdapter {

	protected static final long serialVersionUID = -3151615307044239887L;
	/**
	 * Starts as an empty settings object; the subclasses' copy constructors assign another
	 * component's instance here, so both share it.
	 */
	protected ComplexSettingValue settings = new ComplexSettingValue();

	public WebAppComponentObject() {}

	public WebAppComponentObject(ComplexSettingValue settings) {
		this.settings = settings;
	}

	public String asJSON() throws JsonProcessingException {
		return settings.asJSON();
	}

	public ComplexSettingValue getComponentSettings() {
		return settings;
	}

	@Override
	public String toString() {
		try {
			return asJSON();
		} catch (JsonProcessingException e) {
			// toString cannot throw the checked exception, so a JSON failure is returned as error
			// text instead.
			return "Error: " + e.getMessage();
		}
	}

}
