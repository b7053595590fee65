/*
 * Opens the main window and edits a REST connection through the connections view. The editor
 * dialog is reached asynchronously. The base URL field is changed and OK is pressed, and the test
 * then checks that the edit reached the parameter service.
 */
package com.elnoza.gui.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnoza.test.Screens;
import com.elnoza.test.WebServer;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.ParameterService;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestConnectionScreenTest {

	@AfterEach
	void close() throws Exception {
		Screens.closeAll();
	}

	/** The REST connection opens in its registered editor from the main window; OK stores the edits. */
	@Test
	void editsARestConnectionFromTheMainWindow(@TempDir Path folder) throws Exception {
		WebServer.connection("api", "http://127.0.0.1:1");
		MainFrame frame = Screens.open(folder, null);
		// The row is looked up on the event dispatch thread, and its index is returned to the test
		// thread.
		int row = Screens.onEdt(() -> frame.getConnectionsView().getRow("RESTConnection", "api"));
		// later queues the edit without waiting for it, so the test thread can go on and find the
		// dialog with waitForWindow.
		Screens.later(() -> frame.getConnectionsView().edit(row));
		ButtonDialog dialog = Screens.waitForWindow(ButtonDialog.class);
		Screens.onEdt(() -> {
			RestConnectionGUI editor = Screens.components(dialog, RestConnectionGUI.class).get(0);
			// The base URL field is identified by its current value, not by its position.
			Screens.components(editor, JTextField.class).stream().filter(field -> field.getText().equals("http://127.0.0.1:1")).findFirst()
					.get().setText("http://127.0.0.1:2");
			Screens.components(dialog, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		// OK must store the new value under the key built from connection, type, name and
		// parameter.
		assertEquals("http://127.0.0.1:2", ParameterService.getParameterValue("connection.RESTConnection.api.connection_base_url"));
	}
}
