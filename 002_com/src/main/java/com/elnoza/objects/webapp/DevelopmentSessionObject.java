/*
 * Wraps the state of a DevelopmentSession in a DevelopmentSessionPayload so it can travel as a
 * result object and be converted to and from JSON. The public two-argument constructor takes a
 * snapshot of the session's app location, variables, session objects, app objects and
 * authentication, along with a storage location. getSession builds a new session from that
 * payload. toJson and fromJson let JsonResultObject store the object as a JSON string and later
 * recreate it through the no-argument constructor.
 */
package com.elnoza.objects.webapp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.DevelopmentSessionPayload;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.WebAppException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.stream.Collectors;

public class DevelopmentSessionObject extends ResultObjectAdapter implements JsonResultObject.JsonPayloadResolver {

	protected static final long serialVersionUID = -218253199958092589L;
	private DevelopmentSessionPayload payload;

	/**
	 * JsonResultObject calls newInstance on this class to get a resolver, which needs this public
	 * no-argument constructor; that instance has no payload and serves only to call fromJson.
	 */
	public DevelopmentSessionObject() {
		super();
	}

	/**
	 * Used by fromJson to wrap a payload read from JSON.
	 */
	private DevelopmentSessionObject(DevelopmentSessionPayload payload) {
		super();
		this.payload = payload;
	}

	public DevelopmentSessionObject(RepositoryLocation webAppLocation, DevelopmentSession developmentSession) {
		super();
		// Each collection becomes a name-to-value map via Collectors.toMap, which throws if a name
		// repeats or a getter returns null. The session's own app location is passed first, and
		// the webAppLocation argument is passed last, as the storage location.
		this.payload = new DevelopmentSessionPayload(developmentSession.getWebApp().getAppRepositoryLocation().getAbsoluteLocation(),
				developmentSession.getVariables().stream().collect(Collectors.toMap(v -> v, developmentSession::getVariable)),
				developmentSession.getSessionObjects().stream().collect(Collectors.toMap(s -> s, developmentSession::getSessionObject)),
				developmentSession.getAppObjects().stream().collect(Collectors.toMap(s -> s, developmentSession::getAppObject)),
				developmentSession.getAuthenticationObject(), webAppLocation.getAbsoluteLocation());
	}

	/**
	 * Parses the stored absolute location string again on every call.
	 */
	public RepositoryLocation getWebAppLocation() throws UserError {
		return RepositoryLocation.getRepositoryLocation(payload.getWebAppLocation(), null);
	}

	public Map<Variable, String> getVariables() {
		return payload.getVariables();
	}

	public Map<String, IOObject> getSessionObjects() {
		return payload.getSessionObjects();
	}

	public Map<String, IOObject> getAppObjects() {
		return payload.getAppObjects();
	}

	public DevelopmentSession getSession() throws UserError, WebAppException, OperatorException {
		DevelopmentSession session = new DevelopmentSession(WebApp.from(RepositoryLocation.getRepositoryLocation(payload.getWebAppLocation(), null)),
				payload.getAuthentication());
		// Variables, session objects and app objects are replayed in that order onto a newly built
		// session, so each call returns a separate session.
		payload.getVariables().forEach(session::setVariable);
		payload.getSessionObjects().forEach(session::setSessionObject);
		payload.getAppObjects().forEach(session::setAppObject);
		return session;
	}

	public String getStorageLocation() {
		return payload.getStorageLocation();
	}

	@Override
	public IOObject fromJson(String data) {
		try {
			// On a read failure the stack trace is printed and null is returned, so even
			// JsonResultObject.getDataOrFail gives null rather than an exception for bad JSON.
			return new DevelopmentSessionObject((DevelopmentSessionPayload) getMapper().reader().forType(DevelopmentSessionPayload.class).readValue(data));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toJson() {
		try {
			// A failure is rethrown unchecked, so JsonResultObject never stores null as its data.
			return getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(payload);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

}
