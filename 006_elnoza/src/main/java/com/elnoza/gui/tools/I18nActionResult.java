package com.elnoza.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * Default ActionResult implementation for simple messages with placeholder replacement. Will look
 * for gui.&lt;key&gt;.value in the GUI bundle and replaces the placeholders with the supplied
 * objects.
 *
 */
public class I18nActionResult implements ActionResult {

	ActionResult.Result result = null;
	String message = null;

	/**
	 * Instantiates a new I18n Action Result
	 *
	 * @param key
	 *            the key to be found as gui.&lt;key&gt;.value
	 * @param result
	 *            the result
	 * @param objects
	 *            the objects to be replaced in the message
	 */
	public I18nActionResult(String key, ActionResult.Result result, Object... objects) {
		// The objects fill the placeholders of the bundle entry in order.
		this.message = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui." + key + ".value", objects);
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
