package com.elnoza.database.connection;

import com.elnoza.database.configuration.SQLConfigurable;
import com.elnoza.database.configuration.SQLConfigurator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.List;

/**
 * Registers SQLConfigurable connections under the type id "sql_connection". Their parameters and
 * labels come from SQLConfigurator and the "database.sql_connection" key.
 */
public class SQLConnectionHandler extends ConnectionAdapterHandler<SQLConfigurable> {

	public SQLConnectionHandler() {
		super("database");
	}

	@Override
	public Class<SQLConfigurable> getConfigurableClass() {
		return SQLConfigurable.class;
	}


	@Override
	public String getTypeId() {
		return "sql_connection";
	}

	@Override
	public String getI18NBaseKey() {
		return "database.sql_connection";
	}

	/**
	 * Lists all parameters necessary for initializing a connection. This method accesses the
	 * parameters in {@link SQLConfigurator}.
	 *
	 * @return list of parameters necessary to initialize a connection
	 */

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		// A new SQLConfigurator is built on every call, so nothing is cached here.
		return new SQLConfigurator().getParameterTypes(parameterHandler);
	}
}
