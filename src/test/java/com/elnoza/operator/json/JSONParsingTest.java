/*
 * Checks the JSON parse operators end to end. process builds one specification for the whole
 * document and one scoped to its items array, and names the typed properties each extracts in UTC.
 * It then feeds both into whichever parse operator a test passes in. The parser's two example set
 * outputs become results 1 and 2: one holds the root properties, the other one row per item. rows
 * flattens a set into text for comparison, and the licence is switched on before and off after
 * every test.
 */
package com.elnoza.operator.json;

import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.test.ProcessRunner;
import com.elnoza.test.WebServer;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONParsingTest {

	/**
	 * Item b has a null n and no t, so the tests expect both to come out missing: ? for n and NaN
	 * for the raw value of t.
	 */
	private static final String DOCUMENT = "{\"source\":\"shop\",\"items\":[{\"name\":\"a\",\"n\":3,\"t\":\"2020-01-02 03:04:05\"},"
			+ "{\"name\":\"b\",\"n\":null}],\"total\":2.5}";
	/** 2020-01-02 03:04:05 UTC */
	private static final long TIME = 1577934245000L;

	@TempDir
	Path folder;

	@BeforeEach
	void licensed() throws Exception {
		WebServer.licensed(true);
	}

	@AfterEach
	void unlicensed() throws Exception {
		WebServer.licensed(false);
	}

	/**
	 * Creates a specification of the document and one scoped to its items, extracts source and
	 * total into the first and name, n and t into the second, then parses with the given operator
	 * ("parse").
	 */
	private static String process(String parseOperator, String... connections) {
		// Connection order decides the outputs. Root feeds parse specifications 1 and items feeds
		// 2, so example set 1 holds source and total and example set 2 the item properties. Extra
		// connections are appended just before the closing tag.
		StringBuilder xml = new StringBuilder("<process>"
				+ "<operator name='new root' class='com.elnoza.operator.json.specifications.CreateJSONParseSpecificationOperator'/>"
				+ "<operator name='new items' class='com.elnoza.operator.json.specifications.CreateJSONParseSpecificationOperator'>"
				+ "<parameter key='scope' value='items'/></operator>"
				+ "<operator name='root' class='com.elnoza.operator.json.specifications.ExtractJSONPropertiesOperator'>"
				+ "<list key='extract_properties'><parameter key='source' value='source.polynominal'/><parameter key='total' value='total.real'/></list>"
				+ "<parameter key='time zone' value='UTC'/></operator>"
				+ "<operator name='items' class='com.elnoza.operator.json.specifications.ExtractJSONPropertiesOperator'>"
				+ "<list key='extract_properties'><parameter key='name' value='name.polynominal'/><parameter key='n' value='n.integer'/>"
				+ "<parameter key='t' value='t.date_time'/></list><parameter key='time zone' value='UTC'/></operator>" + parseOperator
				+ "<connect from_op='new root' from_port='parse specification' to_op='root' to_port='parse specifications 1'/>"
				+ "<connect from_op='new items' from_port='parse specification' to_op='items' to_port='parse specifications 1'/>"
				+ "<connect from_op='root' from_port='parse specifications 1' to_op='parse' to_port='parse specifications 1'/>"
				+ "<connect from_op='items' from_port='parse specifications 1' to_op='parse' to_port='parse specifications 2'/>"
				+ "<connect from_op='parse' from_port='example set 1' to_port='result 1'/>"
				+ "<connect from_op='parse' from_port='example set 2' to_port='result 2'/>");
		for (String connection : connections) {
			xml.append(connection);
		}
		return xml.append("</process>").toString();
	}

	/**
	 * Writes every attribute as name=value followed by a space and ends each example with a
	 * semicolon, so the root row reads source=shop total=2.5 ;. For t it prints the numeric value
	 * through String.valueOf instead. A date therefore compares as its millisecond count written
	 * as a double, and a missing date shows as NaN, while other missing values print as ?.
	 */
	private static String rows(ExampleSet set) {
		Attributes attributes = set.getAttributes();
		StringBuilder rows = new StringBuilder();
		for (Example example : set) {
			attributes.allAttributes().forEachRemaining(a -> rows.append(a.getName()).append('=')
					.append(a.getName().equals("t") ? String.valueOf(example.getValue(a)) : example.getValueAsString(a)).append(' '));
			rows.append(';');
		}
		return rows.toString();
	}

	/**
	 * Every call overwrites the same doc.json in the per-test folder, which suffices because each
	 * run parses one document at a time.
	 */
	private File file(String text) throws Exception {
		return Files.writeString(folder.resolve("doc.json"), text).toFile();
	}

	@Test
	void parsesAFileWithExtractedProperties() throws Exception {
		IOContainer results = runOn(process("<operator name='parse' class='com.elnoza.operator.json.parsing.ParseJSONFileOperator'>"
				+ "<parameter key='file' value='" + file(DOCUMENT) + "'/></operator>"));

		assertEquals("source=shop total=2.5 ;", rows((ExampleSet) results.getElementAt(0)));
		// Casting TIME to double makes the expected text match the way rows prints t.
		assertEquals("name=a n=3 t=" + (double) TIME + " ;name=b n=? t=NaN ;", rows((ExampleSet) results.getElementAt(1)));
	}

	@Test
	void parsesAFileObject() throws Exception {
		// No file parameter is given here; the file object arrives through input 1 on the parser's
		// file object port, and only the item count is checked.
		IOContainer results = runOn(process("<operator name='parse' class='com.elnoza.operator.json.ParseJSONFileOperator'/>",
				"<connect from_port='input 1' to_op='parse' to_port='file object'/>"), new SimpleFileObject(file(DOCUMENT)));

		assertEquals("source=shop total=2.5 ;", rows((ExampleSet) results.getElementAt(0)));
		assertEquals(2, ((ExampleSet) results.getElementAt(1)).size());
	}

	@Test
	void parsesTheJSONOfEachExample() throws Exception {
		// Two rows pair a real id with a JSON text. The second document has no total and an item
		// without t, which tests missing values across rows.
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "id", "json" }, new int[] { Ontology.REAL, Ontology.POLYNOMINAL });
		creator.setValue("id", 1);
		creator.setValue("json", DOCUMENT);
		creator.commit();
		creator.setValue("id", 2);
		creator.setValue("json", "{\"source\":\"web\",\"items\":[{\"name\":\"c\",\"n\":4}]}");
		creator.commit();

		IOContainer results = runOn(process("<operator name='parse' class='com.elnoza.operator.json.parsing.ParseJSONDataOperator'>"
				+ "<parameter key='attribute' value='json'/><parameter key='keep_example_set' value='true'/></operator>",
				"<connect from_port='input 1' to_op='parse' to_port='example set'/>"), creator.finish());

		// With keep_example_set true, the root row also carries id while the json column is
		// absent, and the second row's total is missing. The items of both documents are gathered
		// in row order into one set: a, b and then c.
		assertEquals("source=shop total=2.5 id=1 ;source=web total=? id=2 ;", rows((ExampleSet) results.getElementAt(0)));
		assertEquals("name=a n=3 t=" + (double) TIME + " ;name=b n=? t=NaN ;name=c n=4 t=NaN ;", rows((ExampleSet) results.getElementAt(1)));
	}

	@Test
	void failsWithItsOwnErrors() throws Exception {
		String parseFile = "<operator name='parse' class='com.elnoza.operator.json.parsing.ParseJSONFileOperator'><parameter key='file' value='";
		// A malformed document surfaces as an OperatorException whose message is the error key.
		// The other two failures are UserError with an identifier, and the date failure is also
		// tied to the operator named parse.
		OperatorException malformed = assertThrows(OperatorException.class,
				() -> runOn(process(parseFile + file("{\"source\":}") + "'/></operator>")));
		assertEquals("web_automation.illegal_json", malformed.getMessage());

		UserError wrongDate = assertThrows(UserError.class,
				() -> runOn(process(parseFile + file("{\"items\":[{\"t\":\"yesterday\"}]}") + "'/></operator>")));
		assertEquals("web_automation.wrong_date_format", wrongDate.getErrorIdentifier());
		assertEquals("parse", wrongDate.getOperator().getName());

		// The set has only a text column while the operator is told to read json, which yields
		// attribute_missing.
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "text" }, new int[] { Ontology.POLYNOMINAL });
		creator.setValue("text", "{}");
		creator.commit();
		UserError missing = assertThrows(UserError.class,
				() -> runOn(process("<operator name='parse' class='com.elnoza.operator.json.parsing.ParseJSONDataOperator'>"
						+ "<parameter key='attribute' value='json'/></operator>", "<connect from_port='input 1' to_op='parse' to_port='example set'/>"),
						creator.finish()));
		assertEquals("web_automation.json.attribute_missing", missing.getErrorIdentifier());
	}

	@Test
	void theLauncherPrintsAStoredSpecificationAsItsText() throws Exception {
		String output = ProcessRunner.launch(folder, null, "<process><operator name='new' class='com.elnoza.operator.json.specifications.CreateJSONParseSpecificationOperator'>"
				+ "<parameter key='scope' value='items'/></operator><connect from_op='new' from_port='parse specification' to_port='result 1'/></process>");
		// The output is passed as the assertion message, so a failure shows what the launcher
		// printed.
		assertTrue(output.contains("Current Path: [items]\n"), output);
	}

	@Test
	void refusesWithoutLicence() throws Exception {
		WebServer.licensed(false);
		// Each operator runs alone, with no parameters or inputs, and must still refuse with the
		// licence error.
		for (String operator : new String[] { "json.parsing.ParseJSONFileOperator", "json.ParseJSONFileOperator", "json.parsing.ParseJSONDataOperator",
				"rest.SendJSONRequestOperator", "rest.SendRequestsFromDataOperator" }) {
			UserError error = assertThrows(UserError.class,
					() -> runOn("<process><operator name='op' class='com.elnoza.operator." + operator + "'/></process>"));
			assertEquals("toolkit.license_exceeded_functionality", error.getErrorIdentifier());
		}
		// the specifications are made and extended unlicensed; only the parsing refuses
		UserError parse = assertThrows(UserError.class, () -> runOn(process("<operator name='parse' class='com.elnoza.operator.json.ParseJSONFileOperator'/>")));
		assertEquals("parse", parse.getOperator().getName());
	}
}
