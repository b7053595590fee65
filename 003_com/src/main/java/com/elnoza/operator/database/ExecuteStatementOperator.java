/*
 * Runs one SQL statement, given as a parameter, as a prepared statement on the connection supplied
 * by AbstractTransactionalOperator, which also handles commit, rollback and closing.
 * doWork(Connection) collects the placeholder values, either as plain strings or as pairs of value
 * and type. It passes them, with the quoting settings and the date format, to
 * SQLBuilder.prepareStatement. After execution the update count can be stored in a process macro.
 * The parameter panel shows either the plain value list or the typed list, depending on the
 * explicit-types switch.
 */
package com.elnoza.operator.database;

import com.elnoza.tools.database.SQLBuilder;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Operator to execute a statement, either in its own transaction or inside an enclosing
 * transaction.
 */
public class ExecuteStatementOperator extends AbstractTransactionalOperator {

    public static final String PARAMETER_STATEMENT = "sql_statement";
    public static final String PARAMETER_AFFECTED_ROW_COUNT_MACRO = "affected_row_count_macro";
    public static final String PARAMETER_USE_UNIVERSAL_QUOTING = "use_universal_quoting";
    public static final String PARAMETER_PARAMETERS = "parameters";
    public static final String PARAMETER_DATE_FORMAT = "date_format";
    private static final String PARAMETER_USE_EXPLICIT_PARAMETER_TYPES = "use_explicit_parameter_types";
    private static final String PARAMETER_PARAMETER_VALUES_AND_TYPES = "parameters_and_types";

    public ExecuteStatementOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork(Connection con) throws OperatorException, SQLException {
        // JDBC supplies the database's identifier quote string, which is passed to SQLBuilder
        // along with the universal quoting switch.
        String quoteIdentifier = con.getMetaData().getIdentifierQuoteString();
        boolean isInUniversalQuoting = getParameterAsBoolean(PARAMETER_USE_UNIVERSAL_QUOTING);
        // The pattern defaults to yyyy-MM-dd HH:mm:ss; SimpleDateFormat rejects a malformed
        // pattern with IllegalArgumentException at this line.
        DateFormat dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
        List<String> parameterValues = new LinkedList<>();
        // Stays null unless explicit types are used, so in the plain-value case SQLBuilder
        // receives null types.
        List<Integer> parameterTypes = null;
        if (getParameterAsBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES)) {
            parameterTypes = new LinkedList<>();
            // Each row holds a value and a type; the type entry is parsed with Integer.valueOf, so
            // a non-numeric entry raises NumberFormatException. Rows keep their order, which
            // matches the order of the ? placeholders.
            for (String[] pair : getParameterList(PARAMETER_PARAMETER_VALUES_AND_TYPES)) {
                parameterValues.add(pair[0]);
                parameterTypes.add(Integer.valueOf(pair[1]));
            }
        } else if (this.isParameterSet(PARAMETER_PARAMETERS)) {
            // Arrays.asList yields a fixed-size list; when neither source is set, the list stays
            // empty, as for a statement without placeholders.
            parameterValues = Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_PARAMETERS)));
        }
        try (PreparedStatement statement = SQLBuilder.prepareStatement(this, con, getParameterAsString(PARAMETER_STATEMENT), quoteIdentifier, isInUniversalQuoting,
                    parameterValues, parameterTypes, dateFormat)) {

            // try-with-resources closes the statement even when execute or the macro step fails.
            statement.execute();
            if (isParameterSet(PARAMETER_AFFECTED_ROW_COUNT_MACRO)) {
                // JDBC reports -1 when the statement produced a result set or no count, so a
                // SELECT stores "-1" while an UPDATE touching 3 rows stores "3".
                int updateCount = statement.getUpdateCount();
                getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_AFFECTED_ROW_COUNT_MACRO), updateCount + "");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while preparing or executing is reported as a
            // wrong date format.
            throw new UserError(this, e, "wrong_date_format");
        }

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;
        types.add(type = new ParameterTypeText(PARAMETER_STATEMENT,
                "Provide a sql statement. Make sure to provide a statement which works for the targeted Database System.", TextType.SQL));
        types.add(new ParameterTypeString(PARAMETER_AFFECTED_ROW_COUNT_MACRO,
                "If you need to know how many rows have been affected, you can specify a macro name here.", true));
        types.add(new ParameterTypeBoolean(PARAMETER_USE_UNIVERSAL_QUOTING,
                "If checked, you can use single quotes for identifiers and double quotes for values. To get the original characters, you can escape them by \\, same true for \\ itself.",
                true));
        types.add(type = new ParameterTypeBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES,
                "If checked, you have to assign the parameter type manually. Most database support auto detecting the required type.", false, false));
        // The plain value list is shown only while explicit types are off, through the condition
        // registered below; the typed list is shown only while they are on.
        types.add(type = new ParameterTypeEnumeration(PARAMETER_PARAMETERS,
                "The values of the parameters of this statement. Please notice that any statement will be executed as prepared statement. You can add parameters with the ? and fill them here in the order of occurrence. The values will be parsed accoding to requirements of the statement. Date values will be parsed according to the format as specified below.",
                new ParameterTypeString("value",
                        "The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter.")));
        type.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, false));
        // Each typed row pairs a value with a category from Ontology.VALUE_TYPE_NAMES, defaulting
        // to Ontology.INTEGER.
        types.add(type = new ParameterTypeList(PARAMETER_PARAMETER_VALUES_AND_TYPES,
                "The values and types of the parameters of this statement. Please notice that any statement will be executed as prepared statement. You can add parameters with the ? and fill them here in the order of occurrence. The values will be parsed accoding to the explicit types specified here. Date values will be parsed according to the format as specified below.",
                new ParameterTypeString("value",
                        "The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter."),
                new ParameterTypeCategory("type", "The value type of the parameter.", Ontology.VALUE_TYPE_NAMES, Ontology.INTEGER)));
        type.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, true));

        types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));

        // Marks every parameter non-expert, including the inherited connection parameter.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    public static void main(String[] args) {

        String quoteIdentifier = "`";
        String universalSQL = "SELECT * FROM 'iris' WHERE 'label' = \"iris-setosa\" eozj \"dfsad\\\"asd\"";
    }

}
