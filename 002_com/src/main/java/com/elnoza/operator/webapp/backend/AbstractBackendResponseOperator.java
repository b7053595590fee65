/*
 * Turns the response built by a subclass into a JSON file delivered on the response port. doWork
 * resolves the web app location to an absolute path and combines it with the session id to look up
 * the WebAppSession in AppSessionManager. It then asks the subclass for a StatesResponse through
 * deliverResponse and serializes the result with Jackson. An expired session, exceptions from
 * deliverResponse and serialization errors are all folded into the response as an error instead of
 * being thrown, so a file is delivered even then; in the worst case it is empty.
 */
package com.elnoza.operator.webapp.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidDefinitionException;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.objects.webapp.JsonResultObject;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.backend.AppSessionManager;
import com.elnoza.webapp.backend.SessionEntryKey;
import com.elnoza.webapp.backend.StatesResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryLocation;

/**
 * Requests return a JSON generated from the state response object. This class is the base for all
 * base method that need to return a JSON instead of binary data.
 * 
 */
public abstract class AbstractBackendResponseOperator extends AbstractBackendOperator {

    /**
     * Subclasses read the request JSON from this port in deliverResponse.
     */
    protected InputPort requestBodyInputPort = getInputPorts().createPort("request body file object", FileObject.class);
    private final OutputPort answerFileOutputPort = getOutputPorts().createPort("response file object");

    public AbstractBackendResponseOperator(OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(answerFileOutputPort, FileObject.class);
    }

    @Override
    protected void doWork(String sessionId, WebAuthenticationObject authenticationObject) throws OperatorException {
        // The session key combines this absolute location with the session id, so the same session
        // id used in two web apps maps to two separate sessions.
        String webAppLocation = RepositoryLocation.getRepositoryLocation(getParameterAsString(PARAMETER_WEB_APP_LOCATION), this).getAbsoluteLocation();

        StatesResponse response = new StatesResponse();
        WebAppSession session = AppSessionManager.getSession(new SessionEntryKey(webAppLocation, sessionId));
        // No session is stored for this key, so deliverResponse is not called and only the error
        // response is returned.
        if (session == null) {
            response.status = StatesResponse.StatesResponseStatus.ERROR;
            response.message = "$SESSION_EXPIRED";
        } else {
            try {
                response = deliverResponse(session);
            } catch (Exception e) {
                // The assignment above did not happen, so the failure is recorded on the empty
                // response created before the lookup.
                response.fail(e);
            }
        }

        // serialize response into a json file and return
        ObjectMapper mapper = new ObjectMapper();
        // The module lets Jackson serialize the payloads of JsonResultObject instances held in the
        // response.
        mapper.registerModule(JsonResultObject.JsonPayloadResolver.getObjectMapperModule());

        byte[] result;
        try {
            result = mapper.writeValueAsBytes(response);
        } catch (InvalidDefinitionException definitionException) {
            // With at least four path levels, the field name on the second level names the
            // offending web app object and the description on the fourth level gives its type;
            // shorter paths report the raw exception.
            if (definitionException.getPath().size() >= 4) {
                String objectName = definitionException.getPath().get(1).getFieldName();
                WebAppException unsupportedIOObjectException = new WebAppException(
                        "The WebApp Object \"{0}\" could not be serialized into json format. It has an unsupported type : {1}",
                        definitionException, objectName, definitionException.getPath().get(3).getDescription());
                response.fail(unsupportedIOObjectException);
            } else {
                response.fail(definitionException);
            }

            // The failed response is serialized a second time; this can fail again, so the helper
            // that does not throw is used.
            result = getBytesSafe(response, mapper);
        } catch (JsonProcessingException e) {
            response.fail(e);
            result = getBytesSafe(response, mapper);
        }
        answerFileOutputPort.deliver(new BufferedFileObject(result));
    }

    /**
     * This method returns a byte array from the given {@link StatesResponse} without throwing an
     * exception.
     * 
     * @param response
     *            the response to serialize into a byte array, can't be {@code null}
     * @return a byte array of length zero if an exception occurred or the byte array of the given
     *         {@link StatesResponse}
     */
    private static byte[] getBytesSafe(StatesResponse response, ObjectMapper mapper) {
        byte[] result;
        try {
            result = mapper.writeValueAsBytes(response);
        } catch (JsonProcessingException jsonProcessingException) {
            // An empty array makes the delivered response file empty; the trace is printed rather
            // than rethrown.
            result = new byte[0];
            jsonProcessingException.printStackTrace();
        }
        return result;
    }

    /**
     * Called only with an existing session; any exception it throws is turned into a failed
     * response by doWork.
     */
    protected abstract StatesResponse deliverResponse(WebAppSession session) throws OperatorException;

}
