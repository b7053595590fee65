/*
 * Assembles SQL text and binds string or example values to JDBC prepared statements. Instances
 * accumulate SQL, wrapping identifiers in the database's quote string. The static helpers build
 * INSERT and UPDATE statements with one ? per attribute. prepareStatement turns SQL plus an
 * ordered list of user values into a prepared statement with every placeholder bound. It takes
 * each parameter's type from an explicit list or from the driver's parameter metadata.
 * fillPreparedStateByExampleValue binds one example value at a given index, so callers must walk
 * attributes in the same order used to build the statement.
 */
package com.elnoza.tools.database;

import com.elnoza.database.DatabaseManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLBuilder {

	/**
	 * Accumulates the SQL text; append and appendQuoted both return this so calls can be chained.
	 */
	private StringBuilder builder;
	/**
	 * Written on both sides of every identifier added through appendQuoted.
	 */
	private String identifierQuoteString;
	private Operator owner;

	/**
	 * Matches each literal question mark; prepareStatement uses the match offsets as placeholder
	 * positions.
	 */
	public static final Pattern parameterIdentifierPattern = Pattern.compile("(?m)\\?");
	/**
	 * Matches a double-quoted span whose body is runs of characters other than quote and
	 * backslash, or backslash-escaped pairs, so an escaped quote such as in "a\"b" does not end
	 * the span early.
	 */
	public static final Pattern valueQuotePattern = Pattern.compile("(?m)\"(?:[^\"\\\\]+|\\\\.)*\"");

	public SQLBuilder(String identifierQuoteString, Operator owner) {
		this.builder = new StringBuilder();
		this.identifierQuoteString = identifierQuoteString;
		this.owner = owner;
	}

	public SQLBuilder append(String s) {
		builder.append(s);
		return this;
	}

	/**
	 * Rejects identifiers that contain the quote string, because they could not be wrapped
	 * unambiguously; with quote string " the call appendQuoted("col") appends "col".
	 */
	public SQLBuilder appendQuoted(String s) throws UserError {
		if (s.contains(identifierQuoteString)) {
			throw new UserError(owner, "database_extension.identifier_may_not_contain_quote", identifierQuoteString);
		}
		builder.append(identifierQuoteString);
		builder.append(s);
		builder.append(identifierQuoteString);
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}

	
	public static PreparedStatement prepareStatement(Operator owner, Connection connection, String sql, String quoteIdentifier, boolean isInUniversalQuoting, List<String> userParameterValues, List<Integer> explictParameterTypes, DateFormat dateFormat) throws OperatorException,
	SQLException {
// Filled so its order matches the order of the ? marks in the SQL that is finally prepared.
List<String> finalParameterValues = new ArrayList<String>();
PreparedStatement statement = null;
// if we use universal quoting, we have to pre-process our query to extract values inside
// universal quotes
if (isInUniversalQuoting) {
String universalSQL = sql;
Matcher quoteMatcher = SQLBuilder.valueQuotePattern.matcher(universalSQL);
Matcher parameterMatcher = SQLBuilder.parameterIdentifierPattern.matcher(universalSQL);

// Offset of the next unconsumed ?, or -1 once no more remain.
int nextParameterPosition = -1;
if (parameterMatcher.find()) {
nextParameterPosition = parameterMatcher.start();
}
Iterator<String> userParameterValueIterator = userParameterValues.iterator();
// Before taking a quoted value, each ? located before it consumes the next user value, keeping the
// values in text order; for a=? AND b="x" with user values [5], the list becomes [5, x].
while (quoteMatcher.find()) {
int start = quoteMatcher.start() + 1; // will give us the position right after
                              // the "
int end = quoteMatcher.end() - 1; // will give us the position right before
                           // the "
while (nextParameterPosition >= 0 && nextParameterPosition < start) {
if (!userParameterValueIterator.hasNext()) {
// this check has to be done here, because otherwise a quoted value
// like "value?" would be used as a parameter value
throw new UserError(owner,
	"database_extension.more_parameters_than_values");
}
finalParameterValues.add(userParameterValueIterator.next());

if (parameterMatcher.find()) {
nextParameterPosition = parameterMatcher.start();
} else {
nextParameterPosition = -1;
}
}
// question marks inside the quoted value are not parameters
if (nextParameterPosition >= 0 && nextParameterPosition < quoteMatcher.end()) {
nextParameterPosition = parameterMatcher.find(quoteMatcher.end()) ? parameterMatcher.start() : -1;
}
// Body between the quotes, with each escaped \" turned back into a plain quote.
String value = universalSQL.substring(start, end);
// we must unescape the quotes
finalParameterValues.add(value.replaceAll("\\\\\"", "\""));
}
// lets handle left parameters
while (nextParameterPosition >= 0) {
if (!userParameterValueIterator.hasNext()) {
throw new UserError(owner, "database_extension.more_parameters_than_values");
}
finalParameterValues.add(userParameterValueIterator.next());

if (parameterMatcher.find()) {
nextParameterPosition = parameterMatcher.start();
} else {
nextParameterPosition = -1;
}
}
// now well alter our quoted part to form a proper sql statement (preparedstatements may
// not contain value quotes)
String unescapedValueSQL = quoteMatcher.replaceAll(" ? ").replaceAll("\\\\\"", "\"");
// and now we escape the identifier (quoting) to one of the identifierquotes that the
// database understands
String preparedSQL = unescapedValueSQL.replaceAll("'", quoteIdentifier);

// preparedstatement is not scrollable
statement = connection.prepareStatement(preparedSQL, ResultSet.TYPE_FORWARD_ONLY,
	ResultSet.CONCUR_READ_ONLY);
} else { // no universal quoting (preparedSQL can contain parameters)
// Without universal quoting the SQL is prepared unchanged and the user values bind to the ? marks
// in their given order.
statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
	ResultSet.CONCUR_READ_ONLY);
finalParameterValues.addAll(userParameterValues);
}

// no parameters defined, so there is nothing to set
if (!finalParameterValues.isEmpty()) {
// if we have explict types, we do not care about the parameterMetaData
if (explictParameterTypes != null) {
// Explicit types pair one-to-one with values, so both lists must have the same length.
if (explictParameterTypes.size() != finalParameterValues.size()) {
throw new UserError(owner,
	"database_extension.when_using_explict_types_must_be_defined_for_all");
}
Iterator<String> valueIterator = finalParameterValues.iterator();
// if we use explict parameter types, each question mark must have a value
int i = 0;
for (Integer solrevexType : explictParameterTypes) {
i++;
String value = valueIterator.next();
try {
// Numeric text is parsed with the Java parsers; date, time and timestamp text goes through
// dateFormat and is bound as epoch milliseconds.
switch (solrevexType) {
case Ontology.NUMERICAL:
case Ontology.REAL:
	statement.setDouble(i, Double.parseDouble(value));
	break;
case Ontology.INTEGER:
	statement.setInt(i, Integer.valueOf(value));
	break;
case Ontology.DATE_TIME:
	statement.setTimestamp(i,
		new Timestamp(dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
case Ontology.DATE:
	statement.setDate(i,
		new java.sql.Date(dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
case Ontology.TIME:
	statement.setTime(i,
		new java.sql.Time(dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
default:
	statement.setString(i, value);
	break;
}
} catch (NumberFormatException | ParseException e) {
// Reports the failing index, the raw value and the type name, so the user can find the bad entry.
throw new UserError(owner, e,
	"database_extension.cannot_parse_parameter_value", e.getMessage(), i, value,
	Ontology.VALUE_TYPE_NAMES[solrevexType]);
}
}
} else {
try {
// if we have no explict types defined, we try to obtain meta data
ParameterMetaData parameterMetaData = statement.getParameterMetaData();
// Without explicit types the driver's reported placeholder count must equal the number of values.
if (parameterMetaData.getParameterCount() != finalParameterValues.size()) {
throw new UserError(owner, "database_extension.each_parameter_needs_a_value");
}
Iterator<String> valueIterator = finalParameterValues.iterator();
for (int i = 1; i <= parameterMetaData.getParameterCount(); i++) {
String value = valueIterator.next();
// we do not pass the type info directly to a new method, because we still
// try the parse of the value
int solrevexType = -1;
try {
solrevexType = DatabaseManager.getSqlTypeAsSolrevexType(parameterMetaData
	.getParameterType(i));
} catch (SQLException e) {
// some jdbc drivers do not support parameter types
}
try {
switch (solrevexType) {
case Ontology.NUMERICAL:
case Ontology.REAL:
	statement.setDouble(i, Double.parseDouble(value));
	break;
case Ontology.INTEGER:
	statement.setInt(i, Integer.valueOf(value));
	break;
case Ontology.DATE_TIME:
	statement.setTimestamp(i,
		new Timestamp(dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
case Ontology.DATE:
	statement.setDate(i, new java.sql.Date(
		dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
case Ontology.TIME:
	statement.setTime(i,
		new java.sql.Time(dateFormat.parse(value).toInstant().toEpochMilli()));
	break;
default:
	statement.setString(i, value);
	break;
}
} catch (NumberFormatException | ParseException e) {
throw new UserError(owner, e,
	"database_extension.cannot_parse_parameter_value", e.getMessage(), i, value,
	Ontology.VALUE_TYPE_NAMES[solrevexType]);
}
}
} catch (SQLSyntaxErrorException e) {
throw e;
} catch (SQLException e) {
throw new OperatorException("database_extension.parameter_meta_data_not_supported", e,
	e.getMessage());
}
}
}
return statement;
	}

/**
* This method will look into the attribute valueType, retrieve the
* correct value from the examples value.
* 
* @throws SQLException
*/
public static void fillPreparedStateByExampleValue(PreparedStatement preparedStatement, int index, Example example, Attribute attribute)
		throws SQLException {
	double value = example.getValue(attribute);
	// NaN marks a missing value, so a SQL NULL is bound with a JDBC type that matches the
	// attribute's value type.
	if (Double.isNaN(value)) {
		switch (attribute.getValueType()) {
			case Ontology.BINOMINAL:
			case Ontology.NOMINAL:
			case Ontology.POLYNOMINAL:
			case Ontology.STRING:
				preparedStatement.setNull(index, java.sql.Types.VARCHAR);
				break;
			case Ontology.REAL:
			case Ontology.NUMERICAL:
				preparedStatement.setNull(index, java.sql.Types.DOUBLE);
				break;
			case Ontology.INTEGER:
				preparedStatement.setNull(index, java.sql.Types.INTEGER);
				break;
			case Ontology.DATE_TIME:
				preparedStatement.setNull(index, java.sql.Types.TIMESTAMP);
				break;
			case Ontology.DATE:
				preparedStatement.setNull(index, java.sql.Types.DATE);
				break;
			case Ontology.TIME:
				preparedStatement.setNull(index, java.sql.Types.TIME);
				break;
		}
	} else {
		// Value types that neither switch lists leave the index unbound.
		switch (attribute.getValueType()) {
			case Ontology.BINOMINAL:
			case Ontology.NOMINAL:
			case Ontology.POLYNOMINAL:
			case Ontology.STRING:
				// Nominal attributes store a numeric code; getNominalValue yields the text to
				// bind.
				preparedStatement.setString(index, example.getNominalValue(attribute));
				break;
			case Ontology.REAL:
			case Ontology.NUMERICAL:
				preparedStatement.setDouble(index, value);
				break;
			case Ontology.INTEGER:
				// The cast truncates toward zero. Date and time values are read as epoch
				// milliseconds.
				preparedStatement.setInt(index, (int) value);
				break;
			case Ontology.DATE_TIME:
				preparedStatement.setTimestamp(index, new Timestamp((long) value));
				break;
			case Ontology.DATE:
				preparedStatement.setDate(index, new Date((long) value));
				break;
			case Ontology.TIME:
				preparedStatement.setTime(index, new Time((long) value));
				break;
		}
	}
}

	/**
	 * With table t, quote " and attributes a,b mapped to columns A,B, this builds INSERT INTO "t"
	 * ("A","B") VALUES(?,?). Placeholder order follows the attributes list.
	 */
	public static String createInsertStatement(Operator owner, String tableName, String quoteString, HashMap<String, String> attributeColumnMap,
			ArrayList<Attribute> attributes) throws UserError, UndefinedParameterError {
		SQLBuilder insertHead = new SQLBuilder(quoteString, owner);
		SQLBuilder insertSlots = new SQLBuilder(quoteString, owner);
		insertHead.append("INSERT INTO ");
		insertHead.appendQuoted(tableName);
		insertHead.append(" (");
		insertSlots.append("VALUES(");
		boolean isFirst = true;
		for (Attribute attribute : attributes) {
			if (!isFirst)
				insertHead.append(",");
			insertHead.appendQuoted(attributeColumnMap.get(attribute.getName()));
			if (!isFirst)
				insertSlots.append(",");
			insertSlots.append("?");
			isFirst = false;
		}
		insertHead.append(") ");
		insertSlots.append(")");
		// The slot part is appended only after the head's closing parenthesis, which keeps the two
		// parts in the right order.
		return insertHead.append(insertSlots.toString()).toString();
	}

	/**
	 * Builds UPDATE "t" SET "x"=?,"y"=? WHERE "k"=?, with update placeholders first and key
	 * placeholders after, so callers bind in that order. With no key attributes the statement has
	 * no WHERE clause and applies to every row.
	 */
	public static String createUpdateStatement(Operator owner, String tableName, String quoteString, HashMap<String, String> keyAttributesColumnMap,
			ArrayList<Attribute> keyAttributes, HashMap<String, String> updateAttributesColumnMap, ArrayList<Attribute> updateAttributes)
			throws UserError, UndefinedParameterError {
		SQLBuilder updateBuilder = new SQLBuilder(quoteString, owner);
		updateBuilder.append("UPDATE ");
		updateBuilder.appendQuoted(tableName);
		updateBuilder.append(" SET ");
		boolean isFirst = true;
		for (Attribute attribute : updateAttributes) {
			if (!isFirst)
				updateBuilder.append(",");
			updateBuilder.appendQuoted(updateAttributesColumnMap.get(attribute.getName()));
			updateBuilder.append("=?");
			isFirst = false;
		}
		if (!keyAttributes.isEmpty()) {
			updateBuilder.append(" WHERE ");
			isFirst = true;
			for (Attribute attribute : keyAttributes) {
				if (!isFirst)
					updateBuilder.append(" AND ");
				updateBuilder.appendQuoted(keyAttributesColumnMap.get(attribute.getName()));
				updateBuilder.append("=?");
				isFirst = false;
			}
		}
		return updateBuilder.toString();
	}
}
