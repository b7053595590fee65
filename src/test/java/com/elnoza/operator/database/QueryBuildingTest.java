package com.elnoza.operator.database;

import static com.elnoza.operator.database.DatabaseTestSupport.licensed;
import static com.elnoza.operator.database.DatabaseTestSupport.sql;
import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Queries built by the query-building operators inside Define Query, run by Query Database; each
 * checked against the rows SQL gives.
 */
class QueryBuildingTest {

	private static final String Q = "com.elnoza.operator.database.query.";

	@BeforeEach
	void tables() throws Exception {
		DatabaseTestSupport.defineConnection();
		sql("DROP TABLE IF EXISTS sale", "CREATE TABLE sale (id INTEGER, shop VARCHAR(10), amount REAL)",
				"INSERT INTO sale VALUES (1, 'north', 10), (2, 'south', 20), (3, 'north', 30), (4, 'east', 5), (5, 'south', 40)");
		licensed(true);
	}

	@AfterEach
	void unlicensed() throws Exception {
		licensed(false);
	}

	private static String op(String name, String className, String content) {
		return "<operator name='" + name + "' class='" + Q + className + "'>" + content + "</operator>";
	}

	private static String connect(String from, String fromPort, String to, String toPort) {
		return "<connect " + (from == null ? "" : "from_op='" + from + "' ") + "from_port='" + fromPort + "' "
				+ (to == null ? "" : "to_op='" + to + "' ") + "to_port='" + toPort + "'/>";
	}

	/** Runs the inner operators in Define Query, the last one's query output the query object. */
	private static List<String> run(String inner) throws Exception {
		String process = "<process><operator name='define' class='com.elnoza.operator.database.DefineDatabaseQueryOperator'>"
				+ "<parameter key='database_connection' value='pg'/><process>" + inner + "</process></operator>"
				+ "<operator name='query' class='com.elnoza.operator.database.QueryDatabaseOperator'><parameter key='database_connection' value='pg'/></operator>"
				+ connect("define", "query object", "query", "query object") + connect("query", "result", null, "result 1") + "</process>";
		ExampleSet result = (ExampleSet) runOn(process).getElementAt(0);
		List<String> rows = new ArrayList<>();
		for (Example example : result) {
			StringBuilder row = new StringBuilder();
			for (Attribute attribute : result.getAttributes()) {
				row.append(row.length() > 0 ? "," : "").append(attribute.getName()).append('=').append(example.getValueAsString(attribute));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void filtersOrdersAndLimitsATable() throws Exception {
		assertEquals(List.of("id=5,shop=south,amount=40", "id=3,shop=north,amount=30"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("filter", "FilterRowsOperator", "<parameter key='use_text_condition' value='false'/><process>"
								+ op("cond", "conditions.ConditionOperator", "<parameter key='column_name' value='amount'/>"
										+ "<parameter key='condition_type_all' value='5'/><parameter key='condition_value' value='15'/>")
								+ connect(null, "query 1", "cond", "query") + connect("cond", "condition", null, "condition") + "</process>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='amount.descending'/></enumeration>")
						+ op("limit", "LimitOperator", "<parameter key='max_number_of_rows' value='2'/>")
						+ connect("use", "query output", "filter", "query") + connect("filter", "query", "order", "query input")
						+ connect("order", "query output", "limit", "query input") + connect("limit", "query output", null, "query object")));
	}
}
