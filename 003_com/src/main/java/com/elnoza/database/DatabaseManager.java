package com.elnoza.database;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Static helpers for pooled JDBC connections, SQL-to-attribute type mapping and cached database
 * metadata.
 */
public class DatabaseManager {

	public static int																		UNLIMITED_ENTRIES			= -1;

	/**
	 * caches the metadata per {@link RepositoryAccessor} and connection configurable name; each keeps
	 * the pooled connection it reads through reserved
	 */
	private static HashMap<Pair<RepositoryAccessor, String>, DatabaseMetaData>	cachedDatabaseMetaData	= new HashMap<>();

	/**
	 * Converts types from java.sql.Types to SolreVex attribute types defined at
	 * Ontology.ATTRIBUTE_VALUE_TYPES
	 * 
	 * @param type
	 *            java.sql.Types constant
	 * @return according Ontology.ATTRIBUTE_VALUE_TYPES constant
	 */
	public static int getSqlTypeAsSolrevexType(int type) {
		// NUMERIC maps to REAL even with zero fraction digits. CHAR and VARCHAR share the default
		// branch and become POLYNOMINAL, while LONGNVARCHAR, CLOB and BLOB become STRING.
		switch (type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				return Ontology.INTEGER;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return Ontology.REAL;
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.BLOB:
				return Ontology.STRING;
			case Types.DATE:
				return Ontology.DATE;
			case Types.TIME:
				return Ontology.TIME;
			case Types.TIMESTAMP:
				return Ontology.DATE_TIME;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BIT:
			case Types.STRUCT:
			case Types.JAVA_OBJECT:
			default:
				return Ontology.POLYNOMINAL;
		}
	}
	
	/**
	 * Returns a connection reserved from the pool
	 */
	public static Connection getConnection(String connectionName, RepositoryAccessor accessor) throws UserError {
		// The caller owns the returned connection and must close it to give it back to the pool.
		return ConnectionPoolManager.reserveConnection(connectionName, accessor);
	}

	/**
	 * Returns a connection reserved from the pool
	 */
	public static Connection getConnection(Operator operator, String connectionName) throws UserError {
		// Without an operator or process, the configurable is looked up with a null accessor.
		RepositoryAccessor accessor = null;
		if (operator != null && operator.getProcess() != null) {
			accessor = operator.getProcess().getRepositoryAccessor();
		}
		return ConnectionPoolManager.reserveConnection(connectionName, accessor);
	}

	/**
	 * This method returns a {@link DatabaseMetaData} for the given connection and operator
	 * 
	 * @param operator
	 *            the calling operator, will be used for caching and UserError generation
	 * @param connectionName
	 *            the name of a sql connection configurable
	 * @return a non-null {@link DatabaseMetaData}
	 * @throws UserError
	 *             if retrieving the {@link DatabaseMetaData} failed
	 */
	public static DatabaseMetaData getConnectionMetaData(Operator operator, String connectionName) throws UserError {
		RepositoryAccessor accessor = null;
		if (operator != null && operator.getProcess() != null) {
			accessor = operator.getProcess().getRepositoryAccessor();
		}
		// The cache is keyed by accessor and connection name.
		DatabaseMetaData databaseMetaData = cachedDatabaseMetaData.get(new Pair<>(accessor, connectionName));
		if (databaseMetaData != null) {
			return databaseMetaData;
		}
		// The metadata reads through its connection, so the connection stays reserved with it; it goes
		// back to the pool only when getMetaData throws.
		Connection connection = DatabaseManager.getConnection(operator, connectionName);
		try {
			databaseMetaData = connection.getMetaData();
			cachedDatabaseMetaData.put(new Pair<>(accessor, connectionName), databaseMetaData);

			return databaseMetaData;
		} catch (SQLException e) {
			try {
				connection.close();
			} catch (SQLException closeError) {
				e.addSuppressed(closeError);
			}
			throw new UserError(operator, e, "database_extension.cannot_retrieve_metadata", e.getMessage(), connectionName);
		}
	}
}
