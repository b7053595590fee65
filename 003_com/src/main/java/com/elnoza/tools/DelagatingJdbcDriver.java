/*
 * Wraps another JDBC driver and forwards each Driver method to it unchanged, including the
 * version, compliance and logger queries, adding no behaviour of its own.
 */
package com.elnoza.tools;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call on to a JDBC driver. The {@link java.sql.DriverManager} takes only drivers
 * whose class its caller's class loader sees; this wrapper lets it take one loaded from a user's
 * jar.
 */
public class DelagatingJdbcDriver implements Driver {

	/**
	 * All calls go to this driver, so its exceptions, including SQLFeatureNotSupportedException
	 * from getParentLogger, pass through as they are.
	 */
	private final Driver driver;

	public DelagatingJdbcDriver(Driver driver) {
		this.driver = driver;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returns what the wrapped driver returns, by JDBC rule null where it does not accept the
		// URL.
		return driver.connect(url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return driver.getParentLogger();
	}
}
