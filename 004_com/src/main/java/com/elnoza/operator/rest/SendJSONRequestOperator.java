/*
 * Sends a request through the base operator and parses the JSON response body into example sets,
 * one for each parse specification input, each delivered on its paired output port. At design
 * time, a transformation rule gives each connected pair's output the example set definition from
 * its specification's meta data. If that meta data is missing or of another kind, the output gets
 * empty example set meta data instead.
 */
package com.elnoza.operator.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Response;

public class SendJSONRequestOperator extends AbstractSendRequestOperator {

	/**
	 * One shared factory for all instances; each response gets its own parser from it.
	 */
	private static JsonFactory JSON_FACTORY = new JsonFactory();
	private NamedOneToOneExtender parseSpecificationExtender;

	public SendJSONRequestOperator(OperatorDescription description) {
		super(description);
		// one example set output per parse specification input
		parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(), getOutputPorts());
		parseSpecificationExtender.start();

		// derive the output meta data from the connected parse specifications
		getTransformer().addRule(() -> {
			for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
				if (pair.getInputPort().isConnected()) {
					MetaData data = pair.getInputPort().getMetaData();
					if (data != null && data instanceof JSONParserSpecificationMetaData) {
						// The meta data is cloned before its example set definition is read, so
						// the input port's instance is not the object handed on.
						JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) data.clone();
						pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
					} else {
						// Connected pairs without parse specification meta data still get empty
						// example set meta data, while unconnected pairs get nothing delivered.
						pair.getOutputPort().deliverMD(new ExampleSetMetaData());
					}
				}
			}
		});
	}

	@Override
	protected void processResponseBody(Response response) throws IOException, OperatorException {
		List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);
		// Try-with-resources closes the parser after parsing, even when parsing fails.
		try (JsonParser jsonParser = JSON_FACTORY.createParser(response.body().byteStream())) {
			LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
			// The LinkedHashMap values keep the order in which parseJSON inserted them, and that
			// order is the order in which the list is delivered.
			parseSpecificationExtender.deliver(new LinkedList<>(sets.values()));
		} catch (JsonParseException e) {
			throw new OperatorException("web_automation.illegal_json", null, new Object[0]);
		} catch (IOException e) {
			throw new OperatorException("web_automation.json.io_error", null, new Object[0]);
		} catch (UserError e) {
			// Attaches this operator to the user error before rethrowing it.
			e.setOperator(this);
			throw e;
		}
	}

}
