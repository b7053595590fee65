/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/**
 * The value types of attributes and their hierarchy.
 */
public class Ontology {

	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int STRING = 5;
	public static final int BINOMINAL = 6;
	public static final int POLYNOMINAL = 7;
	public static final int FILE_PATH = 8;
	public static final int DATE_TIME = 9;
	public static final int DATE = 10;
	public static final int TIME = 11;

	public static final String[] VALUE_TYPE_NAMES = { "attribute_value", "nominal", "numeric", "integer", "real", "text",
			"binominal", "polynominal", "file_path", "date_time", "date", "time" };

	private static final int[] PARENTS = { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL, NOMINAL,
			NOMINAL, NOMINAL, ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME };

	/** The type hierarchy of attribute values. */
	public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology();

	/** Comparison signs offered by value filters. */
	public static final String[] comparingSigns = { "=", "!=", "<=", ">=", "<", ">" };

	public static final String[] ATTRIBUTE_VALUE_TYPES = VALUE_TYPE_NAMES;

	/**
	 * Tells whether the type sub is the type parent or one of its descendants.
	 */
	public boolean isA(int sub, int parent) {
		while (sub >= 0) {
			if (sub == parent) {
				return true;
			}
			sub = PARENTS[sub];
		}
		return false;
	}

	/**
	 * @return the type with the given name, or -1
	 */
	public int mapName(String name) {
		for (int i = 0; i < VALUE_TYPE_NAMES.length; i++) {
			if (VALUE_TYPE_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String mapIndex(int type) {
		return type >= 0 && type < VALUE_TYPE_NAMES.length ? VALUE_TYPE_NAMES[type] : null;
	}

	public String mapIndexToDisplayName(int type) {
		return mapIndex(type);
	}
}
