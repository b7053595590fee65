package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.nio.file.BufferedFileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The backend the app server runs for a web page's requests: get states and execute actions.
 */
class BackendTest {

	private AppServer server;
	private WebAppSession session;

	@BeforeEach
	void openSession(@TempDir Path dir) throws Exception {
		server = new AppServer(dir);
		server.store("shop/app", process(app(p("title", "Shop")
				+ "<enumeration key='variables'><parameter value='color.red'/><parameter value='size.3'/></enumeration>", ""), "app", "component"));
		for (String operator : new String[] { "GetStates", "ExecuteActions" }) {
			server.store("shop/" + operator, process(op("backend", "backend." + operator + "Operator", p("web_app", "app"))
					+ "<connect from_port='input 1' to_op='backend' to_port='request body file object'/>", "backend", "response file object"));
		}
		session = server.open("shop/app", "s1", AppServer.user("ann"));
	}

	@AfterEach
	void close() {
		server.close();
	}

	private String request(WebAppSession session, String operator, String json) throws Exception {
		return server.run(session, "shop/" + operator, new BufferedFileObject(json.getBytes(StandardCharsets.UTF_8))).getElementAt(0)
				.toString().replaceAll("\\s+", "");
	}

	@Test
	void getsTheStatesOfTheSession() throws Exception {
		session.setAppObject("offer", AppServer.user("sale"));
		String all = request(session, "GetStates", "{\"variables\":[],\"objects\":[]}");
		assertTrue(all.startsWith("{\"status\":\"ok\""), all);
		assertTrue(all.contains("\"color\":{\"value\":\"red\"") && all.contains("\"size\":{\"value\":\"3\""), all);
		assertTrue(all.contains("\"offer\":{"), all);
		String unknown = request(session, "GetStates", "{\"variables\":[\"nothing\"]}");
		assertTrue(unknown.contains("Undefinedvariable:nothing"), unknown);
	}

	@Test
	void executesActionsAndAnswersWithWhatChanged() throws Exception {
		String answer = request(session, "ExecuteActions",
				"[{\"type\":\"setVariable\",\"name\":\"color\",\"value\":\"blue\"},{\"type\":\"resetVariable\",\"name\":\"size\"}]");
		assertTrue(answer.startsWith("{\"status\":\"ok\"") && answer.contains("\"color\":{\"value\":\"blue\""), answer);
		assertEquals("blue", session.getVariable(com.elnoza.webapp.Variable.of("color")));
		String failed = request(session, "ExecuteActions", "[{\"type\":\"process\",\"path\":\"unknown\"}]");
		assertTrue(failed.startsWith("{\"status\":\"error\",\"message\":\"Actionfailed"), failed);
	}

	@ParameterizedTest
	@ValueSource(strings = { "GetStates", "ExecuteActions" })
	void answersSessionExpiredForAnUnknownSession(String operator) throws Exception {
		WebAppSession unregistered = new WebAppSession(session.getWebApp(), AppServer.user("bob"), "s2");
		assertTrue(request(unregistered, operator, "{}").contains("$SESSION_EXPIRED"));
	}
}
