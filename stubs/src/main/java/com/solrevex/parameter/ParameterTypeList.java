/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter holding a list of key-value pairs: an enumeration of tupels.
 */
public class ParameterTypeList extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType keyType;
	private final ParameterType valueType;

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		super(key, description);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType, boolean expert) {
		this(key, description, keyType, valueType);
		setExpert(expert);
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType,
			List<String[]> defaultValue) {
		this(key, description, keyType, valueType);
		setDefaultValue(transformList2String(defaultValue));
	}

	public ParameterType getKeyType() {
		return keyType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	public static List<String[]> transformString2List(String value) {
		List<String[]> result = new ArrayList<>();
		for (String entry : ParameterTypeEnumeration.transformString2List(value)) {
			result.add(ParameterTypeTupel.transformString2Tupel(entry));
		}
		return result;
	}

	public static String transformList2String(List<String[]> list) {
		List<String> entries = new ArrayList<>();
		for (String[] pair : list) {
			entries.add(ParameterTypeTupel.transformTupel2String(pair));
		}
		return ParameterTypeEnumeration.transformEnumeration2String(entries);
	}
}
