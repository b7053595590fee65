/*
 * Runs small process XML documents against the pg connection and checks two things: the error each
 * failing database operator raises, and that activeConnections is zero afterwards. Before each
 * test the one-row table thing is recreated and licensing is switched on. Licensing is switched
 * off after each test. query builds a process with a single Query Database operator whose result
 * goes to the process output; the given parameters are placed after the connection parameter.
 */
package com.elnoza.operator.database;

import static com.elnoza.operator.database.DatabaseTestSupport.activeConnections;
import static com.elnoza.operator.database.DatabaseTestSupport.licensed;
import static com.elnoza.operator.database.DatabaseTestSupport.sql;
import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.database.DatabaseManager;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Errors of the database operators: their own error, and no pooled connection kept.
 */
class DatabaseErrorsTest {

	/**
	 * The package prefix is joined to the short class names written into the process XML.
	 */
	private static final String OP = "com.elnoza.operator.database.";
	private static final String PG = "<parameter key='database_connection' value='pg'/>";

	@BeforeEach
	void table() throws Exception {
		DatabaseTestSupport.defineConnection();
		// The table is dropped and recreated, so each test sees exactly the one row with id 1,
		// whatever earlier runs left behind.
		sql("DROP TABLE IF EXISTS thing", "CREATE TABLE thing (id INTEGER)", "INSERT INTO thing VALUES (1)");
		licensed(true);
	}

	@AfterEach
	void unlicensed() throws Exception {
		licensed(false);
	}

	private static String query(String parameters) {
		return "<process><operator name='query' class='" + OP + "QueryDatabaseOperator'>" + PG + parameters + "</operator>"
				+ "<connect from_op='query' from_port='result' to_port='result 1'/></process>";
	}

	@Test
	void sqlErrorsEndInTheOperatorsErrorAndGiveTheConnectionBack() throws Exception {
		OperatorException wrongTable = assertThrows(OperatorException.class,
				() -> runOn(query("<parameter key='custom_query' value='SELECT * FROM no_such_table'/>")));
		// Only the start is checked, because the message begins with the error key and may carry
		// more text after it.
		assertTrue(wrongTable.getMessage().startsWith("database_extension.sql_caused_error"), wrongTable.getMessage());
		OperatorException wrongStatement = assertThrows(OperatorException.class, () -> runOn("<process><operator name='exec' class='" + OP
				+ "ExecuteStatementOperator'>" + PG + "<parameter key='sql_statement' value='UPDATE thing SET no_such_column = 1'/></operator></process>"));
		assertTrue(wrongStatement.getMessage().startsWith("database_extension.sql_caused_error"), wrongStatement.getMessage());
		// A missing table named only through Use Table inside Define Query must also fail. Here
		// only the exception type is checked.
		assertThrows(OperatorException.class, () -> runOn("<process><operator name='define' class='" + OP + "DefineDatabaseQueryOperator'>" + PG
				+ "<process><operator name='use' class='" + OP + "query.UseTableOperator'><parameter key='table' value='no_such_table'/></operator>"
				+ "<connect from_op='use' from_port='query output' to_port='query object'/></process></operator>"
				+ "<operator name='query' class='" + OP + "QueryDatabaseOperator'>" + PG + "</operator>"
				+ "<connect from_op='define' from_port='query object' to_op='query' to_port='query object'/>"
				+ "<connect from_op='query' from_port='result' to_port='result 1'/></process>"));
		// After all three failures, no pooled connection may still be held.
		assertEquals(0, activeConnections());
		sql("DROP TABLE thing");
	}

	@Test
	void readingTheMetaDataOfACustomQueryGivesTheConnectionBack() throws Exception {
		Launcher.startPlugins();
		Process process = new Process(query("<parameter key='custom_query' value='SELECT id FROM thing'/>"));
		// Each pass sets a different query text, for example SELECT id + 2 AS id FROM thing on the
		// last pass, and then recomputes the operator's meta data. The count checked after the
		// loop must still be zero.
		for (int i = 0; i < 3; i++) {
			process.getOperator("query").setParameter("custom_query", "SELECT id + " + i + " AS id FROM thing");
			process.getOperator("query").transformMetaData();
		}
		assertEquals(0, activeConnections());
	}

	@Test
	void commitOutsideATransactionNeedsOne() {
		UserError error = assertThrows(UserError.class,
				() -> runOn("<process><operator name='commit' class='" + OP + "transactional.CommitTransactionOperator'/></process>"));
		assertEquals("database_extension.needs_enclosing_operator", error.getErrorIdentifier());
	}

	@Test
	void theMetaDataOfAConnectionStaysReadable() throws Exception {
		DatabaseTestSupport.defineConnection("catalog");
		// The meta data object is used after this call returns, which is exactly what the test
		// checks.
		DatabaseMetaData metaData = DatabaseManager.getConnectionMetaData(null, "catalog");
		try (ResultSet tables = metaData.getTables(null, null, "thing", null)) {
			// The table made by the per-test setup must also be seen through the connection named
			// catalog.
			assertTrue(tables.next());
		}
		// the test gives back the connection the cached metadata keeps reserved
		metaData.getConnection().close();
	}
}
