/*
 * Runs the statement and query operators of this package against a produce table that is dropped
 * and recreated before every test. Results are checked by reading the rows back with direct SQL.
 * Each process is built with operator, which points every operator at the connection named pg. The
 * licence switch is turned off after each test.
 */
package com.elnoza.operator.database;

import static com.elnoza.operator.database.DatabaseTestSupport.licensed;
import static com.elnoza.operator.database.DatabaseTestSupport.rows;
import static com.elnoza.operator.database.DatabaseTestSupport.sql;
import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatementOperatorsTest {

	private static final String OP = "com.elnoza.operator.database.";

	@BeforeEach
	void table() throws Exception {
		DatabaseTestSupport.defineConnection();
		// Dropping the table first gives each test an empty table, so the row lists asserted below
		// hold whatever order the tests run in.
		sql("DROP TABLE IF EXISTS produce", "CREATE TABLE produce (id INTEGER, name VARCHAR(20), price REAL)");
	}

	@AfterEach
	void unlicensed() throws Exception {
		// refusesWithoutLicence never sets the licence itself, so this reset keeps its outcome
		// independent of the test that ran before it.
		licensed(false);
	}

	private static String operator(String name, String className, String parameters) {
		// Parameters are spliced in unescaped, so their text must already be XML-escaped. The
		// tests write SQL quotes as &quot; and the comparison sign as &gt;.
		return "<operator name='" + name + "' class='" + OP + className + "'><parameter key='database_connection' value='pg'/>" + parameters + "</operator>";
	}

	@Test
	void refusesWithoutLicence() {
		UserError error = assertThrows(UserError.class, () -> runOn("<process>"
				+ operator("exec", "ExecuteStatementOperator", "<parameter key='sql_statement' value='DELETE FROM produce'/>") + "</process>"));
		assertEquals("database_extension.license_exceeded_functionality", error.getErrorIdentifier());
	}

	@Test
	void executesAStatementAndQueriesWithParameters() throws Exception {
		licensed(true);
		Launcher.startPlugins();
		// The single ? in the third row takes the one enumeration value, plum, and the macro
		// inserted receives the 3 affected rows. The query binds 2 to id >= ?, which returns ids 2
		// and 3, so example 1 is the plum row.
		Process process = new Process("<process>"
				+ operator("exec", "ExecuteStatementOperator",
						"<parameter key='sql_statement' value='INSERT INTO produce VALUES (1, &quot;apple&quot;, 0.5), (2, &quot;pear&quot;, 0.75), (3, ?, 1.25)'/>"
								+ "<enumeration key='parameters'><parameter value='plum'/></enumeration>"
								+ "<parameter key='affected_row_count_macro' value='inserted'/>")
				+ operator("query", "QueryDatabaseOperator",
						"<parameter key='custom_query' value='SELECT id, name FROM produce WHERE id &gt;= ? ORDER BY id'/>"
								+ "<enumeration key='parameters'><parameter value='2'/></enumeration>")
				+ "<connect from_op='query' from_port='result' to_port='result 1'/></process>");
		ExampleSet result = (ExampleSet) process.run().getElementAt(0);
		assertEquals("3", process.getMacroHandler().getMacro("inserted"));
		assertEquals(2, result.size());
		assertEquals("plum", result.getExample(1).getNominalValue(result.getAttributes().get("name")));
		assertEquals(List.of("1,apple,0.5", "2,pear,0.75", "3,plum,1.25"), rows("SELECT * FROM produce ORDER BY id"));
	}

	@Test
	void keepsAQuestionMarkInAQuotedValue() throws Exception {
		licensed(true);
		// Only the two bare question marks are placeholders. The values 1 and 0.5 fill the first
		// and third columns, while the ? inside the quoted why? stays text, as the stored row
		// 1,why?,0.5 shows.
		runOn("<process>" + operator("exec", "ExecuteStatementOperator",
				"<parameter key='sql_statement' value='INSERT INTO produce VALUES (?, &quot;why?&quot;, ?)'/>"
						+ "<enumeration key='parameters'><parameter value='1'/><parameter value='0.5'/></enumeration>") + "</process>");
		assertEquals(List.of("1,why?,0.5"), rows("SELECT * FROM produce"));
	}
}
