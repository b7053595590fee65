package com.elnoza.tools.database;

import com.elnoza.database.DatabaseManager;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.ExampleSetModifier;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds an example set row by row from a JDBC result set, with one attribute per result column in
 * column order. The attributeNames and attributeTypes arrays share the same index, and JDBC column
 * numbers are that index plus one.
 */
public final class DatabaseExampleSetCreator {

	/**
	 * Passing this to commit(int) means reading until the result set is exhausted.
	 */
	public static final int ALL = -1;

	private ResultSet resultSet;
	private ExampleSetCreator creator;
	private String[] attributeNames;
	private int[] attributeTypes;
	private Operator owner;

	// used for hasMoreRows-method
	private boolean wasForwardedAndFoundRow = false;

	public DatabaseExampleSetCreator(Connection connection, String selectStatement, Operator owner, boolean optimizeNames)
			throws UserError, SQLException {
		if (selectStatement == null) {
			throw new UserError(owner, "database_extension.sql_statement_transformation");
		}
		if (connection == null) {
			throw new UserError(owner, "database_extension.invalid_databse_connection");
		}
		// The cursor is forward-only and read-only, so every row can be committed only once and in
		// order.
		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		boolean initialized = false;
		try {
			statement.setFetchSize(512);
			ResultSet resultSet = statement.executeQuery(selectStatement);
			// The fetch size is set on both the statement and the result set, because a driver may
			// apply it at either level.
			resultSet.setFetchSize(512);
			init(resultSet, owner, optimizeNames);
			initialized = true;
		} finally {
			if (!initialized) {
				statement.close();
			}
		}
	}

	public DatabaseExampleSetCreator(ResultSet resultSet, Operator owner, boolean optimizeNames) throws SQLException, UserError {
		init(resultSet, owner, optimizeNames);
	}

	/**
	 * Analyzes the given result set (meta data first) and prepares the internal structures for
	 * later use. Furthermore, attribute names will be adapted to reduce name clashes (e.g. columns
	 * labeled id, id and id --> id, id_(1) and id_(2))
	 * 
	 * @param resultSet
	 * @param owner
	 * @throws SQLException
	 * @throws UserError
	 */
	private void init(ResultSet resultSet, Operator owner, boolean optimizeNames) throws SQLException, UserError {
		this.owner = owner;
		List<String> columnNames = new LinkedList<String>();
		ResultSetMetaData metaData = resultSet.getMetaData();
		HashMap<String, Integer> mappedLabels = new HashMap<String, Integer>();

		int columns = metaData.getColumnCount();
		attributeTypes = new int[columns];
		for (int i = 0; i < columns; i++) {
			String label = metaData.getColumnLabel(i + 1);
			// The count is tracked per original label, so a third "id" column becomes id_(2).
			Integer numberOfOccurences = mappedLabels.get(label);
			if (numberOfOccurences == null) {
				columnNames.add(label);
				numberOfOccurences = 1;
			} else {
				columnNames.add(label + "_(" + numberOfOccurences + ")");
				numberOfOccurences++;
			}
			mappedLabels.put(label, numberOfOccurences);
			attributeTypes[i] = DatabaseManager.getSqlTypeAsSolrevexType(metaData.getColumnType(i + 1));
		}

		this.resultSet = resultSet;
		if (optimizeNames) {
			// Duplicate labels were already made distinct above, so every column gets its own key
			// in the translation map.
			Map<String, String> columnToAttributeMap = ExampleSetModifier.getBestPracticeNameTranslations(null, columnNames);

			this.attributeNames = new String[columns];
			int i = 0;
			for (String columnName : columnNames) {
				attributeNames[i] = columnToAttributeMap.get(columnName);
				i++;
			}
		} else {
			this.attributeNames = columnNames.toArray(new String[columnNames.size()]);
		}
		creator = new ExampleSetCreator(attributeNames, attributeTypes, false);
	}

	/**
	 * Forwards a maximum of maxRows in the result set, committing each row. Every 5000 rows it is
	 * checked whether the operator this instance belongs to has been stopped.
	 * 
	 * @param maxRows
	 * @return number of rows moved forwarded (committed)
	 * @throws ProcessStoppedException
	 * @throws UserError
	 * @throws SQLException
	 */
	public final int commit(int maxRows) throws ProcessStoppedException, UserError, SQLException {
		// An ALL limit becomes Integer.MAX_VALUE, so the loop ends only when commit() finds no
		// further row. A limit of 0 reads nothing. Any other negative limit also commits nothing
		// and is returned unchanged.
		if (maxRows == ALL)
			maxRows = Integer.MAX_VALUE;
		for (int row = 0; row < maxRows; row++) {
			if (!commit()) {
				return row;
			}
			// check if process has been stopped
			if (row % 5000 == 0 && owner != null)
				owner.checkForStop();
		}
		// The limit was reached, so all maxRows rows were committed.
		return maxRows;
	}

	/**
	 * Forwards the current result set one step and tries to commit it.
	 * 
	 * @return true, if the forward has been successful (will be false, if there is no next row to
	 *         forward to.
	 * @throws SQLException
	 * @throws UserError
	 */
	public final boolean commit() throws SQLException, UserError {
		// If hasMoreRows already moved the cursor and found a row, that row is read here without
		// calling next again.
		if (!wasForwardedAndFoundRow && !resultSet.next()) {
			return false;
		}
		wasForwardedAndFoundRow = false;
		for (int i = 0; i < attributeNames.length; i++) {
			switch (attributeTypes[i]) {
				case Ontology.BINOMINAL:
				case Ontology.NOMINAL:
				case Ontology.POLYNOMINAL:
					// For a NULL, nothing is set, so the value stays missing.
					String text = resultSet.getString(i + 1);
					if (text != null) {
						creator.setValue(attributeNames[i], text);
					}
					break;
				case Ontology.REAL:
				case Ontology.NUMERICAL:
					// getDouble and getInt return 0 for SQL NULL, so wasNull decides whether a
					// value is set. For a NULL, nothing is set for that attribute.
					double value = resultSet.getDouble(i + 1);
					if (!resultSet.wasNull()) {
						creator.setValue(attributeNames[i], value);
					}
					break;
				case Ontology.INTEGER:
					int intValue = resultSet.getInt(i + 1);
					if (!resultSet.wasNull()) {
						creator.setValue(attributeNames[i], intValue);
					}
					break;
				case Ontology.DATE_TIME:
					Timestamp timestamp = resultSet.getTimestamp(i + 1);
					if (timestamp != null) {
						creator.setValue(attributeNames[i], timestamp.getTime());
					}
					break;
				case Ontology.DATE:
					// Dates and times are read using a calendar in the JVM default time zone.
					Date date = resultSet.getDate(i + 1, Calendar.getInstance());
					if (date != null) {
						creator.setValue(attributeNames[i], date.getTime());
					}
					break;
				case Ontology.TIME:
					Time time = resultSet.getTime(i + 1, Calendar.getInstance());
					if (time != null) {
						creator.setValue(attributeNames[i], time.getTime());
					}
					break;
				// all other types are read as character large objects
				default:
					// Any column type not listed above is read through getClob.
					Clob clob = resultSet.getClob(i + 1);
					if (clob != null) {
						StringBuilder stringBuilder = new StringBuilder();
						try {
							Reader reader = clob.getCharacterStream();
							BufferedReader bufferedReader = new BufferedReader(reader);
							String line;
							// readLine drops line terminators, so multi-line text is joined
							// without line breaks.
							while (null != (line = bufferedReader.readLine()))
								stringBuilder.append(line);
							bufferedReader.close();
						} catch (SQLException e) {
							throw new UserError(owner, "database_extension.cannot_create_exampleset", e.getMessage());
						} catch (IOException e) {
							throw new UserError(owner, "database_extension.ioerror_clob", new Object[] { attributeNames[i] });
						}
						creator.setValue(attributeNames[i], stringBuilder.toString());
					}
			}
		}
		creator.commit();
		return true;
	}

	/**
	 * Will return the current built example set. Please note, the creating process will not be
	 * stopped. You can commit additional rows.
	 * 
	 * @return the current example set
	 */
	public ExampleSet finish() {
		return creator.finish();
	}

	/**
	 * Will return the current built example set and resets the underlying creator.
	 * 
	 * @return the current built example set
	 */
	public ExampleSet finishAndReset() {
		return creator.finishAndReset();
	}

	public static ExampleSet readQuery(Connection connection, QueryObject queryObject, Operator operator, Integer limit, boolean optimizeNames)
			throws OperatorException, ProcessStoppedException {
		return readStatement(connection, queryObject.asStatement(connection, operator, operator == null ? null : operator.getProcess().getRepositoryAccessor()), operator,
				limit,optimizeNames);
	}

	public static ExampleSet readStatement(Connection connection, String statement, Operator operator, Integer limit, boolean optimizeNames)
			throws OperatorException, ProcessStoppedException {
		try {
			DatabaseExampleSetCreator creator = new DatabaseExampleSetCreator(connection, statement, operator, optimizeNames);
			try {
				// A null limit reads all rows.
				if (limit == null)
					creator.commit(DatabaseExampleSetCreator.ALL);
				else
					creator.commit(limit);
				return creator.finish();
			} finally {
				creator.resultSet.getStatement().close();
			}
		} catch (SQLException e) {
			throw new OperatorException("database_extension.sql_error", e, new Object[] { e.getMessage() });
		}
	}

	public static final ExampleSet readResultSet(ResultSet resultSet, Operator operator, Integer limit) throws OperatorException, ProcessStoppedException {
		return readResultSet(resultSet, operator, limit, false);
	}

	public static final ExampleSet readResultSet(ResultSet resultSet, Operator operator, Integer limit, boolean optimizeNames) throws OperatorException,
			ProcessStoppedException {
		try {
			DatabaseExampleSetCreator creator = new DatabaseExampleSetCreator(resultSet, operator, optimizeNames);
			if (limit == null)
				creator.commit(DatabaseExampleSetCreator.ALL);
			else
				creator.commit(limit);
			return creator.finish();
		} catch (SQLException e) {
			throw new OperatorException("database_extension.sql_error", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Forwards the internal resultset one position. If further rows are left and committable, this
	 * method will return true, otherwise false
	 * 
	 * @throws SQLException
	 */
	public boolean hasMoreRows() throws SQLException {
		// This advances the cursor. The next commit() then reads this row instead of skipping it.
		this.wasForwardedAndFoundRow = resultSet.next();
		return wasForwardedAndFoundRow;
	}

}
