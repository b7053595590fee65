/*
 * Checks the JSON request operator against a local WebServer stub that records every request.
 * Before each test the stub starts and is registered as connection "local" with basic
 * authentication and a 300 ms rate limit, and licensing is switched on. Afterwards licensing is
 * switched off again and the server closed, since both settings are static and shared across
 * tests. Tests build process XML with send, feed example sets and files through runOn, and then
 * check both server.requests and the operator's output ports.
 */
package com.elnoza.operator.rest;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.test.WebServer;
import com.elnoza.test.WebServer.Answer;
import com.elnoza.test.WebServer.Received;
import com.solrevex.Launcher;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendJSONRequestOperatorTest {

	/**
	 * Two objects under "items". With the parse scope set to items, they become the two parsed
	 * rows checked below.
	 */
	private static final String ITEMS = "{\"items\":[{\"id\":7,\"name\":\"widget\"},{\"id\":8,\"name\":\"gadget\"}]}";

	@TempDir
	Path folder;

	private WebServer server;

	@BeforeEach
	void start() throws Exception {
		// Paths starting with /fail get a plain-text 500, which is not JSON and drives the
		// illegal_json case. Every other path gets the JSON and a session cookie.
		server = new WebServer(request -> request.path.startsWith("/fail") ? new Answer(500, "Internal error")
				: new Answer(200, ITEMS, "Content-Type", "application/json", "Set-Cookie", "session=abc; Path=/"));
		// The credentials must match the Basic header asserted below, and the rate limit must
		// match the elapsed-time check.
		WebServer.connection("local", server.url(), "authentication_method", "basic", "username", "ann", "password", "secret",
				"rate_limit", "300");
		WebServer.licensed(true);
	}

	@AfterEach
	void stop() throws Exception {
		WebServer.licensed(false);
		server.close();
	}

	/**
	 * Every operator built here uses the "local" connection; tests that need another connection
	 * write their XML by hand.
	 */
	private static String send(String name, String parameters) {
		return "<operator name='" + name + "' class='com.elnoza.operator.rest.SendJSONRequestOperator'>"
				+ "<parameter key='connection' value='local'/>" + parameters + "</operator>";
	}

	private ExampleSet table(String name, String text) throws Exception {
		// Files.writeString returns the written path, so the CSV is written and read back as an
		// example set in one step.
		return Launcher.readCsv(Files.writeString(folder.resolve(name), text));
	}

	private static String value(ExampleSet set, int row, String attribute) {
		Example example = set.getExample(row);
		Attribute a = set.getAttributes().get(attribute);
		// Values are compared as strings, e.g. the integer id 7 reads as "7".
		return example.getValueAsString(a);
	}

	@Test
	void sendsBodiesHeadersCookiesAndParsesTheAnswer() throws Exception {
		// The parse specification extracts id as integer and name as polynominal from each element
		// under items. Only the POST operator "text" gets this specification, the header set, the
		// cookie set and the pass-through; "form" sends a form-encoded PUT; "file" sends the file
		// on its request body port as a PATCH. The &quot; entities make the body {"a":1}.
		String process = "<process>"
				+ "<operator name='new' class='com.elnoza.operator.json.specifications.CreateJSONParseSpecificationOperator'>"
				+ "<parameter key='scope' value='items'/></operator>"
				+ "<operator name='spec' class='com.elnoza.operator.json.specifications.ExtractJSONPropertiesOperator'>"
				+ "<list key='extract_properties'><parameter key='id' value='id.integer'/><parameter key='name' value='name.polynominal'/></list>"
				+ "<parameter key='time zone' value='UTC'/></operator>"
				+ send("text", "<parameter key='endpoint' value='/items'/><parameter key='method' value='POST'/>"
						+ "<parameter key='body_content_type' value='application/json'/><parameter key='body' value='{&quot;a&quot;:1}'/>"
						+ "<parameter key='enable_compression' value='true'/><list key='headers'><parameter key='X-Test' value='1'/></list>")
				+ send("form", "<parameter key='method' value='PUT'/><parameter key='use_form_editor' value='true'/>"
						+ "<list key='form_editor'><parameter key='a' value='1 2'/><parameter key='b' value='x'/></list>")
				+ send("file", "<parameter key='method' value='PATCH'/><parameter key='body_content_type' value='text/plain'/>")
				+ "<connect from_op='new' from_port='parse specification' to_op='spec' to_port='parse specifications 1'/>"
				+ "<connect from_op='spec' from_port='parse specifications 1' to_op='text' to_port='parse specifications 1'/>"
				+ "<connect from_port='input 1' to_op='text' to_port='header set'/>"
				+ "<connect from_port='input 2' to_op='text' to_port='cookie set'/>"
				+ "<connect from_port='input 3' to_op='text' to_port='through 1'/>"
				+ "<connect from_port='input 4' to_op='file' to_port='request body'/>"
				+ "<connect from_op='text' from_port='example set 1' to_port='result 1'/>"
				+ "<connect from_op='text' from_port='header set' to_port='result 2'/>"
				+ "<connect from_op='text' from_port='cookie set' to_port='result 3'/>"
				+ "<connect from_op='text' from_port='through 1' to_port='result 4'/></process>";
		ExampleSet headers = table("headers.csv", csv("Name,Value", "X-From-Set,b", "X-Other,c"));
		// Both cookies are keyed to the server's root URL, so both must be sent with the request
		// to /items.
		ExampleSet cookies = table("cookies.csv", csv("URL,Cookie", server.url() + "/,pre=1", server.url() + "/,more=2"));
		// The same file object is used twice: as pass-through input 3, whose output must be the
		// very same object, and as the PATCH body on input 4.
		SimpleFileObject body = new SimpleFileObject(Files.writeString(folder.resolve("body.txt"), "from file").toFile());

		// Measured around the whole run to check that the rate limit spaces the three requests.
		long start = System.currentTimeMillis();
		IOContainer results = runOn(process, headers, cookies, body, body);
		long elapsed = System.currentTimeMillis() - start;

		List<Received> requests = server.requests;
		assertEquals(3, requests.size());
		Received text = requests.get(0);
		// Requests arrive in operator order. The recorded body equals the plain JSON while the
		// Content-Encoding header says gzip.
		assertEquals("POST /items {\"a\":1} gzip", text.method + " " + text.path + " " + text.body + " " + text.headers.getFirst("Content-Encoding"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()), text.headers.getFirst("Authorization"));
		// Headers from the headers parameter list and from the header set input are all sent
		// together.
		assertEquals("1 b c", text.headers.getFirst("X-Test") + " " + text.headers.getFirst("X-From-Set") + " " + text.headers.getFirst("X-Other"));
		assertEquals("pre=1; more=2", text.headers.getFirst("Cookie"));
		// Form pairs are joined with & and values URL-encoded, so "1 2" becomes 1%202.
		assertEquals("PUT a=1%202&b=x", requests.get(1).method + " " + requests.get(1).body);
		assertEquals("PATCH from file", requests.get(2).method + " " + requests.get(2).body);
		// Three calls 300 ms apart mean two waits, hence at least 600 ms.
		assertTrue(elapsed >= 600, "3 calls 300 ms apart took " + elapsed);

		ExampleSet parsed = (ExampleSet) results.getElementAt(0);
		assertEquals(2, parsed.size());
		assertEquals("7 widget 8 gadget", value(parsed, 0, "id") + " " + value(parsed, 0, "name") + " " + value(parsed, 1, "id") + " "
				+ value(parsed, 1, "name"));
		ExampleSet headerSet = (ExampleSet) results.getElementAt(1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < headerSet.size(); i++) {
			rows.add(value(headerSet, i, "Name") + "=" + value(headerSet, i, "Value"));
		}
		// The header set starts with pseudo rows for status and final URL, followed by the
		// response headers with lower-cased names.
		assertEquals("http-status=200", rows.get(0));
		assertEquals("http-url=" + server.url() + "/items", rows.get(1));
		assertTrue(rows.contains("set-cookie=session=abc; Path=/"), rows.toString());
		ExampleSet cookieSet = (ExampleSet) results.getElementAt(2);
		// The two input cookies plus the one set by the answer; the new cookie comes last and is
		// stored with its attribute name lower-cased.
		assertEquals(3, cookieSet.size());
		assertEquals("session=abc; path=/", value(cookieSet, 2, "Cookie"));
		assertSame(body, results.getElementAt(3));
	}

	@Test
	void sendsEachMethod() throws Exception {
		// Each method runs in its own process against the same server, so the requests accumulate
		// in server.requests.
		for (String method : HttpConnectionManager.METHODS) {
			runOn("<process>" + send("send", "<parameter key='method' value='" + method + "'/><parameter key='body' value='b'/>"
					+ "<parameter key='body_content_type' value='text/plain'/>") + "</process>");
		}
		List<String> sent = new ArrayList<>();
		for (Received request : server.requests) {
			sent.add(request.method + ":" + request.body);
		}
		// The body parameter is sent for PATCH, POST, PROPPATCH, PUT and REPORT, while DELETE,
		// GET, HEAD and MOVE arrive with an empty body.
		assertEquals("[DELETE:, GET:, HEAD:, MOVE:, PATCH:b, POST:b, PROPPATCH:b, PUT:b, REPORT:b]", sent.toString());
	}

	@Test
	void failsWithItsOwnErrors() throws Exception {
		OperatorException error = assertThrows(OperatorException.class,
				() -> runOn("<process>" + send("send", "<parameter key='endpoint' value='/fail'/>") + "</process>"));
		// The 500 answer's text is not JSON, and the exception message is expected to be the
		// identifier itself.
		assertEquals("web_automation.illegal_json", error.getMessage());

		int closedPort;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
		// so the connect attempt fails with an I/O error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		WebServer.connection("closed", "http://127.0.0.1:" + closedPort);
		UserError unreachable = assertThrows(UserError.class, () -> runOn(
				"<process><operator name='send' class='com.elnoza.operator.rest.SendJSONRequestOperator'>"
						+ "<parameter key='connection' value='closed'/></operator></process>"));
		assertEquals("web_automation.io_error", unreachable.getErrorIdentifier());

		// "nowhere" is never registered, so looking up the connection fails before any request is
		// sent.
		UserError unknown = assertThrows(UserError.class, () -> runOn(
				"<process><operator name='send' class='com.elnoza.operator.rest.SendJSONRequestOperator'>"
						+ "<parameter key='connection' value='nowhere'/></operator></process>"));
		assertEquals("web_automation.retrieve_configurable_failed", unknown.getErrorIdentifier());

		// The URL column holds text that is not a URL, which the operator must reject when
		// building the cookie.
		ExampleSet cookies = table("cookies.csv", csv("URL,Cookie", "not a url,a=1"));
		UserError badCookie = assertThrows(UserError.class, () -> runOn("<process>" + send("send", "")
				+ "<connect from_port='input 1' to_op='send' to_port='cookie set'/></process>", cookies));
		assertEquals("web_automation.rest.cookie_url_illegal", badCookie.getErrorIdentifier());
	}
}
