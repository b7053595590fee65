/*
 * Runs the two request handlers of a web app's backend. One returns variable and object states,
 * the other executes actions and answers with what changed. Each handler is stored as its own
 * process that takes the request body as a file and returns the response file. `request` runs a
 * handler either for a registered session through AppServer, or without a session as a plain
 * Process. The sessionless form is used together with DevelopmentSession in UI mode. Responses are
 * compared with all whitespace removed.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.test.Licences;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.Launcher;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.nio.file.BufferedFileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The backend the app server runs for a web page's requests: get states and execute actions.
 */
class BackendTest {

	private AppServer server;
	private WebAppSession session;
	private Path dir;

	@BeforeEach
	void openSession(@TempDir Path dir) throws Exception {
		this.dir = dir;
		server = new AppServer(dir);
		// The app has variables but no components; the backend only needs its variables and the
		// session's objects.
		server.store("shop/app", process(app(p("title", "Shop")
				+ "<enumeration key='variables'><parameter value='color.red'/><parameter value='size.3'/></enumeration>", ""), "app", "component"));
		for (String operator : new String[] { "GetStates", "ExecuteActions" }) {
			// "app" in web_app is resolved relative to the handler's own location under "shop/".
			server.store("shop/" + operator, process(op("backend", "backend." + operator + "Operator", p("web_app", "app"))
					+ "<connect from_port='input 1' to_op='backend' to_port='request body file object'/>", "backend", "response file object"));
		}
		session = server.open("shop/app", "s1", AppServer.user("ann"));
	}

	@AfterEach
	void close() {
		server.close();
	}

	/** Runs the handler for the session as the app server does, or without a session as the main window does. */
	private String request(WebAppSession session, String operator, String json) throws Exception {
		BufferedFileObject body = new BufferedFileObject(json.getBytes(StandardCharsets.UTF_8));
		if (session != null) {
			return server.run(session, "shop/" + operator, body).getElementAt(0).toString().replaceAll("\\s+", "");
		}
		// Without a session, the process is built from the stored XML and given its repository
		// location by hand, so that the relative "app" still resolves.
		com.solrevex.Process process = new com.solrevex.Process(Files.readString(dir.resolve("shop/" + operator + ".process")));
		process.setProcessLocation(new RepositoryProcessLocation(AppServer.location("shop/" + operator)));
		return process.run(new IOContainer(body)).getElementAt(0).toString().replaceAll("\\s+", "");
	}

	@Test
	void getsTheStatesOfTheSession() throws Exception {
		session.setAppObject("offer", AppServer.user("sale"));
		// Empty lists make the handler answer with every variable and object, as the next two
		// checks show.
		String all = request(session, "GetStates", "{\"variables\":[],\"objects\":[]}");
		assertTrue(all.startsWith("{\"status\":\"ok\""), all);
		assertTrue(all.contains("\"color\":{\"value\":\"red\"") && all.contains("\"size\":{\"value\":\"3\""), all);
		assertTrue(all.contains("\"offer\":{"), all);
		String unknown = request(session, "GetStates", "{\"variables\":[\"nothing\"]}");
		// With whitespace stripped, the message "Undefined variable: nothing" is matched as
		// "Undefinedvariable:nothing".
		assertTrue(unknown.contains("Undefinedvariable:nothing"), unknown);
	}

	@Test
	void keepsTheIdAttributeOfAnObjectItSends() throws Exception {
		session.setAppObject("orders", Launcher.readCsv(Files.writeString(dir.resolve("orders.csv"), "id,amount\n7,3\n")));
		request(session, "GetStates", "{\"objects\":[\"orders\"]}");
		// Sending the object in a response must leave the session's stored set with its "id"
		// attribute.
		assertNotNull(((ExampleSet) session.getAppObject("orders")).getAttributes().get("id"));
	}

	@Test
	void executesActionsAndAnswersWithWhatChanged() throws Exception {
		String answer = request(session, "ExecuteActions",
				"[{\"type\":\"setVariable\",\"name\":\"color\",\"value\":\"blue\"},{\"type\":\"resetVariable\",\"name\":\"size\"}]");
		// Both actions run in order, and the answer reports the new value of color.
		assertTrue(answer.startsWith("{\"status\":\"ok\"") && answer.contains("\"color\":{\"value\":\"blue\""), answer);
		assertEquals("blue", session.getVariable(com.elnoza.webapp.Variable.of("color")));
		String failed = request(session, "ExecuteActions", "[{\"type\":\"process\",\"path\":\"unknown\"}]");
		// An action whose process cannot be found turns the whole answer into an error status
		// rather than a thrown exception.
		assertTrue(failed.startsWith("{\"status\":\"error\",\"message\":\"Actionfailed"), failed);
	}

	@Test
	void answersForTheDevelopmentSessionOutsideTheAppServer() throws Exception {
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.UI);
		Licences.markValid(PRODUCT);
		// The development session is built under a temporary licence. The finally block below
		// removes it, so no other test can see it.
		DevelopmentSession.initSession(AppServer.location("shop/app"), AppServer.user("ann"));
		Licences.reset(PRODUCT);
		try {
			String answer = request(null, "ExecuteActions", "[{\"type\":\"setVariable\",\"name\":\"color\",\"value\":\"blue\"}]");
			assertTrue(answer.startsWith("{\"status\":\"ok\""), answer);
			assertEquals("blue", DevelopmentSession.getSession().getVariable(com.elnoza.webapp.Variable.of("color")));
			String states = request(null, "GetStates", "{\"variables\":[\"color\"]}");
			assertTrue(states.contains("\"color\":{\"value\":\"blue\""), states);
		} finally {
			// Clearing the development session keeps it from answering later sessionless requests.
			// AppServer.close later restores command-line mode.
			DevelopmentSession.setSession(null);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "GetStates", "ExecuteActions" })
	void answersSessionExpiredForAnUnknownSession(String operator) throws Exception {
		// This session is created directly and never registered with the session manager, so the
		// handlers treat it as expired.
		WebAppSession unregistered = new WebAppSession(session.getWebApp(), AppServer.user("bob"), "s2");
		assertTrue(request(unregistered, operator, "{}").contains("$SESSION_EXPIRED"));
	}
}
