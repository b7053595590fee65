/*
 * Checks the operator that sends one HTTP request per example, taking the URL from the attribute
 * "url" and optionally the connection from another attribute. Two stub servers answer differently,
 * so each response shows which server received the request. They are registered as connections
 * "one" and "two" and licensing is switched on; after each test licensing is switched off and both
 * servers are closed. The process helper wires input 1 into the operator and its output to result
 * 1.
 */
package com.elnoza.operator.rest;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.test.WebServer;
import com.elnoza.test.WebServer.Answer;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendRequestsFromDataOperatorTest {

	@TempDir
	Path folder;

	private WebServer first;
	private WebServer second;

	@BeforeEach
	void start() throws Exception {
		// The path is echoed in the body, and /missing gets a 404 with body "no".
		first = new WebServer(request -> request.path.equals("/missing") ? new Answer(404, "no") : new Answer(200, "first" + request.path));
		// The echo of method and body lets a test see exactly what was sent.
		second = new WebServer(request -> new Answer(201, "second " + request.method + " " + request.body));
		WebServer.connection("one", first.url());
		WebServer.connection("two", second.url());
		WebServer.licensed(true);
	}

	@AfterEach
	void stop() throws Exception {
		WebServer.licensed(false);
		first.close();
		second.close();
	}

	private static String process(String parameters) {
		return "<process><operator name='send' class='com.elnoza.operator.rest.SendRequestsFromDataOperator'>"
				+ "<parameter key='url_attribute' value='url'/>" + parameters + "</operator>"
				+ "<connect from_port='input 1' to_op='send' to_port='example set'/>"
				+ "<connect from_op='send' from_port='example set' to_port='result 1'/></process>";
	}

	@Test
	void sendsOneRequestPerExampleToTheNamedConnection() throws Exception {
		// Relative URLs are resolved per row against the named connection: /a on one gives 200
		// first/a, /missing on one gives 404 no, and /c on two gives 201 second POST hello. A 404
		// is recorded in the row rather than ending the run.
		ExampleSet result = (ExampleSet) run(folder,
				process("<parameter key='connection_attribute' value='connection'/><parameter key='method' value='POST'/>"
						+ "<parameter key='body_content_type' value='text/plain'/><parameter key='body' value='hello'/>"),
				csv("url,connection", "/a,one", "/missing,one", "/c,two")).getElementAt(0);

		Attributes attributes = result.getAttributes();
		StringBuilder rows = new StringBuilder();
		// Without code_attribute, the status code and body are written to the attributes
		// ResponseCode and Response.
		for (Example example : result) {
			rows.append(example.getValueAsString(attributes.get("ResponseCode"))).append(' ')
					.append(example.getValueAsString(attributes.get("Response"))).append(';');
		}
		assertEquals("200 first/a;404 no;201 second POST hello;", rows.toString());
	}

	@Test
	void takesAbsoluteUrlsWithoutAConnectionAttribute() throws Exception {
		// With no connection attribute, each URL must be absolute and names its own server.
		// code_attribute renames the status column to "code".
		ExampleSet result = (ExampleSet) run(folder, process("<parameter key='code_attribute' value='code'/>"),
				csv("url", first.url() + "/x", second.url() + "/y")).getElementAt(0);

		Attributes attributes = result.getAttributes();
		assertEquals("200 201", result.getExample(0).getValueAsString(attributes.get("code")) + " "
				+ result.getExample(1).getValueAsString(attributes.get("code")));
		// The default method is GET, and only the path part of the URL reaches the server.
		assertEquals("GET /y", second.requests.get(0).method + " " + second.requests.get(0).path);
	}

	@Test
	void postsAnEmptyBodyWhereNoneIsSet() throws Exception {
		ExampleSet result = (ExampleSet) run(folder, process("<parameter key='method' value='POST'/><parameter key='body_content_type' value='text/plain'/>"),
				csv("url", second.url() + "/y")).getElementAt(0);

		// POST with no body parameter sends an empty body, hence the trailing space after the
		// method.
		assertEquals("second POST ", result.getExample(0).getValueAsString(result.getAttributes().get("Response")));
	}

	@Test
	void failsWithItsOwnErrors() {
		// The data has "link" but not the "url" attribute named by url_attribute.
		UserError missing = assertThrows(UserError.class, () -> run(folder, process(""), csv("link", "/a", "/b")));
		assertEquals("web_automation.rest.url_request_attribute_missing", missing.getErrorIdentifier());

		UserError unknown = assertThrows(UserError.class,
				() -> run(folder, process("<parameter key='connection_attribute' value='connection'/>"), csv("url,connection", "/a,three", "/b,one")));
		assertEquals("web_automation.retrieve_configurable_failed", unknown.getErrorIdentifier());
	}
}
