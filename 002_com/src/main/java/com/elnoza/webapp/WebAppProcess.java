/*
 * Runs a web-app process from a repository entry and holds session objects keyed by type name in a
 * private map. The constructor registers the given session under WebAppSession's class name and
 * points the process location and accessor at the entry. The process also keeps a reference to its
 * WebApp.
 */
package com.elnoza.webapp;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of SolreVex process for web apps that supports the WebAppSession.
 * 
 *
 */
public class WebAppProcess extends com.solrevex.Process implements SessionProvider {

	private Map<String, Object> sessionMap = new HashMap<>();
	private WebApp webApp;

	public WebAppProcess(final ProcessEntry processEntry, final Session session, final WebApp webApp) throws IOException, XMLException, RepositoryException {
		super(processEntry.retrieveXML());
		this.webApp = webApp;

		// resurfacing the session data for correct handling within processes
		setSession(WebAppSession.class.getName(), session);

		// Both the location and the accessor come from the entry, so the process resolves relative
		// paths against its own repository place.
		setProcessLocation(new RepositoryProcessLocation(processEntry.getLocation()));
		setRepositoryAccessor(processEntry.getLocation().getAccessor());

	}

	@Override
	public void setSession(final String sessionType, final Object session) {
		sessionMap.put(sessionType, session);
	}

	@Override
	public Object getSession(final String sessionType) {
		return sessionMap.get(sessionType);
	}

	@Override
	public Map<String, Object> getSessionsMap() {
		// The view is read-only but not a copy, so later setSession calls show through it.
		return Collections.unmodifiableMap(sessionMap);
	}

	public WebApp getWebApp() {
		return this.webApp;
	}


	/**
	 * The body is left empty so that breakpoints never halt a web-app process.
	 */
	public void pause(Operator op, IOContainer data, int position) {
		// breakpoints are ignored for web app processes
	}

}
