/*
 * Action result whose message is looked up once, at construction, in the GUI bundle under
 * gui.<key>.message and formatted with the given parameters.
 */
package com.elnoza.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * This action result uses I18N to provide the message.
 * 
 *
 */
public class I18nActionResult implements ActionResult {

	Result result = null;

	String message = null;

	public I18nActionResult(String key, Result result, Object... parameters) {
		// getMessageOrNull means a missing key leaves the message null rather than failing.
		this.message = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui." + key + ".message", parameters);
		this.result = result;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
