/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Texts of the host's message bundles. The stand-in ships no bundle: the GUI bundle is empty, and a
 * text of it is its key and its arguments, as a {@code UserError}'s message.
 */
public class I18N {

	private static final ResourceBundle GUI_BUNDLE = new ResourceBundle() {

		@Override
		protected Object handleGetObject(String key) {
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.emptyEnumeration();
		}
	};

	public static ResourceBundle getGUIBundle() {
		return GUI_BUNDLE;
	}

	/** @return the bundle's text for the key with the arguments filled in, or null without one (the GUI's: key and arguments) */
	public static String getMessageOrNull(ResourceBundle bundle, String key, Object... arguments) {
		if (bundle == GUI_BUNDLE) {
			return withoutBundle(key, arguments);
		}
		if (bundle == null || !bundle.containsKey(key)) {
			return null;
		}
		String text = bundle.getString(key);
		return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
	}

	/** @return the text of a key that no bundle holds: the key and its arguments */
	public static String withoutBundle(Object key, Object... arguments) {
		return key + (arguments == null || arguments.length == 0 ? "" : " " + java.util.Arrays.deepToString(arguments));
	}
}
