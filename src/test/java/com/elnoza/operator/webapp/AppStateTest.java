/*
 * Tests how processes the app server runs for a web app session read and write app state. Before
 * each test an AppServer in a temp dir stores an app with three variables and a multi-view and
 * opens two sessions: one for a user with admin and staff roles, one for a user with staff only;
 * the server is closed after each test. The run helper stores a logic process under shop/logic on
 * every call and runs it in the given session, so state written by one run is visible to the next
 * run in the same test. server.lastProcess gives the macros of the most recent run.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.backend.AppStateManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.Tools;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * App state, read and written by processes the app server runs for a session: app objects,
 * session objects, variables, the selected view and the user.
 */
class AppStateTest {

	private AppServer server;
	private WebAppSession ann;
	private WebAppSession bob;

	@BeforeEach
	void openSessions(@TempDir Path dir) throws Exception {
		server = new AppServer(dir);
		// A multi-view with id pages whose default view is one, read by
		// getsTheSelectedViewOfAMultiView.
		String views = op("multi", "component.layout.MultiViewOperator", p("id", "pages", "default_view", "one"),
				op("v1", "component.generic.LabelOperator", p("id", "one", "content", "1")) + to("v1", "view 1"));
		// Variables are given as name.value entries: color red, size 3, mode dark.
		server.store("shop/app", process(app(p("title", "Shop")
				+ "<enumeration key='variables'><parameter value='color.red'/><parameter value='size.3'/><parameter value='mode.dark'/></enumeration>",
				views), "app", "component"));
		ann = server.open("shop/app", "s1", AppServer.user("ann", "admin", "staff"));
		bob = server.open("shop/app", "s2", AppServer.user("bob", "staff"));
	}

	@AfterEach
	void close() {
		server.close();
	}

	private IOContainer run(WebAppSession session, String operators, String resultOperator, String resultPort, WebAuthenticationObject... inputs)
			throws Exception {
		// input 1 is connected to the operator named first only when inputs are passed, since
		// otherwise that port would carry nothing.
		server.store("shop/logic", process(operators + (inputs.length > 0 ? "<connect from_port='input 1' to_op='first' to_port='object'/>" : ""),
				resultOperator, resultPort));
		return server.run(session, "shop/logic", inputs);
	}

	@Test
	void publishesAndRecallsAnAppObject() throws Exception {
		// The object is published app-wide as offer and read back by a separate run in the same
		// session.
		run(ann, op("first", "session.PublishAppObjectOperator", p("publish_as", "offer")), "first", "through", AppServer.user("sale"));
		IOContainer recalled = run(ann, op("first", "session.RecallAppObjectOperator", p("published_as", "offer")), "first", "object");
		assertEquals("sale", ((WebAuthenticationObject) recalled.getElementAt(0)).getUserName());
		// A name that was never published fails with the retrieve error.
		UserError error = assertThrows(UserError.class,
				() -> run(ann, op("first", "session.RecallAppObjectOperator", p("published_as", "other")), "first", "object"));
		assertEquals("io.retrieve.dashboard.not_possible", error.getErrorIdentifier());
	}

	@Test
	void remembersASessionObjectForItsSessionOnly() throws Exception {
		// cart is remembered for the first session only; with the error strategy the second
		// session's lookup must fail.
		run(ann, op("first", "session.RememberSessionObjectOperator", p("publish_as", "cart")), "first", "through", AppServer.user("basket"));
		String recall = op("first", "session.RecallSessionObjectOperator", p("published_as", "cart", "resolution_strategy", "error"));
		assertEquals("basket", ((WebAuthenticationObject) run(ann, recall, "first", "object").getElementAt(0)).getUserName());
		UserError error = assertThrows(UserError.class, () -> run(bob, recall, "first", "object"));
		assertEquals("rmx_webapp_builder.unknown_session_object", error.getErrorIdentifier());
	}

	@ParameterizedTest
	@CsvSource({ "no object, ", "repository entry, stored" })
	void recallsAMissingSessionObjectByItsStrategy(String strategy, String expectedUser) throws Exception {
		// The repository entry strategy is expected to fall back to the object stored at
		// shop/default, named by default_object_entry; the no object strategy returns an empty
		// result, which maps to null.
		RepositoryManager.getInstance(null).store(AppServer.user("stored"), AppServer.location("shop/default"), null);
		// The second session never remembered a cart, so the resolution strategy decides the
		// outcome.
		IOContainer result = run(bob, op("first", "session.RecallSessionObjectOperator",
				p("published_as", "cart", "resolution_strategy", strategy, "default_object_entry", "default")), "first", "object");
		// The empty second CSV value arrives as null, matching an empty result.
		assertEquals(expectedUser, result.size() == 0 ? null : ((WebAuthenticationObject) result.getElementAt(0)).getUserName());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "all|false|color=red,mode=dark,size=3", "single|false|size=3",
			"subset|false|color=red,mode=dark", "subset|true|size=3" })
	void getsVariablesAsDataAndAsMacros(String filter, boolean invert, String expected) throws Exception {
		// Parameters for every filter type are set at once, and each type reads only its own:
		// single uses variable (size), subset uses variables (color, mode), and invert turns
		// subset into the remaining size.
		IOContainer result = run(ann, op("first", "session.variables.GetVariablesOperator", p("filter_type", filter,
				"invert_selection", String.valueOf(invert), "variable", "size", "variables", "color,mode", "extract_as_macros", "true")),
				"first", "variable set");
		String table = Tools.toTable((ExampleSet) result.getElementAt(0));
		// The header line is dropped and tabs become '=', giving rows such as color=red.
		String rows = String.join(",", table.substring(table.indexOf('\n') + 1).replace('\t', '=').split("\n"));
		// Rows starting with $ are left out, and the rest are sorted so their order does not
		// matter.
		assertEquals(expected, java.util.Arrays.stream(rows.split(",")).filter(r -> !r.startsWith("$")).sorted()
				.reduce((a, b) -> a + "," + b).orElse(""));
		// extract_as_macros sets a size macro only when size was selected.
		assertEquals(expected.contains("size") ? "3" : null, server.lastProcess.getMacroHandler().getMacro("size"));
	}

	@Test
	void getsTheSelectedViewOfAMultiView() throws Exception {
		// No view has been selected in the session, so the macro gets the default view one.
		run(ann, op("first", "session.GetSelectedViewOperator", p("multiview_id", "pages", "view_id_macro", "view")), "first", "through 1");
		assertEquals("one", server.lastProcess.getMacroHandler().getMacro("view"));
		// An unknown multi-view id fails in the component finder.
		UserError error = assertThrows(UserError.class, () -> run(ann,
				op("first", "session.GetSelectedViewOperator", p("multiview_id", "other", "view_id_macro", "view")), "first", "through 1"));
		assertEquals("rmx_webapp_builder.component_finder.missing", error.getErrorIdentifier());
	}

	@Test
	void logsTheUserInAndBranchesOnItsRole() throws Exception {
		// The login operator puts the user name into the user macro, sends the user object to the
		// branch and the roles table to result 2. The branch runs its first subprocess (reads
		// color) for a user with the admin role and its second (reads size) otherwise.
		String branch = op("first", "authentication.LoginUserOperator", p("user_name_macro", "user"))
				+ op("branch", "authentication.BranchOnRoleOperatorChain", "<enumeration key='roles'><parameter value='admin'/></enumeration>",
						op("yes", "session.variables.GetVariablesOperator", p("filter_type", "single", "variable", "color"))
								+ connect("yes", "variable set", "output 1"),
						op("no", "session.variables.GetVariablesOperator", p("filter_type", "single", "variable", "size"))
								+ connect("no", "variable set", "output 1"))
				+ "<connect from_op='first' from_port='user object' to_op='branch' to_port='user object'/>"
				+ "<connect from_op='first' from_port='roles' to_port='result 2'/>";

		// The admin user takes the first branch and gets one roles row for each of its two roles.
		IOContainer forAnn = run(ann, branch, "branch", "output 1");
		assertEquals("Variable\tValue\ncolor\tred", Tools.toTable((ExampleSet) forAnn.getElementAt(0)));
		assertEquals("ann", server.lastProcess.getMacroHandler().getMacro("user"));
		assertEquals("Username\tRole\nann\tadmin\nann\tstaff", Tools.toTable((ExampleSet) forAnn.getElementAt(1)));
		// The staff-only user takes the second branch.
		assertEquals("Variable\tValue\nsize\t3", Tools.toTable((ExampleSet) run(bob, branch, "branch", "output 1").getElementAt(0)));

		// A user object built with no roles and a false flag is not treated as logged in, and the
		// branch fails with that message.
		WebAppSession guest = server.open("shop/app", "s3", new WebAuthenticationObject("guest", java.util.Set.of(), false));
		OperatorException error = assertThrows(OperatorException.class, () -> run(guest, branch, "branch", "output 1"));
		assertEquals("No user logged in", error.getMessage());
	}

	@Test
	void aDataDirectoryThatCannotHoldTheStateSaysWhy(@TempDir Path dir) throws Exception {
		// A plain file where a folder is expected.
		Path notAFolder = Files.writeString(dir.resolve("file"), "");
		List<URL> classPath = new ArrayList<>();
		// The test's class path is rebuilt as URLs for the separate loader.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.add(Path.of(entry).toUri().toURL());
		}
		// a class loader of its own starts the app state once more, on that setting
		try (URLClassLoader fresh = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// The setting goes through reflection because the fresh loader has its own copy of
			// ParameterService, distinct from the one this class sees.
			fresh.loadClass(ParameterService.class.getName()).getMethod("setParameterValue", String.class, String.class).invoke(null,
					"rmx_webapp_builder.data_directory", notAFolder.toString());
			// Class.forName with initialize set to true runs AppStateManager's static
			// initialization, whose failure the JVM wraps in ExceptionInInitializerError.
			ExceptionInInitializerError failure = assertThrows(ExceptionInInitializerError.class,
					() -> Class.forName(AppStateManager.class.getName(), true, fresh));
			// The cause's text is used as the failure message when the prefix does not match.
			assertTrue(failure.getCause().getMessage().startsWith("The app state database cannot be created"), failure.getCause().toString());
		}
	}
}
