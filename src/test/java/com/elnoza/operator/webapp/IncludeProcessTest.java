/*
 * Tests the Include Process operator. An AppServer in a temporary folder stores processes and
 * opens a web-app session; then a main process holding only the include operator is run for a
 * second user. The test checks, in this order, that the operator is refused without a licence,
 * that results and macros come back once licensed, and that a missing process location gives its
 * own error. The server is closed and the licence reset after each test.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.test.Licences;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Tools;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * Include Process runs a stored process on its inputs, delivers its results and shares macros
 * and the web app session with it.
 */
class IncludeProcessTest {

	private static final String INCLUDE = "com.elnoza.operator.process.IncludeProcessOperator";

	@TempDir
	Path dir;
	private AppServer server;

	@AfterEach
	void close() throws Exception {
		server.close();
		Licences.reset(PRODUCT);
	}

	/**
	 * Stores a main process that passes its first input into the include operator and maps outputs
	 * 1 and 2 to results 1 and 2. It then runs it in the given session as a user other than the
	 * one who opened the session. The location is relative to shop/main, so 'sub' means shop/sub.
	 */
	private IOContainer runInclude(WebAppSession session, String location) throws Exception {
		server.store("shop/main", "<process><operator name='include' class='" + INCLUDE + "'>" + p("process_location", location) + "</operator>"
				+ "<connect from_port='input 1' to_op='include' to_port='input 1'/>"
				+ "<connect from_op='include' from_port='output 1' to_port='result 1'/>"
				+ "<connect from_op='include' from_port='output 2' to_port='result 2'/></process>");
		return server.run(session, "shop/main", AppServer.user("parcel"));
	}

	@Test
	void runsAStoredProcessWithInputsOutputsAndMacros() throws Exception {
		server = new AppServer(dir);
		// The app defines the variable color with value red through the entry color.red.
		server.store("shop/app", process(app(p("title", "Shop") + "<enumeration key='variables'><parameter value='color.red'/></enumeration>", ""),
				"app", "component"));
		// The sub process passes its input straight through and returns the session's variables as
		// a table, with extract_as_macros also set.
		server.store("shop/sub", "<process>" + op("vars", "session.variables.GetVariablesOperator", p("extract_as_macros", "true"))
				+ "<connect from_port='input 1' to_op='vars' to_port='through 1'/>"
				+ "<connect from_op='vars' from_port='through 1' to_port='result 1'/>"
				+ "<connect from_op='vars' from_port='variable set' to_port='result 2'/></process>");
		WebAppSession session = server.open("shop/app", "s1", AppServer.user("ann"));
		UserError refused = assertThrows(UserError.class, () -> runInclude(session, "sub"));
		assertEquals("rmx_webapp_builder.license_exceeded_functionality", refused.getErrorIdentifier());

		Licences.markValid(PRODUCT);
		IOContainer results = runInclude(session, "sub");
		// Result 1 is the user object passed to run, which shows whose user reached the included
		// process.
		assertEquals("parcel", ((WebAuthenticationObject) results.getElementAt(0)).getUserName());
		// The variable set from the app comes back as one row: color with value red.
		assertEquals("Variable\tValue\ncolor\tred", Tools.toTable((ExampleSet) results.getElementAt(1)));
		assertEquals("red", server.lastProcess.getMacroHandler().getMacro("color"), "the included process's macros reach the parent");

		// A location that resolves to no stored process has to fail with no_process.
		UserError missing = assertThrows(UserError.class, () -> runInclude(session, "nothing"));
		assertEquals("rmx_webapp_builder.no_process", missing.getErrorIdentifier());
	}
}
