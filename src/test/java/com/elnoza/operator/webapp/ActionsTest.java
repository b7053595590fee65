/*
 * Checks the web app action operators in two ways. When a page is built, the seven actions nested
 * in a button are turned into the page's JSON click settings. When a process runs for a session,
 * the actions change that session's variables, selected view or client-side actions. Every test
 * gets a fresh AppServer over a temporary repository holding "shop/app". That app declares the
 * variables color=red and size=3 and a multi view "pages" with views "one" and "two". `runAction`
 * stores each single action as "shop/run" and runs it for the one session, so the session state
 * carries over between calls within a test.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.test.Licences;
import com.elnoza.test.ProcessRunner;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.actions.clientside.ClientAction;
import com.elnoza.webapp.actions.clientside.JavaScriptClientAction;
import com.solrevex.Launcher;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The action operators: their settings in the page at configuration time, their work on a
 * session at run time.
 */
class ActionsTest {

	/**
	 * All seven actions are wired to numbered action ports, so that once nested in the button they
	 * form a combined click handler whose settings the page test checks one by one.
	 */
	private static final String ACTIONS = op("a1", "action.ExecuteProcessActionOperator", p("process", "logic")) + connect("a1", "action", "action 1")
			+ op("a2", "action.ResetAppActionOperator", "") + connect("a2", "action", "action 2")
			+ op("a3", "action.ResetVariableActionOperator", p("variable", "color")) + connect("a3", "action", "action 3")
			+ op("a4", "action.SetVariableActionOperator", p("variable", "color", "variable_value", "blue")) + connect("a4", "action", "action 4")
			+ op("a5", "action.SetViewActionOperator", p("multiview_id", "pages", "target_view_id", "two")) + connect("a5", "action", "action 5")
			+ op("a6", "action.ExecuteClientSideScriptActionOperator", p("script", "alert(1)")) + connect("a6", "action", "action 6")
			+ op("a7", "action.SubmitObjectActionOperator", p("object_name", "order", "form_id", "form", "detect_containing_form", "false"))
			+ connect("a7", "action", "action 7");

	@TempDir
	Path dir;
	private AppServer server;
	private WebAppSession session;

	@BeforeEach
	void openSession() throws Exception {
		server = new AppServer(dir);
		// The multi view's default view "one" is what the reset-app action must return to after
		// view "two" has been selected.
		String views = op("multi", "component.layout.MultiViewOperator", p("id", "pages", "default_view", "one"),
				op("v1", "component.generic.LabelOperator", p("id", "one", "content", "1")) + to("v1", "view 1")
						+ op("v2", "component.generic.LabelOperator", p("id", "two", "content", "2")) + to("v2", "view 2"));
		server.store("shop/app", process(app(p("title", "Shop")
				+ "<enumeration key='variables'><parameter value='color.red'/><parameter value='size.3'/></enumeration>", views), "app", "component"));
		// Opening the session builds the app under a temporary licence (see AppServer.open), so
		// the licence is invalid again once setup ends.
		session = server.open("shop/app", "s1", AppServer.user("ann"));
	}

	@AfterEach
	void close() throws Exception {
		server.close();
		// The page-building tests mark the licence valid themselves, so it is reset here to keep
		// it from leaking into the next test.
		Licences.reset(PRODUCT);
	}

	private void runAction(String action) throws Exception {
		// Only the set-variable action gets the CSV rows wired to its input. The other actions run
		// with the input left unconnected.
		boolean withRows = action.contains("SetVariableActionOperator");
		// `op("a", …)` produces name='a', which this rewrites to name='first'. The added connect
		// line targets the operator by that new name.
		server.store("shop/run", "<process>" + action.replace("name='a", "name='first")
				+ (withRows ? "<connect from_port='input 1' to_op='first' to_port='example set'/>" : "") + "</process>");
		// The one CSV row sets size to "large", which the set-variable test expects on top of the
		// action's own color.
		server.run(session, "shop/run", Launcher.readCsv(Files.writeString(dir.resolve("rows.csv"), "Variable,Value\nsize,large\n")));
	}

	private String variable(String name) {
		return session.getVariable(Variable.of(name));
	}

	@Test
	void configuresEachActionInThePage() throws Exception {
		Licences.markValid(PRODUCT);
		// The page is built by a plain process run, not by the app server. Whitespace is stripped
		// so the JSON can be matched as compact text.
		String page = ProcessRunner.run(dir, process(app(p("title", "x"), op("button", "component.control.ButtonOperator", p("id", "go"), ACTIONS)
				+ to("button", "row 1")), "app", "component")).getElementAt(0).toString().replaceAll("\\s+", "");
		assertTrue(page.contains("\"onItemClick\":[{\"type\":\"combined\""), page);
		// The process action must carry a quoted number as its path, not the repository name
		// "logic".
		assertTrue(page.matches(".*\\{\"direct\":true,\"type\":\"process\",\"path\":\"\\d+\"}.*"), "the process path is kept secret");
		// The whitespace-free forms below include "$pages_selected_view", the variable that the
		// set-view action writes.
		for (String setting : new String[] { "\"type\":\"resetApp\"", "\"type\":\"resetVariable\",\"name\":\"color\"",
				"\"type\":\"setVariable\",\"name\":\"color\",\"value\":\"blue\"", "\"name\":\"$pages_selected_view\",\"value\":\"two\"",
				"\"type\":\"localJs\",\"script\":\"alert(1)\"", "\"type\":\"setObject\",\"name\":\"order\",\"view_id\":\"form\"" }) {
			assertTrue(page.contains(setting), setting);
		}
	}

	@Test
	void aSubmitActionFindsTheFormItsButtonSubmits() throws Exception {
		Licences.markValid(PRODUCT);
		// No form_id is given, so with detect_containing_form set to true the form id has to come
		// from the form the button is wired to.
		String submit = op("a", "action.SubmitObjectActionOperator", p("object_name", "draft", "detect_containing_form", "true"))
				+ connect("a", "action", "action 1");
		String form = op("send", "component.control.ButtonOperator", p("id", "send"), submit)
				+ op("form", "component.layout.FormOperator", p("id", "order_form", "publish_as", "order"),
						op("text", "component.editor.TextEditorOperator", p("id", "name")) + to("text", "row 1"))
				+ "<connect from_op='send' from_port='component' to_op='form' to_port='submit button'/>" + to("form", "row 1");
		String page = ProcessRunner.run(dir, process(app(p("title", "x"), form), "app", "component")).getElementAt(0).toString()
				.replaceAll("\\s+", "");
		assertTrue(page.contains("\"type\":\"setObject\",\"name\":\"draft\",\"view_id\":\"order_form\""), page);
	}

	@Test
	void setsResetsAndViewsVariablesOfTheSession() throws Exception {
		runAction(op("a", "action.SetVariableActionOperator", p("variable", "color", "variable_value", "blue")));
		assertEquals("blue", variable("color"));
		assertEquals("large", variable("size"), "the example set's rows set variables too");
		// Resetting a variable restores the app's declared default, red, rather than clearing it.
		runAction(op("a", "action.ResetVariableActionOperator", p("variable", "color")));
		assertEquals("red", variable("color"));
		runAction(op("a", "action.SetViewActionOperator", p("multiview_id", "pages", "target_view_id", "two")));
		assertEquals("two", variable("$pages_selected_view"));
		// Resetting the app restores every variable and the selected view to their defaults. So
		// size goes from "large" back to 3, and the view goes from "two" back to "one".
		runAction(op("a", "action.ResetAppActionOperator", ""));
		assertEquals("3", variable("size"));
		assertEquals("one", variable("$pages_selected_view"));
	}

	@Test
	void runsAProcessAndAClientSideScriptForTheSession() throws Exception {
		server.store("shop/logic", "<process>" + op("set", "action.SetVariableActionOperator", p("variable", "color", "variable_value", "green"))
				+ "</process>");
		// The action's process "logic" resolves next to "shop/run", that is to the "shop/logic"
		// stored above, and that process sets color to green in the same session.
		runAction(op("a", "action.ExecuteProcessActionOperator", p("process", "logic")));
		assertEquals("green", variable("color"));
		runAction(op("a", "action.ExecuteClientSideScriptActionOperator", p("script", "alert(2)")));
		// The script does not run on the server. It is queued as a pending client action of the
		// session.
		ClientAction script = session.getDeltaClientActions().iterator().next();
		assertEquals("alert(2)", ((JavaScriptClientAction) script).getScript());
	}

	@Test
	void refusesUnknownVariablesAndConfigurationOnlyActions() throws Exception {
		// "nothing" is not among the app's declared variables, so setting it fails.
		UserError unknown = assertThrows(UserError.class, () -> runAction(op("a", "action.SetVariableActionOperator", p("variable", "nothing"))));
		assertEquals("rmx_webapp_builder.set_variable.unkown_variable", unknown.getErrorIdentifier());
		// Submitting an object only makes sense in the page's configuration, so running it in a
		// process is refused.
		UserError submit = assertThrows(UserError.class,
				() -> runAction(op("a", "action.SubmitObjectActionOperator", p("object_name", "order", "form_id", "form"))));
		assertEquals("rmx_webapp_builder.backend.action_only_for_configuration", submit.getErrorIdentifier());
	}
}
