/*
 * Checks the registered REST connection editor directly, without opening the main window. Plugins
 * and the GUI are initialised first, a connection with a rate limit is defined, and its editor is
 * built through the GUI registry. The test then checks that choosing an authentication method
 * shows and hides the matching fields, and that applyChanges writes the edited values back to the
 * Configurable. field finds each input by layout order, taking the component that follows its
 * label.
 */
package com.elnoza.gui.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.rest.RestConnectionConfigurator;
import com.elnoza.test.WebServer;
import com.solrevex.Launcher;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationManager;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class RestConnectionGUITest {

	/** @return the field right of the label of that text */
	private static Component field(AbstractConnectionGUI gui, String label) {
		Component[] components = gui.getComponents();
		for (int i = 0; i + 1 < components.length; i++) {
			if (components[i] instanceof JLabel && ((JLabel) components[i]).getText().equals(label)) {
				return components[i + 1];
			}
		}
		throw new AssertionError("No field " + label);
	}

	@Test
	void editsAConnectionWithTheFieldsOfItsAuthentication() throws Exception {
		// Plugin start and GUI initialisation must come before the registry lookup so that the
		// REST GUI provider is registered.
		Launcher.startPlugins();
		PluginInitWebAutomationExtension.initGui(null);
		// The extra key/value pair, rate_limit 5, is what the rate limit field is expected to
		// show.
		WebServer.connection("edited", "http://127.0.0.1:1", "rate_limit", "5");
		Configurable connection = ConfigurationManager.getInstance().lookup("RESTConnection", "edited", null);

		AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(RestConnectionConfigurator.INSTANCE.getType())
				.edit(null, new ConnectionInformation(connection), null, true);

		assertEquals("5", ((JTextField) field(gui, "rate limit")).getText());
		// With the connection's initial authentication method, the username field is hidden.
		assertFalse(field(gui, "username").isVisible());
		((JComboBox<?>) field(gui, "authentication method")).setSelectedItem("basic");
		assertTrue(field(gui, "username").isVisible() && field(gui, "password").isVisible());
		assertFalse(field(gui, "token").isVisible());
		((JTextField) field(gui, "username")).setText("ann");
		((JTextField) field(gui, "connection base url")).setText("http://127.0.0.1:2");
		// The edits live only in the Swing fields until this call copies them into the
		// connection's parameters.
		gui.applyChanges();

		assertEquals("basic ann http://127.0.0.1:2", connection.getParameter("authentication_method") + " " + connection.getParameter("username") + " "
				+ connection.getParameter("connection_base_url"));
	}
}
