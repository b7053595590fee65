/*
 * Holds the string names of the XML elements and attributes that describe a SQL query (select,
 * from, joins, conditions, aggregations, ordering), plus integer condition-type indices 0 to 16.
 * The two arrays at the end run parallel to those indices. Index i picks the display sign in
 * comparingSigns and the XML tag in comparingTags. The class has only public static final fields
 * and no behaviour, so its values matter only through the code that reads them.
 */
package com.elnoza.tools.database;

/**
 * Constants for the SQL Operator Set
 */
public class SQLOntology {

	public static final String SELECT_ELEMENT = "select";

	/**
	 * A second select element name, apart from SELECT_ELEMENT.
	 */
	public static final String SELECT_ALL_ELEMENT = "select_all";

	/**
	 * TABLE_ELEMENT, TABLE_ATTRIBUTE and DEFAULT_TABLE_NAME all hold the same string "table", so a
	 * comparison by value cannot tell them apart.
	 */
	public static final String TABLE_ELEMENT = "table";

	public static final String FROM_ELEMENT = "from";

	public static final String WHERE_ELEMENT = "where";

	public static final String GROUP_BY_ELEMENT = "group_by";

	public static final String COLUMN_ELEMENT = "column";

	public static final String QUERY_ELEMENT = "query";

	public static final String ADDITIONAL_COLUMN_ELEMENT = "additional_column";

	public static final String FUNCTION_ELEMENT = "function";

	public static final String JOINS_ELEMENT = "joins";

	public static final String JOIN_ELEMENT = "join";

	public static final String JOIN_TYPE_ELEMENT = "join_type";
	/**
	 * The four join type names below differ only in their prefix and all end in "_join".
	 */
	public static final String JOIN_TYPE_INNER_ELEMENT = "inner_join";

	public static final String JOIN_TYPE_LEFT_ELEMENT = "left_join";

	public static final String JOIN_TYPE_RIGHT_ELEMENT = "right_join";

	public static final String JOIN_TYPE_OUTER_ELEMENT = "outer_join";

	public static final String UNION_ELEMENT = "union";

	/**
	 * The constant is named GENERATE_ while its value reads "generated_column", and
	 * GENERATED_COLUMN_NAME_ATTRIBUTE is a separate attribute name.
	 */
	public static final String GENERATE_COLUMN_ELEMENT = "generated_column";

	public static final String CONDITION_FUNCTION_ELEMENT = "condition_function";
	/**
	 * Unlike its neighbours, this name carries no _ELEMENT or _ATTRIBUTE suffix.
	 */
	public static final String CONDITION_VALUES = "condition_values";

	public static final String LIMIT_ELEMENT = "limit";

	/**
	 * The value is "order", not "order_by", so XML written with this constant uses the shorter
	 * tag.
	 */
	public static final String ORDER_BY_ELEMENT = "order";

	public static final String DESCENDING_ELEMENT = "descending";

	public static final String ASCENDING_ELEMENT = "ascending";

	/**
	 * Constants for xml tags
	 */
	public static final String ELEMENT_AGGREGATION_AVERAGE = "aggregation_average";
	/**
	 * The seven aggregation element names share the "aggregation_" prefix followed by the
	 * function.
	 */
	public static final String ELEMENT_AGGREGATION_COUNT = "aggregation_count";
	public static final String ELEMENT_AGGREGATION_MINIMUM = "aggregation_minimum";
	public static final String ELEMENT_AGGREGATION_MAXIMUM = "aggregation_maximum";
	public static final String ELEMENT_AGGREGATION_SUM = "aggregation_sum";
	public static final String ELEMENT_AGGREGATION_FIRST = "aggregation_first";
	public static final String ELEMENT_AGGREGATION_LAST = "aggregation_last";

	public static final String NAME_ATTRIBUTE = "name";

	public static final String AS_ATTRIBUTE = "as";

	public static final String TABLE_ATTRIBUTE = "table";

	public static final String AGGREGATE_FUNCTION_ATTRIBUTE = "aggregate_function";

	public static final String AGGREGATE_SELECTED_COLUMN_ATTRIBUTE = "aggregate_selected_column";

	public static final String GENERATED_COLUMN_NAME_ATTRIBUTE = "generated_column_name";

	public static final String VALUE_ATTRIBUTE = "value";

	public static final String DEFAULT_TABLE_NAME = "table";

	/**
	 * DEFAULT_QUERY_NAME is "data_table", while DEFAULT_TABLE_NAME above is "table".
	 */
	public static final String DEFAULT_QUERY_NAME = "data_table";
	public static final String CONDITION_ELEMENT = "condition";

	public static final String CONDITION_EXPERT = "condition_expert";

	public static final String JOIN_CONDITION_ELEMENT = "join_condition";

	public static final String AND_CONDITION_ELEMENT = "and";

	public static final String OR_CONDITION_ELEMENT = "or";

	public static final String CONDITION_VALUE_ATTRIBUTE = "condition_value";

	public static final String CONDITION_TYPE_ATTRIBUTE = "condition_type";

	public static final String FIRST_TABLE = "first_table";

	public static final String SECOND_TABLE = "second_table";
	public static final String SYMBOL_ELEMENT = "symbol";

	public static final String MANUAL_FUNCTION = "manual_function";

	/**
	 * Element names for the literal conditions true and false, separate from the and/or
	 * combinators above.
	 */
	public static final String TRUE_CONDITION_ELEMENT = "true";

	public static final String FALSE_CONDITION_ELEMENT = "false";

	/** Constants for condition types, indices and XML tags. */
	public static final int CONDITION_TYPE_EQUAL_INDEX = 0;
	/**
	 * Indices 0 to 5 are the numeric comparisons. Each index must match the position of its sign
	 * in comparingSigns and its tag in comparingTags.
	 */
	public static final int CONDITION_TYPE_NOT_EQUAL_INDEX = 1;
	public static final int CONDITION_TYPE_LESS_THAN_INDEX = 2;
	public static final int CONDITION_TYPE_LESS_OR_EQUAL_INDEX = 3;
	public static final int CONDITION_TYPE_GREATER_OR_EQUAL_INDEX = 4;
	public static final int CONDITION_TYPE_GREATER_INDEX = 5;

	/**
	 * Indices 6 to 14 are the nominal comparisons. For example CONDITION_TYPE_IS_IN_INDEX is 8, so
	 * comparingSigns[8] is "is in" and comparingTags[8] is "nominal_is_in".
	 */
	public static final int CONDITION_TYPE_EQUALS_INDEX = 6;
	public static final int CONDITION_TYPE_NOT_EQUALS_INDEX = 7;
	public static final int CONDITION_TYPE_IS_IN_INDEX = 8;
	public static final int CONDITION_TYPE_IS_NOT_IN_INDEX = 9;
	public static final int CONDITION_TYPE_CONTAINS_INDEX = 10;
	public static final int CONDITION_TYPE_DOES_NOT_CONTAIN_INDEX = 11;
	public static final int CONDITION_TYPE_STARTS_WITH_INDEX = 12;
	public static final int CONDITION_TYPE_ENDS_WITH_INDEX = 13;
	public static final int CONDITION_TYPE_MATCHES_INDEX = 14;
	/**
	 * Indices 15 and 16 are the neutral missing checks and the last two positions of both arrays,
	 * which therefore each hold 17 entries.
	 */
	public static final int CONDITION_TYPE_MISSING_INDEX = 15;
	public static final int CONDITION_TYPE_NOT_MISSING_INDEX = 16;

	/**
	 * The six numeric tags appear in comparingTags in the same order as indices 0 to 5: equal, not
	 * equal, lesser, less or equal, greater or equal, greater.
	 */
	public static final String ELEMENT_CONDITION_NUMERICAL_IS_EQUAL = "numeric_equal";

	public static final String ELEMENT_CONDITION_NUMERICAL_IS_NOT_EQUAL = "numeric_not_equal";

	public static final String ELEMENT_CONDITION_NUMERICAL_LESS_THEN = "numeric_lesser";

	public static final String ELEMENT_CONDITION_NUMERICAL_LESS_OR_EQUAL = "numeric_less_or_equal";

	public static final String ELEMENT_CONDITION_NUMERICAL_GREATER_OR_EQUAL = "numeric_greater_or_equal";

	public static final String ELEMENT_CONDITION_NUMERICAL_GREATER_THEN = "numeric_greater";

	/**
	 * The nominal tags fill positions 6 to 14 of comparingTags. Reordering these constants in the
	 * array without updating the indices above would pair a sign with the wrong tag.
	 */
	public static final String ELEMENT_CONDITION_NOMINAL_IS_EQUAL = "nominal_equal";

	public static final String ELEMENT_CONDITION_NOMINAL_IS_NOT_EQUAL = "nominal_not_equal";

	public static final String ELEMENT_CONDITION_NOMINAL_IS_IN = "nominal_is_in";

	public static final String ELEMENT_CONDITION_NOMINAL_IS_NOT_IN = "nominal_is_not_in";

	public static final String ELEMENT_CONDITION_NOMINAL_CONTAINS = "nominal_contains";

	public static final String ELEMENT_CONDITION_NOMINAL_DOES_NOT_CONTAIN = "nominal_does_not_contain";

	public static final String ELEMENT_CONDITION_NOMINAL_STARTS_WITH = "nominal_starts_with";

	public static final String ELEMENT_CONDITION_NOMINAL_ENDS_WITH = "nominal_ends_with";

	public static final String ELEMENT_CONDITION_NOMINAL_MATCHES = "nominal_matches";

	/**
	 * The neutral tags carry no "nominal_" or "numeric_" prefix; they sit at positions 15 and 16
	 * and close both parallel arrays.
	 */
	public static final String ELEMENT_CONDITION_NEUTRAL_IS_MISSING = "missing";

	public static final String ELEMENT_CONDITION_NEUTRAL_IS_NOT_MISSING = "not_missing";

	/** List of comparing signs. Must correspond to {@link #comparingTags} */
	public static final String[] comparingSigns = { "=", "\u2260", "<", "<=", ">=", ">", "equals", "does not equal", "is in", "is not in", "contains", "does not contain", "starts with", "ends with", "matches",
			"is missing", "is not missing" };

	/** List of comparing tags. Must correspond to {@link #comparingSigns} */
	public static final String[] comparingTags = { ELEMENT_CONDITION_NUMERICAL_IS_EQUAL, ELEMENT_CONDITION_NUMERICAL_IS_NOT_EQUAL, ELEMENT_CONDITION_NUMERICAL_LESS_THEN,
			ELEMENT_CONDITION_NUMERICAL_LESS_OR_EQUAL, ELEMENT_CONDITION_NUMERICAL_GREATER_OR_EQUAL, ELEMENT_CONDITION_NUMERICAL_GREATER_THEN, ELEMENT_CONDITION_NOMINAL_IS_EQUAL,
			ELEMENT_CONDITION_NOMINAL_IS_NOT_EQUAL, ELEMENT_CONDITION_NOMINAL_IS_IN, ELEMENT_CONDITION_NOMINAL_IS_NOT_IN, ELEMENT_CONDITION_NOMINAL_CONTAINS, ELEMENT_CONDITION_NOMINAL_DOES_NOT_CONTAIN,
			ELEMENT_CONDITION_NOMINAL_STARTS_WITH, ELEMENT_CONDITION_NOMINAL_ENDS_WITH, ELEMENT_CONDITION_NOMINAL_MATCHES, ELEMENT_CONDITION_NEUTRAL_IS_MISSING, ELEMENT_CONDITION_NEUTRAL_IS_NOT_MISSING, };

}
