/*
 * Runs the meta data checks of the Send Requests From Data operator without executing it. check
 * applies every precondition of the "example set" input port to the given meta data and returns
 * the messages the port holds afterwards. The test first gets a missing connection attribute, then
 * a connection attribute of the wrong type. Finally it passes the meta data through the operator's
 * transformer and reads the attributes on the output port.
 */
package com.elnoza.process.ports.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The meta data rules of Send Requests From Data: the URL and connection attributes must be
 * nominal, and the output gains the code and body attributes named by the parameters.
 */
class RequestsFromDataMetaDataTest {

	private static List<String> check(Operator operator, ExampleSetMetaData metaData) {
		// The preconditions return nothing, so their findings are read back from the port's error
		// list once all have run.
		InputPort port = operator.getInputPorts().getPortByName("example set");
		for (Precondition precondition : port.getAllPreconditions()) {
			precondition.check(metaData);
		}
		List<String> errors = new ArrayList<>();
		for (MetaDataError error : port.getErrors()) {
			errors.add(error.getMessage());
		}
		return errors;
	}

	@Test
	void checksTheNamedAttributesAndAddsTheResultAttributes() throws Exception {
		// code_attribute is set to "url", the name of the URL attribute itself, so the output
		// shows how the code attribute replaces an input attribute of the same name.
		Operator operator = new Process("<process><operator name='send' class='com.elnoza.operator.rest.SendRequestsFromDataOperator'>"
				+ "<parameter key='url_attribute' value='url'/><parameter key='connection_attribute' value='connection'/>"
				+ "<parameter key='code_attribute' value='url'/></operator></process>").getOperator("send");
		ExampleSetMetaData input = new ExampleSetMetaData();
		input.addAttribute(new AttributeMetaData("url", Ontology.STRING));
		input.addAttribute(new AttributeMetaData("other", Ontology.REAL));

		// With only url and other present, the one message is the missing connection attribute;
		// url, a string, passes the nominal check.
		assertEquals("[missing_attribute [connection]]", check(operator, input).toString());
		input.addAttribute(new AttributeMetaData("connection", Ontology.INTEGER));
		List<String> errors = check(operator, input);
		// Other messages may come first, so only the last one is asserted: connection is an
		// integer where nominal is required.
		assertEquals("attribute_has_wrong_type [connection, nominal]", errors.get(errors.size() - 1));

		// receiveMD followed by transformMetaData carries the input meta data to the output port
		// without running the operator.
		operator.getInputPorts().getPortByName("example set").receiveMD(input);
		operator.getTransformer().transformMetaData();
		ExampleSetMetaData output = (ExampleSetMetaData) operator.getOutputPorts().getPortByName("example set").getMetaData();
		List<String> attributes = new ArrayList<>();
		for (AttributeMetaData attribute : output.getAllAttributes()) {
			attributes.add(attribute.getName() + ":" + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()));
		}
		// other and connection keep their order, url moves to the end with the integer type of the
		// code attribute, and Response is the text body attribute, under a name no parameter sets.
		assertEquals("[other:real, connection:integer, url:integer, Response:text]", attributes.toString());
		// The input still has its three attributes, so the transformation left the meta data it
		// was given unchanged.
		assertEquals(3, input.getAllAttributes().size());
	}
}
