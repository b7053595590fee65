/*
 * Gives the database tests a PostgreSQL database of their own, SQL connection settings that point
 * at it, helpers that run SQL and read rows outside the program, the licence switch, and a count
 * of pooled connections held out. The database is created when the class is first loaded, before
 * any helper can run, and dropped by a shutdown hook when the JVM ends. sql and rows each open and
 * close a plain JDBC connection, so they never count in activeConnections, which reads the
 * program's own pools.
 */
package com.elnoza.operator.database;

import com.elnoza.database.ConnectionPoolManager;
import com.elnoza.test.Licences;
import com.solrevex.tools.ParameterService;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbcp2.datasources.PerUserPoolDataSource;

/**
 * The PostgreSQL server on 127.0.0.1 (.ci/run starts it) as the SQL connection "pg", tables made
 * by the tests, and the licence of the in-database product for the work behind its check.
 */
final class DatabaseTestSupport {

	/**
	 * Server root without a database; the maintenance connection below and URL each append a
	 * database name.
	 */
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/** A database of this test run's own, so runs at the same time keep apart; dropped at exit. */
	private static final String DATABASE = "elnoza_test_" + ProcessHandle.current().pid();
	/** Values bound as text are typed by the server (stringtype=unspecified). */
	static final String URL = SERVER + DATABASE + "?stringtype=unspecified";

	static {
		// Dropping before creating clears a database left by an earlier run with the same process
		// id; FORCE ends connections still open on it.
		try {
			try (Connection connection = DriverManager.getConnection(SERVER + "elnoza", "elnoza", "elnoza");
					Statement statement = connection.createStatement()) {
				statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
				statement.execute("CREATE DATABASE " + DATABASE);
			}
		} catch (SQLException e) {
			// Failing here stops the class from loading, so every test using these helpers fails
			// instead of running against no database.
			throw new ExceptionInInitializerError(e);
		}
		// The hook drops the database when the JVM exits; a failure is swallowed, as nothing can
		// act on it then.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Connection connection = DriverManager.getConnection(SERVER + "elnoza", "elnoza", "elnoza");
					Statement statement = connection.createStatement()) {
				statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
			} catch (SQLException e) {
				// the database stays behind
			}
		}));
	}
	/**
	 * The product whose licence licensed switches.
	 */
	static final String PRODUCT = "rmx_in_database";

	private DatabaseTestSupport() {}

	static void defineConnection() {
		defineConnection("pg");
	}

	/** Defines the SQL connection of that name to the test database. */
	static void defineConnection(String name) {
		// All four values sit under connection.sql_connection.<name>, e.g.
		// connection.sql_connection.pg.database_url for the default.
		ParameterService.setParameterValue("connection.sql_connection." + name + ".database_system", "PostgreSQL");
		ParameterService.setParameterValue("connection.sql_connection." + name + ".database_url", URL);
		ParameterService.setParameterValue("connection.sql_connection." + name + ".name", "elnoza");
		ParameterService.setParameterValue("connection.sql_connection." + name + ".password", "elnoza");
	}

	/**
	 * Runs the statements in order on one connection; the first one to fail throws, and the rest
	 * are not run.
	 */
	static void sql(String... statements) throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL, "elnoza", "elnoza"); Statement statement = connection.createStatement()) {
			// a lock held by a connection left open ends the test instead of blocking it
			statement.execute("SET lock_timeout = '10s'");
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/** @return the rows of the query, each as its values joined by ',' */
	static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(URL, "elnoza", "elnoza");
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(query)) {
			while (result.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns count from 1; a SQL NULL is appended as the text null.
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(result.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Marks the product licensed (or not) in the licence manager, from the test only. */
	static void licensed(boolean licensed) throws Exception {
		Licences.maintained(PRODUCT, licensed);
	}

	@SuppressWarnings("unchecked")
	/** @return the connections of the pools taken and not given back */
	static int activeConnections() throws Exception {
		// The pools are reached by reflection on the manager's private static map, hence
		// get(null); if the field has another name, getDeclaredField throws NoSuchFieldException.
		Field field = ConnectionPoolManager.class.getDeclaredField("urlConnectionMap");
		field.setAccessible(true);
		int active = 0;
		for (PerUserPoolDataSource pool : ((Map<String, PerUserPoolDataSource>) field.get(null)).values()) {
			// Only connections taken for the tests' user are counted, pool by pool, across every
			// URL the manager holds.
			active += pool.getNumActive("elnoza");
		}
		return active;
	}
}
