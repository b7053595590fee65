/*
 * Stands in for the app server in tests. The constructor makes a temporary folder the local
 * repository and switches the execution mode to APPSERVER. `store` writes process XML into that
 * folder, and `location` addresses the same files as "//Local/…" paths. `open` builds a web app
 * and registers a session whose id is remembered. `run` then executes a stored process for that
 * session, passing its user and id through a ServerProcessContext. `close` clears the registered
 * sessions and app states, restores command-line mode and resets the repository setting, so the
 * next test starts from the same state.
 */
package com.elnoza.operator.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.test.Licences;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.WebAppProcess;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.backend.AppSessionManager;
import com.solrevex.SolreVex;
import com.solrevex.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ParameterService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The least of the app server the backend operators need: execution mode APPSERVER, web apps
 * stored in the local repository, sessions registered with AppSessionManager, and processes run
 * for a session with a ServerProcessContext carrying the user and the session id.
 */
final class AppServer implements AutoCloseable {

	private final Path repository;
	/**
	 * Records the id each session was opened with, because `run` has to pass it into the process
	 * context.
	 */
	private final java.util.Map<WebAppSession, String> sessionIds = new java.util.HashMap<>();
	/** The process run last, e.g. to read its macros. */
	WebAppProcess lastProcess;

	/** Serves the web apps stored in the folder, which becomes the local repository. */
	AppServer(Path repository) throws Exception {
		this.repository = repository;
		Launcher.startPlugins();
		// Pointing the repository setting at the folder is what lets "//Local/" locations resolve
		// to files written by `store`.
		ParameterService.setParameterValue("solrevex.repository", repository.toString());
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.APPSERVER);
	}

	/** Stores a process under the path (without ".process") in the local repository. */
	AppServer store(String path, String processXml) throws Exception {
		Path file = repository.resolve(path + ".process");
		// Nested paths such as "shop/app" need their folders to exist before the file is written.
		Files.createDirectories(file.getParent());
		Files.writeString(file, processXml);
		// Returns the server so that several stores can be chained.
		return this;
	}

	static RepositoryLocation location(String path) {
		return new RepositoryLocation("//Local/" + path);
	}

	static WebAuthenticationObject user(String name, String... roles) {
		// The final `true` is the flag that AppStateTest sets to false for its guest user, whose
		// login then fails.
		return new WebAuthenticationObject(name, new HashSet<>(Arrays.asList(roles)), true);
	}

	/** Builds the web app stored at the path (its process needs the licence) and opens a session. */
	WebAppSession open(String appPath, String sessionId, WebAuthenticationObject user) throws Exception {
		// The licence is valid only while the app is built and the session registered. The finally
		// block resets it even when building fails.
		Licences.markValid(WebAppXml.PRODUCT);
		try {
			WebApp app = WebApp.from(location(appPath), user);
			WebAppSession session = AppSessionManager.registerSession(app, sessionId, user);
			sessionIds.put(session, sessionId);
			return session;
		} finally {
			Licences.reset(WebAppXml.PRODUCT);
		}
	}

	/** Runs the stored process for the session, as the server runs a web app's process. */
	IOContainer run(WebAppSession session, String processPath, IOObject... inputs) throws Exception {
		WebAppProcess process = new WebAppProcess((ProcessEntry) location(processPath).locateEntry(), session, session.getWebApp());
		// Kept before the run starts, so tests can read the process's macros afterwards, and also
		// after a run that throws.
		lastProcess = process;
		// The process context is wrapped, not replaced. A session that was never opened through
		// this server gets the id "unregistered".
		process.setContext(new ServerProcessContext(process.getContext(), session.getAuthenticationObject(), sessionIds.getOrDefault(session, "unregistered"), null));
		return process.run(new IOContainer(inputs));
	}

	@Override
	public void close() {
		// Sessions and app states sit in shared managers that outlive the test, so both are
		// cleared here.
		AppSessionManager.clearAll();
		com.elnoza.webapp.backend.AppStateManager.clearAll();
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.COMMAND_LINE);
		ParameterService.setParameterValue("solrevex.repository", "");
	}
}
