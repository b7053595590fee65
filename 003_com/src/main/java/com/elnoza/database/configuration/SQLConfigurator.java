/*
 * Supplies the connection form for SQLConfigurable entries of type "sql_connection".
 * getParameterTypes builds four parameters in a fixed order: a required database-system choice
 * filled from the driver names in DatabaseDriverManager, a required JDBC URL, a user name and an
 * optional password. All four are shown in the basic (non-expert) view. getTypeId,
 * getConfigurableClass and getI18NBaseKey tie the form to its type id, configurable class and
 * text-key prefix.
 */
package com.elnoza.database.configuration;

import com.elnoza.database.DatabaseDriverManager;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This is a configurable/configurator for {@link SQLConfigurable} to store a simple SQL connection
 * for the Graphical User Interface.
 * 
 *
 */
public class SQLConfigurator extends AbstractConfigurator<SQLConfigurable> {

	public static final String TYPE_ID = "sql_connection";

	public static final String PARAMETER_CONNECTION_DATABASE_SYSTEM = "database_system";
	/**
	 * The JDBC URL of the database (protocol colon subprotocol colon subname).
	 */
	public static final String PARAMETER_CONNECTION_URL = "database_url";
	public static final String PARAMETER_INFO_USER_NAME = "name";
	public static final String PARAMETER_INFO_USER_PASSWORD = "password";

	@Override
	public String getI18NBaseKey() {
		return "database.sql_connection";
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new LinkedList<>();
		ParameterType type;

		DatabaseDriverManager driverManager = DatabaseDriverManager.getInstance();
		// The choice list follows this set's iteration order, and the default index 0 passed below
		// selects whichever driver name comes first.
		Set<String> availableDrivers = driverManager.getDrivers();
		String drivers[] = new String[availableDrivers.size()];
		drivers = availableDrivers.toArray(new String[0]);

		type = new ParameterTypeCategory(PARAMETER_CONNECTION_DATABASE_SYSTEM, "This Parameter defines which SQL dialect will be used for this Connection.", drivers, 0);
		type.setOptional(false);
		types.add(type);

		// The third argument is a pattern string in the protocol:subprotocol:subname form
		// described for PARAMETER_CONNECTION_URL.
		type = new ParameterTypeString(PARAMETER_CONNECTION_URL, "The JDBC host URL. (requiered format: e.g. jdbc:mysql://localhost:3306/exampleDB)", "jdbc:subprotocol:suburl");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_INFO_USER_NAME, "The name of the user with which SolreVex logs to the database System", true);
		types.add(type);

		type = new ParameterTypePassword(PARAMETER_INFO_USER_PASSWORD, "A Password to connect to the Database System.");
		type.setOptional(true);
		types.add(type);

		// Runs after every type has been added, so all four parameters, including the password,
		// appear without switching to expert mode.
		for (ParameterType iType : types) {
			iType.setExpert(false);
		}

		return types;

	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public Class<SQLConfigurable> getConfigurableClass() {
		return SQLConfigurable.class;
	}

}
