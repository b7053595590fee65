/*
 * Builds process XML in which query-building operators sit inside Define Query, whose query object
 * feeds Query Database. Each test compares the returned rows, rendered as name=value strings, with
 * what SQL gives for the same data. Before each test the sale table is rebuilt with five rows over
 * the shops north, south and east, and licensing is switched on; some tests add tables of their
 * own. op and connect write the operator and connection elements. runOnFreshConnection defines a
 * new connection name on each call.
 */
package com.elnoza.operator.database;

import static com.elnoza.operator.database.DatabaseTestSupport.licensed;
import static com.elnoza.operator.database.DatabaseTestSupport.sql;
import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnoza.operator.database.query.DatabaseMetaDataModifier;
import com.elnoza.test.ProcessRunner;
import com.solrevex.Launcher;
import com.solrevex.Process;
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
		// The rows by id are: 1 north 10, 2 south 20, 3 north 30, 4 east 5, 5 south 40. Every
		// trace below starts from these.
		sql("DROP TABLE IF EXISTS sale", "CREATE TABLE sale (id INTEGER, shop VARCHAR(10), amount REAL)",
				"INSERT INTO sale VALUES (1, 'north', 10), (2, 'south', 20), (3, 'north', 30), (4, 'east', 5), (5, 'south', 40)");
		licensed(true);
	}

	@AfterEach
	void unlicensed() throws Exception {
		licensed(false);
	}

	private static String op(String name, String className, String content) {
		// content holds the operator's parameters, or a nested process for operators that have
		// inner operators.
		return "<operator name='" + name + "' class='" + Q + className + "'>" + content + "</operator>";
	}

	private static String connect(String from, String fromPort, String to, String toPort) {
		// A null from drops from_op, so the port belongs to the enclosing inner process's input
		// side. A null to drops to_op, so the port is the enclosing process's output. For example,
		// connect("limit", "query output", null, "query object") gives a connection from limit to
		// the query object port of Define Query.
		return "<connect " + (from == null ? "" : "from_op='" + from + "' ") + "from_port='" + fromPort + "' "
				+ (to == null ? "" : "to_op='" + to + "' ") + "to_port='" + toPort + "'/>";
	}

	/** Runs the inner operators in Define Query, the last one's query output the query object. */
	private static List<String> run(String inner) throws Exception {
		// Element 0 is result 1, to which process() connects Query Database's result.
		return rows((ExampleSet) runOn(process("pg", inner)).getElementAt(0));
	}

	/**
	 * The counter is static and grows across tests, so every call gets a name not used before:
	 * fresh1, then fresh2, and so on.
	 */
	private static int freshConnections;

	/**
	 * Runs the inner operators on a connection of their own, whose meta data nothing has read yet:
	 * through the launcher, which passes the process's meta data first, or straight.
	 */
	private static List<String> runOnFreshConnection(String inner, boolean launcher) throws Exception {
		String connection = "fresh" + ++freshConnections;
		DatabaseTestSupport.defineConnection(connection);
		String process = process(connection, inner);
		// ProcessRunner.run is given null as its first argument when the run goes through the
		// launcher.
		return rows((ExampleSet) (launcher ? ProcessRunner.run(null, process) : runOn(process)).getElementAt(0));
	}

	private static String process(String connection, String inner) {
		// Define Query and Query Database both use the same connection name.
		return "<process><operator name='define' class='com.elnoza.operator.database.DefineDatabaseQueryOperator'>"
				+ "<parameter key='database_connection' value='" + connection + "'/><process>" + inner + "</process></operator>"
				+ "<operator name='query' class='com.elnoza.operator.database.QueryDatabaseOperator'><parameter key='database_connection' value='" + connection + "'/></operator>"
				+ connect("define", "query object", "query", "query object") + connect("query", "result", null, "result 1") + "</process>";
	}

	/** @return the rows, each as its name=value pairs */
	private static List<String> rows(ExampleSet result) {
		List<String> rows = new ArrayList<>();
		// Rows keep the order the result gives, so tests that compare the list as it stands order
		// the rows in the query itself.
		for (Example example : result) {
			StringBuilder row = new StringBuilder();
			for (Attribute attribute : result.getAttributes()) {
				// The first pair gets no leading comma, giving rows like
				// id=5,shop=south,amount=40.
				row.append(row.length() > 0 ? "," : "").append(attribute.getName()).append('=').append(example.getValueAsString(attribute));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void filtersOrdersAndLimitsATable() throws Exception {
		// The condition amount > 15 keeps ids 2, 3 and 5 (amounts 20, 30, 40). Sorting descending
		// gives 40, 30, 20, and the limit of 2 leaves ids 5 and 3.
		assertEquals(List.of("id=5,shop=south,amount=40", "id=3,shop=north,amount=30"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("filter", "FilterRowsOperator", "<parameter key='use_text_condition' value='false'/><process>"
								+ op("cond", "conditions.ConditionOperator", "<parameter key='column_name' value='amount'/>"
										+ "<parameter key='condition_type_all' value='&gt;'/><parameter key='condition_value' value='15'/>")
								+ connect(null, "query 1", "cond", "query") + connect("cond", "condition", null, "condition") + "</process>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='amount.descending'/></enumeration>")
						+ op("limit", "LimitOperator", "<parameter key='max_number_of_rows' value='2'/>")
						+ connect("use", "query output", "filter", "query") + connect("filter", "query", "order", "query input")
						+ connect("order", "query output", "limit", "query input") + connect("limit", "query output", null, "query object")));
	}

	@Test
	void groupsWithEachAggregation() throws Exception {
		String[] functions = { "AVERAGE", "SUM", "MINIMUM", "MAXIMUM", "COUNT" };
		StringBuilder aggregations = new StringBuilder("<enumeration key='aggregations'>");
		// For SUM the entry reads amount.SUM\.sum: the column, the function, and the lowercase
		// name the result column gets, as the expected rows show.
		for (String function : functions) {
			aggregations.append("<parameter value='amount.").append(function).append("\\.").append(function.toLowerCase()).append("'/>");
		}
		aggregations.append("</enumeration>");
		// east has only 5, so every aggregate is 5 and the count is 1. north has 10 and 30, giving
		// an average of 20 and a sum of 40. south has 20 and 40, giving an average of 30 and a sum
		// of 60.
		assertEquals(List.of("shop=east,average=5,sum=5,minimum=5,maximum=5,count=1", "shop=north,average=20,sum=40,minimum=10,maximum=30,count=2",
				"shop=south,average=30,sum=60,minimum=20,maximum=40,count=2"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("group", "GroupByOperator", "<parameter key='column_to_group_by' value='shop'/>" + aggregations)
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='shop.ascending'/></enumeration>")
						+ connect("use", "query output", "group", "query input") + connect("group", "query output", "order", "query input")
						+ connect("order", "query output", null, "query object")));
	}

	@Test
	void selectsRenamesAndGeneratesColumns() throws Exception {
		// Keeping id and amount, renaming amount to total and adding twice = total * 2 gives
		// 1,10,20 and 2,20,40 once the rows are ordered by id and cut to 2.
		assertEquals(List.of("id=1,total=10,twice=20", "id=2,total=20,twice=40"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("select", "SelectColumnsOperator", "<enumeration key='select_columns'><parameter value='id'/><parameter value='amount'/></enumeration>")
						+ op("rename", "RenameOperator", "<parameter key='old_name' value='amount'/><parameter key='new_name' value='total'/>")
						+ op("generate", "GenerateColumnsOperator", "<list key='columns'><parameter key='twice' value='total * 2'/></list>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='id.ascending'/></enumeration>")
						+ op("limit", "LimitOperator", "<parameter key='max_number_of_rows' value='2'/>")
						+ connect("use", "query output", "select", "query input") + connect("select", "query output", "rename", "query input")
						+ connect("rename", "query output", "generate", "query input") + connect("generate", "query output", "order", "query input")
						+ connect("order", "query output", "limit", "query input") + connect("limit", "query output", null, "query object")));
	}

	/** On a fresh connection, Use Table knows the columns at once, so they can be renamed and used. */
	@Test
	void renamesAndGeneratesColumnsOnTheFirstRun() throws Exception {
		sql("DROP TABLE IF EXISTS fresh_sale", "CREATE TABLE fresh_sale (id INTEGER, amount REAL)", "INSERT INTO fresh_sale VALUES (1, 10), (2, 20)");
		// true sends the run through the launcher.
		assertEquals(List.of("id=1,total=10,twice=20", "id=2,total=20,twice=40"),
				runOnFreshConnection(op("use", "UseTableOperator", "<parameter key='table' value='fresh_sale'/>")
						+ op("rename", "RenameOperator", "<parameter key='old_name' value='amount'/><parameter key='new_name' value='total'/>")
						+ op("generate", "GenerateColumnsOperator", "<list key='columns'><parameter key='twice' value='total * 2'/></list>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='id.ascending'/></enumeration>")
						+ connect("use", "query output", "rename", "query input") + connect("rename", "query output", "generate", "query input")
						+ connect("generate", "query output", "order", "query input") + connect("order", "query output", null, "query object"), true));
	}

	/**
	 * Without the meta data passed first, Use Table selects all columns, not knowing them: the
	 * renamed ones are what Rename then selects.
	 */
	@Test
	void renamesColumnsWhenAllAreSelected() throws Exception {
		sql("DROP TABLE IF EXISTS fresh_stock", "CREATE TABLE fresh_stock (id INTEGER, amount REAL)", "INSERT INTO fresh_stock VALUES (1, 10)");
		// With id 1 and amount 10 stored, only total=10 comes back; id does not appear in the row.
		assertEquals(List.of("total=10"),
				runOnFreshConnection(op("use", "UseTableOperator", "<parameter key='table' value='fresh_stock'/>")
						+ op("rename", "RenameOperator", "<parameter key='old_name' value='amount'/><parameter key='new_name' value='total'/>")
						+ connect("use", "query output", "rename", "query input") + connect("rename", "query output", null, "query object"), false));
	}

	/** The columns of a table whose name holds _ are its own, not those of a table the name matches as a pattern. */
	@Test
	void usesTheColumnsOfATableNamedWithUnderscores() throws Exception {
		// fresh_axb is created first and has a different column, w. The test shows that the name
		// fresh_a_b, whose underscores match any single character in a JDBC metadata pattern, does
		// not pick up that table's columns.
		sql("DROP TABLE IF EXISTS fresh_a_b", "DROP TABLE IF EXISTS fresh_axb", "CREATE TABLE fresh_axb (w INTEGER)", "CREATE TABLE fresh_a_b (v INTEGER)",
				"INSERT INTO fresh_a_b VALUES (1), (2)");
		assertEquals(List.of("v=1", "v=2"), runOnFreshConnection(op("use", "UseTableOperator", "<parameter key='table' value='fresh_a_b'/>")
				+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='v.ascending'/></enumeration>")
				+ connect("use", "query output", "order", "query input") + connect("order", "query output", null, "query object"), true));
	}

	@Test
	void unitesTwoQueries() throws Exception {
		String shops = "<enumeration key='select_columns'><parameter value='shop'/></enumeration>";
		// Both branches give the shop column of all five rows. The union keeps each shop once, so
		// three rows remain after ordering.
		assertEquals(List.of("shop=east", "shop=north", "shop=south"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>") + op("use2", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("select", "SelectColumnsOperator", shops) + op("select2", "SelectColumnsOperator", shops) + op("union", "UnionOperator", "")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='shop.ascending'/></enumeration>")
						+ connect("use", "query output", "select", "query input") + connect("use2", "query output", "select2", "query input")
						+ connect("select", "query output", "union", "query object") + connect("select2", "query output", "union", "union query object 1")
						+ connect("union", "query object", "order", "query input") + connect("order", "query output", null, "query object")));
	}

	@Test
	void filtersWithOrConditions() throws Exception {
		// amount > 35 holds only for id 5 (amount 40). This condition feeds the Or operator's
		// first conditions port.
		String big = op("big", "conditions.ConditionOperator", "<parameter key='column_name' value='amount'/>"
				+ "<parameter key='condition_type_all' value='&gt;'/><parameter key='condition_value' value='35'/>")
				+ connect(null, "query 1", "big", "query") + connect("big", "condition", "or", "conditions");
		// amount > 35 OR shop = north keeps id 5 and the north rows, ids 1 and 3.
		assertEquals(List.of("id=1", "id=3", "id=5"), filterByOr(big + op("north", "conditions.ConditionOperator", "<parameter key='column_name' value='shop'/>"
				+ "<parameter key='condition_type_all' value='equals'/><parameter key='condition_value' value='north'/>")
				+ connect(null, "query 2", "north", "query") + connect("north", "condition", "or", "conditions 1")));
		// one condition alone
		assertEquals(List.of("id=5"), filterByOr(big));
	}

	private List<String> filterByOr(String conditions) throws Exception {
		// Wraps the given conditions with an Or operator inside Filter Rows, then keeps only id,
		// ordered ascending.
		return run(op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
						+ op("filter", "FilterRowsOperator", "<parameter key='use_text_condition' value='false'/><process>" + conditions
								+ op("or", "conditions.OrOperator", "") + connect("or", "condition", null, "condition") + "</process>")
						+ op("select", "SelectColumnsOperator", "<enumeration key='select_columns'><parameter value='id'/></enumeration>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='id.ascending'/></enumeration>")
						+ connect("use", "query output", "filter", "query") + connect("filter", "query", "select", "query input")
						+ connect("select", "query output", "order", "query input") + connect("order", "query output", null, "query object"));
	}

	@Test
	void filtersRowsWhoseColumnsAreEqual() throws Exception {
		sql("DROP TABLE IF EXISTS pair", "CREATE TABLE pair (a INTEGER, b INTEGER)", "INSERT INTO pair VALUES (1, 1), (2, 3), (4, 4)");
		// Only the rows where a equals b, (1,1) and (4,4), are kept; (2,3) is dropped.
		assertEquals(List.of("a=1,b=1", "a=4,b=4"),
				run(op("use", "UseTableOperator", "<parameter key='table' value='pair'/>")
						+ op("filter", "FilterRowsOperator", "<parameter key='use_text_condition' value='false'/><process>"
								+ op("equals", "conditions.EqualsOperator", "<parameter key='column_name_left' value='a'/><parameter key='column_name_right' value='b'/>")
								+ connect(null, "query 1", "equals", "left query") + connect(null, "query 2", "equals", "right query")
								+ connect("equals", "condition", null, "condition") + "</process>")
						+ op("order", "OrderByOperator", "<enumeration key='list_of_columns'><parameter value='a.ascending'/></enumeration>")
						+ connect("use", "query output", "filter", "query") + connect("filter", "query", "order", "query input")
						+ connect("order", "query output", null, "query object")));
	}

	/** Sales joined to the regions of their shops: each join type keeps the rows SQL keeps. */
	@Test
	void joinsInnerLeftAndRight() throws Exception {
		// west has no sale and east has no region, so the three join types differ.
		sql("DROP TABLE IF EXISTS region", "CREATE TABLE region (shop VARCHAR(10), area VARCHAR(10))",
				"INSERT INTO region VALUES ('north', 'N'), ('south', 'S'), ('west', 'W')");
		// INNER drops sale 4 (east). LEFT keeps it with a missing area, printed as ?. RIGHT adds
		// the west region with a missing id.
		assertEquals(List.of("1,N", "2,S", "3,N", "5,S"), join("INNER"));
		assertEquals(List.of("1,N", "2,S", "3,N", "4,?", "5,S"), join("LEFT"));
		assertEquals(List.of("1,N", "2,S", "3,N", "5,S", "?,W"), join("RIGHT"));
	}

	private List<String> join(String type) throws Exception {
		List<String> rows = new ArrayList<>();
		// Each row is split into a map by column name, and only id and area are read from it. The
		// shop column, present on both sides, is not needed.
		for (String row : run(op("sale", "UseTableOperator", "<parameter key='table' value='sale'/>")
				+ op("region", "UseTableOperator", "<parameter key='table' value='region'/>")
				+ op("join", "JoinOperator", "<parameter key='join_type' value='" + type + "'/><process>"
						+ op("equals", "conditions.EqualsOperator", "<parameter key='column_name_left' value='shop'/><parameter key='column_name_right' value='shop'/>")
						+ connect(null, "left 1", "equals", "left query") + connect(null, "right 1", "equals", "right query")
						+ connect("equals", "condition", null, "condition") + "</process>")
				+ connect("sale", "query output", "join", "left") + connect("region", "query output", "join", "right")
				+ connect("join", "query object", null, "query object"))) {
			java.util.Map<String, String> values = new java.util.HashMap<>();
			for (String pair : row.split(",")) {
				values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			rows.add(values.get("id") + "," + values.get("area"));
		}
		// The join gives no row order, so the rows are sorted here. ? sorts after the digits,
		// which puts ?,W last.
		rows.sort(null);
		return rows;
	}

	@Test
	void tellsAMetaDataChangeOnlyToTheListenersOfTheOperatorItChanged() throws Exception {
		// Plugins are started before the Process is built from XML and used directly, without the
		// run helpers.
		Launcher.startPlugins();
		Process process = new Process(process("pg", op("use", "UseTableOperator", "<parameter key='table' value='sale'/>")
				+ op("limit", "LimitOperator", "<parameter key='max_number_of_rows' value='2'/>") + connect("use", "query output", "limit", "query input")
				+ connect("limit", "query output", null, "query object")));
		List<String> told = new ArrayList<>();
		((DatabaseMetaDataModifier) process.getOperator("limit")).registerMetaDataChangeListener(metaData -> told.add("limit"));
		process.getOperator("use").transformMetaData();
		process.getOperator("limit").transformMetaData();
		// Exactly one entry means two things: transforming use's meta data did not notify limit's
		// listener, and transforming limit's did so once.
		assertEquals(List.of("limit"), told);
	}
}
