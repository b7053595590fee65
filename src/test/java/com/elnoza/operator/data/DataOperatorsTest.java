/*
 * Runs the toolkit's data operators as processes on CSV inputs and checks their output columns.
 * Set operations are run by ProcessRunner.run with this test's folder; generators and collection
 * inputs go through runOn. The set operations key on the id attribute through BY_ID, and
 * discretization is driven by a specification set. The assertion operator needs the licence, which
 * is switched off again after each test.
 */
package com.elnoza.operator.data;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.elnoza.test.Toolkit;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataOperatorsTest {

	/**
	 * A fresh folder per test, where ProcessRunner.run places the CSV inputs.
	 */
	@TempDir
	Path folder;

	@AfterEach
	void unlicensed() throws Exception {
		Toolkit.licensed(false);
	}

	/**
	 * Selects only the id attribute, so rows are matched by id alone.
	 */
	private static final String BY_ID = param("attribute_filter_type", "single") + param("attribute", "id");

	/**
	 * Casts the output at index, where index 0 is result 1.
	 */
	private static ExampleSet set(IOContainer result, int index) {
		return (ExampleSet) result.getElementAt(index);
	}

	@Test
	void setMinusDropsRowsWhoseKeyIsInAnySubtrahend() throws Exception {
		// Inputs 2 and 3 both feed subtrahend ports, so a row is dropped when its id appears in
		// either one.
		String process = "<process>" + op("minus", "data.transformation.SetMinusOperator", BY_ID)
				+ connect("", "input 1", "minus", "input set") + connect("", "input 2", "minus", "subtrahend set 1")
				+ connect("", "input 3", "minus", "subtrahend set 2") + connect("minus", "result set", "", "result 1")
				+ connect("minus", "original set", "", "result 2") + "</process>";
		// Ids 4,1,2,3 minus {2,9} and {4} leave 1 and 3, with their v values a and c; the original
		// output keeps all four rows.
		IOContainer result = run(folder, process, csv("id,v", "4,d", "1,a", "2,b", "3,c"), csv("id,w", "2,x", "9,y"), csv("id", 4));
		assertEquals(List.of("1", "3"), column(set(result, 0), "id"));
		assertEquals(List.of("a", "c"), column(set(result, 0), "v"));
		assertEquals(4, set(result, 1).size());
		// A numeric id against a nominal id is refused rather than compared.
		UserError differentType = assertThrows(UserError.class, () -> run(folder, process, csv("id", 1), csv("id", "a"), csv("id", 1)));
		assertEquals("toolkit.set_minus.different_types", differentType.getErrorIdentifier());
	}

	@Test
	void differenceKeepsRowsWhoseKeyIsInOnlyOneSet() throws Exception {
		String process = "<process>" + op("difference", "data.transformation.DifferenceOperator", BY_ID)
				+ connect("", "input 1", "difference", "example set") + connect("", "input 2", "difference", "example set 1")
				+ connect("difference", "result set", "", "result 1") + "</process>";
		// Ids {1,2,3} and {3,4,2} share 2 and 3, which leaves 1 from the first set and 4 from the
		// second.
		IOContainer result = run(folder, process, csv("id,v", "1,a", "2,b", "3,c"), csv("id,v", "3,z", "4,y", "2,x"));
		// the result holds the selected attributes only
		assertEquals(List.of("1", "4"), column(set(result, 0), "id"));
		assertEquals(1, set(result, 0).getAttributes().size());
	}

	@Test
	void differenceDropsEveryDuplicateOfAKeyInBothSets() throws Exception {
		String process = "<process>" + op("difference", "data.transformation.DifferenceOperator", BY_ID)
				+ connect("", "input 1", "difference", "example set") + connect("", "input 2", "difference", "example set 1")
				+ connect("difference", "result set", "", "result 1") + "</process>";
		// Since 2 occurs in both sets, both copies of 2 in the first set are dropped, leaving only
		// 1.
		assertEquals(List.of("1"), column(set(run(folder, process, csv("id", 2, 1, 2), csv("id", 2)), 0), "id"));
	}

	@Test
	void intersectKeepsRowsWhoseKeyIsInAllSets() throws Exception {
		String process = "<process>" + op("intersect", "data.transformation.IntersectOperator", BY_ID)
				+ connect("", "input 1", "intersect", "example set") + connect("", "input 2", "intersect", "example set 1")
				+ connect("intersect", "example set output", "", "result 1") + connect("intersect", "example set 1", "", "result 2") + "</process>";
		// Ids {1,2,3,5} and {3,4,2,2} share 2 and 3. The second output keeps the second set's
		// duplicates, and its expected order 2,2,3 differs from the input order, so rows are
		// expected ordered by key.
		IOContainer result = run(folder, process, csv("id,v", "1,a", "2,b", "3,c", "5,e"), csv("id,w", "3,z", "4,y", "2,x", "2,u"));
		assertEquals(List.of("2", "3"), column(set(result, 0), "id"));
		assertEquals(List.of("b", "c"), column(set(result, 0), "v"));
		assertEquals(List.of("2", "2", "3"), column(set(result, 1), "id"));
	}

	@Test
	void anEmptySetTakesPartInDifferenceAndIntersection() throws Exception {
		String difference = "<process>" + op("difference", "data.transformation.DifferenceOperator", BY_ID)
				+ connect("", "input 1", "difference", "example set") + connect("", "input 2", "difference", "example set 1")
				+ connect("difference", "result set", "", "result 1") + "</process>";
		// With an empty first set, every key of the second set occurs only once, so 2 and 1 both
		// come out, ordered as 1,2.
		assertEquals(List.of("1", "2"), column(set(run(folder, difference, csv("id"), csv("id", 2, 1)), 0), "id"));
		String intersect = "<process>" + op("intersect", "data.transformation.IntersectOperator", BY_ID)
				+ connect("", "input 1", "intersect", "example set") + connect("", "input 2", "intersect", "example set 1")
				+ connect("intersect", "example set output", "", "result 1") + "</process>";
		// Nothing can be in every set when one of them is empty.
		assertEquals(0, set(run(folder, intersect, csv("id", 1, 2), csv("id")), 0).size());
		// the smaller set's output is not connected: the sweep still moves on through it
		assertEquals(List.of("2", "3"), column(set(assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> run(folder, intersect, csv("id", 1, 2, 3, 4), csv("id", 3, 2))), 0), "id"));
	}

	@Test
	void discretizesBySpecificationRows() throws Exception {
		// Each specification row gives an attribute name, its lower and upper limits and the
		// number of equal-width bins between them.
		String process = "<process>" + op("bins", "data.transformation.DiscretizeBySpecificationData",
				param("attribute_name_attribute", "name") + param("lower_limit_attribute", "low") + param("upper_limit_attribute", "high")
						+ param("number_of_bins_attribute", "bins") + param("bin_name_schema", "LONG") + param("bin_interval_format", "0.#")
						+ param("create_bin_above_upper_limit", true))
				+ connect("", "input 1", "bins", "example set input") + connect("", "input 2", "bins", "specification set")
				+ connect("bins", "example set output", "", "result 1") + "</process>";
		// For a, limits 0 to 10 with 4 bins give a width of 2.5: 1 goes to bin1, 4 to bin2, and 12
		// to bin5, the extra bin above 10. For b, limits 0 to 20 with 2 bins give a width of 10: 5
		// goes to bin1, and 30 to bin3 above 20.
		String[] data = { csv("a,b,c", "1,5,7", "4,-1,7", "12,30,7"), csv("name,low,high,bins", "a,0,10,4", "b,0,20,2") };
		ExampleSet binned = set(run(folder, process, data), 0);
		assertEquals(List.of("bin1 [0 - 2.5)", "bin2 [2.5 - 5)", "bin5 [10 - \u221e)"), column(binned, "a"));
		// below the lowest limit without a bin for it: missing
		assertEquals(List.of("bin1 [0 - 10)", "?", "bin3 [20 - \u221e)"), column(binned, "b"));
		// c has no specification row and is left unchanged.
		assertEquals(List.of("7", "7", "7"), column(binned, "c"));
		// the default names (SHORT), and the filter leaving b out
		ExampleSet onlyA = set(run(folder, process.replace(param("bin_name_schema", "LONG"), param("attribute_filter_type", "single") + param("attribute", "a")),
				data), 0);
		// Short names are just binN; b is outside the filter and keeps its raw values.
		assertEquals(List.of("bin1", "bin2", "bin5"), column(onlyA, "a"));
		assertEquals(List.of("5", "-1", "30"), column(onlyA, "b"));
		// The NUMBER schema gives only the bin index as the value.
		assertEquals(List.of("1", "2", "5"), column(set(run(folder, process.replace("LONG", "NUMBER"), data), 0), "a"));
	}

	@Test
	void generatesAnEmptyExampleSetOfTheListedAttributes() throws Exception {
		// Each list entry maps an attribute name to its value type name.
		String process = "<process>" + op("empty", "data.generation.GenerateEmptyDatasetOperator",
				"<list key='attributes'><parameter key='name' value='nominal'/><parameter key='size' value='real'/></list>")
				+ connect("empty", "example set output", "", "result 1") + "</process>";
		// runOn runs the process without any input sets.
		ExampleSet empty = set(runOn(process), 0);
		assertEquals(0, empty.size());
		List<String> attributes = new ArrayList<>();
		for (Iterator<Attribute> iterator = empty.getAttributes().allAttributes(); iterator.hasNext();) {
			Attribute attribute = iterator.next();
			// VALUE_TYPE_NAMES is indexed by the attribute's value type, giving names such as
			// nominal or real.
			attributes.add(attribute.getName() + ":" + Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
		}
		assertEquals(List.of("name:nominal", "size:real"), attributes);
	}

	@Test
	void generatesSequenceData() throws Exception {
		// Four values from 2.5 with increment -1 give 2.5, 1.5, 0.5 and -0.5. The second generator
		// turns off the sequence attribute, so it yields three rows with no attributes.
		String process = "<process>" + sequence("seq", 4, 2.5, "s").replace("</operator>", param("increment", -1) + "</operator>")
				+ op("rows", "data.generation.GenerateSequenceDataOperator", param("number_of_examples", 3) + param("create_sequence_attribute", false))
				+ connect("seq", "example set", "", "result 1") + connect("rows", "example set", "", "result 2") + "</process>";
		IOContainer result = runOn(process);
		assertEquals(List.of("2.5", "1.5", "0.5", "-0.5"), column(set(result, 0), "s"));
		assertEquals(3, set(result, 1).size());
		assertEquals(0, set(result, 1).getAttributes().size());
	}

	/**
	 * Compares input 1 to input 2 and has no outputs; a mismatch surfaces only as a UserError.
	 */
	private static final String ASSERT = "<process>" + op("assert", "assertions.AssertEqualityOperator", "")
			+ connect("", "input 1", "assert", "object") + connect("", "input 2", "assert", "compare to object") + "</process>";

	@Test
	void assertsEqualityOfExampleSetsAndOtherObjects() throws Exception {
		Toolkit.licensed(true);
		// Equal sizes with one differing value report a value mismatch, while differing row counts
		// report a size mismatch.
		assertDoesNotThrow(() -> run(folder, ASSERT, csv("a,b", "1,x", "2,y"), csv("a,b", "1,x", "2,y")));
		UserError values = assertThrows(UserError.class, () -> run(folder, ASSERT, csv("a,b", "1,x", "2,y"), csv("a,b", "1,x", "3,y")));
		assertEquals("toolkit.data_sets_are_not_equal", values.getErrorIdentifier());
		UserError size = assertThrows(UserError.class, () -> run(folder, ASSERT, csv("a", 1, 2), csv("a", 1)));
		assertEquals("toolkit.data_sets_are_not_equal_in_size", size.getErrorIdentifier());

		// Two empty collections count as equal, but a collection compared with an ExampleSet fails
		// on the class check.
		IOObjectCollection<ExampleSet> empty = new IOObjectCollection<>();
		assertDoesNotThrow(() -> runOn(ASSERT, empty, new IOObjectCollection<ExampleSet>()));
		UserError kind = assertThrows(UserError.class, () -> runOn(ASSERT, empty, set(runOn(
				"<process>" + sequence("s", 1, 1, "x") + connect("s", "example set", "", "result 1") + "</process>"), 0)));
		assertEquals("toolkit.objects_not_same_class", kind.getErrorIdentifier());
	}

	@Test
	void refusesToAssertWithoutLicence() {
		// Fails with the licence error even though the two sets are equal.
		UserError error = assertThrows(UserError.class, () -> run(folder, ASSERT, csv("a", 1), csv("a", 1)));
		assertEquals("toolkit.license_exceeded_functionality", error.getErrorIdentifier());
	}
}
