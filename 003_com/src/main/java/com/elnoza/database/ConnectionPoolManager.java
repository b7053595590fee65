/*
 * Hands out JDBC connections through one pool per JDBC URL, creating each pool on first use. The
 * name-based reserveConnection looks up a "sql_connection" configurable and passes its URL, user,
 * password and database system to the URL-based overload. That overload finds or builds a
 * PerUserPoolDataSource in the shared static map under its lock, then borrows a connection from
 * it. createNewPool reads its limits from parameters, falls back to defaults, and refuses once the
 * map holds the maximum number of pools.
 */
package com.elnoza.database;

import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import jxl.common.Logger;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.PerUserPoolDataSource;

public class ConnectionPoolManager implements Serializable {

	private static final long					serialVersionUID					= 1L;
	public static final int						DEFAULT_MAXIMUM_CONNECTIONS			= 50;
	public static final int						DEFAULT_MAXIMUM_CONNECTION_POOL_SIZE= 20;
	/**
	 * A negative wait makes the pool block until a connection is free instead of timing out.
	 */
	public static final long					DEFAULT_MAXIMUM_WAIT_MILLIS			= -1;
	public static final String 		            PARAMETER_MAXIMUM_NUMBER_OF_POOLS 	= "max_number_pools";
	public static final String 	            	PARAMETER_MAXIMUM_POOLSIZE_PER_KEY	= "max_pool_size";
	public static final String 	         		PARAMETER_MAXIMUM_WAIT_TIME			= "max_wait_time";

	public static final Logger	                logger								= Logger.getLogger(ConnectionPoolManager.class);
	
	/**
	 * This map contains one {@link PerUserPoolDataSource} per JDBC-URL.
	 */
	private static HashMap<String, PerUserPoolDataSource>	urlConnectionMap		= new HashMap<>();

	/**
	 * Returns a pooled connection
	 *
	 * @throws UserError
	 */
	public static Connection reserveConnection(String name, RepositoryAccessor accessor) throws UserError {
		Configurable selectedConfigurable;
		try {
			selectedConfigurable = ConfigurationManager.getInstance().lookup("sql_connection", name,
																				accessor);
		} catch (ConfigurationException e1) {
			// The cause of the lookup failure is dropped; only the configurable name reaches the
			// error.
			throw new UserError(null, "database_extension.configurable_not_found", name);
		}
		return reserveConnection(selectedConfigurable.getParameter("database_url"), selectedConfigurable.getParameter("name"),
						selectedConfigurable.getParameter("password"), selectedConfigurable.getParameter("database_system"), accessor);
	}

	/**
	 * Returns a pooled connection
	 *
	 * @throws UserError
	 */
	public static Connection reserveConnection(String jdbcURL, String user, String password, String databaseSystem, RepositoryAccessor accessor)
			throws UserError {
		try {
			PerUserPoolDataSource pool;
			// The check and the put share one lock, so two threads asking for a new URL at once
			// cannot both build a pool for it.
			synchronized (urlConnectionMap) {
				// Pools are keyed by URL alone, so a later caller with the same URL but another
				// user reuses the pool built with the first caller's driver and credentials.
				pool = urlConnectionMap.get(jdbcURL);
				if (pool == null) {
					// The database system must already be registered with DatabaseDriverManager,
					// whose getClassName fails with a NullPointerException for an unknown key.
					pool = createNewPool(jdbcURL, DatabaseDriverManager.getInstance().getClassName(databaseSystem), user, password,
							DatabaseDriverManager.getInstance().getValidationQuery(databaseSystem));
					logger.debug(String.format("Creating pool for jdbcUrl:\"%s\" with jdbc driver class \"%s\"", jdbcURL,
							DatabaseDriverManager.getInstance().getClassName(databaseSystem)));
					urlConnectionMap.put(jdbcURL, pool);
				}
			}
			try {
				// The caller closes the connection to hand it back to the pool.
				return pool.getConnection(user, password);
			} catch (SQLException e) {
				throw new UserError(null, e, "database_extension.connection.cannot_retrieve", e.getMessage());
			}
		} catch (SecurityException e) {
			try {
				return DriverManager.getConnection(jdbcURL, user, password);
			} catch (SQLException e2) {
				throw new UserError(null, e2, "database_extension.connection.cannot_retrieve", e2.getMessage());
			}
		}
	}

	private static PerUserPoolDataSource createNewPool(String jdbcURL, String driverClassName, String user, String password,
			String validationQuery) throws UserError {
		int maxNumberOfParallelPools;
		try {
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so
			// a value of "abc" or null gives 50.
			maxNumberOfParallelPools = Integer
																				.parseInt(ParameterService.getParameterValue("rmx_in_database." + PARAMETER_MAXIMUM_NUMBER_OF_POOLS));
		} catch (Exception e) {
			maxNumberOfParallelPools = DEFAULT_MAXIMUM_CONNECTIONS;
		}
		int maxPoolSize;
		try {
			maxPoolSize = Integer.parseInt(ParameterService.getParameterValue("rmx_in_database." + PARAMETER_MAXIMUM_POOLSIZE_PER_KEY));
		} catch (Exception e) {
			maxPoolSize = DEFAULT_MAXIMUM_CONNECTION_POOL_SIZE;
		}

		long maxWaitTime;
		try {
			maxWaitTime = Long.parseLong(ParameterService.getParameterValue("rmx_in_database." + PARAMETER_MAXIMUM_WAIT_TIME));
		} catch (Exception e) {
			maxWaitTime = DEFAULT_MAXIMUM_WAIT_MILLIS;
		}
		// With the limit at 50 and 50 URLs already pooled, the 51st URL fails here, while every
		// URL already pooled keeps working.
		if (urlConnectionMap.keySet().size() >= maxNumberOfParallelPools) {
			throw new UserError(null, "database_extension.connections.max_amount_reached");
		} else {
			DriverAdapterCPDS pcds = new DriverAdapterCPDS();

			try {
				pcds.setDriver(driverClassName);
			} catch (ClassNotFoundException e) {

			}
			pcds.setUrl(jdbcURL);
			pcds.setUser(user);
			pcds.setPassword(password);
			pcds.setAccessToUnderlyingConnectionAllowed(false);

			PerUserPoolDataSource pool = new PerUserPoolDataSource();
			pool.setConnectionPoolDataSource(pcds);
			// The pool-count limit also becomes the default total for users without their own
			// setting; the creating user gets maxPoolSize instead.
			pool.setDefaultMaxTotal(maxNumberOfParallelPools);
			pool.setDefaultMaxWaitMillis(maxWaitTime);

			pool.setPerUserMaxTotal(user, maxPoolSize);
			pool.setPerUserMaxWaitMillis(user, maxWaitTime);
			// Each borrowed connection is checked first with the validation query set below.
			pool.setDefaultTestOnBorrow(true);
			// A connection handed back without auto-commit would keep the transaction of its next
			// use open, with its locks; each borrowed connection starts in auto-commit.
			pool.setDefaultAutoCommit(Boolean.TRUE);

			pool.setValidationQuery(validationQuery);
			return pool;
		}
	}
}
