/*
 * Identifies itself by SQLConfigurator's type id; all other behaviour comes from
 * AbstractConfigurable.
 */
package com.elnoza.database.configuration;

import com.solrevex.tools.config.AbstractConfigurable;

/**
 * A SQL connection: database system, JDBC URL, user name and password, as defined by
 * {@link SQLConfigurator}.
 */
public class SQLConfigurable extends AbstractConfigurable {

	@Override
	public String getTypeId() {
		return SQLConfigurator.TYPE_ID;
	}
}
