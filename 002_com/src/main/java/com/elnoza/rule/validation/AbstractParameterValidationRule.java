/*
 * Checks operator parameter values against a rule when metadata is transformed. transformMD takes
 * a dotted path such as "list.value.column" and looks up the top-level parameter type on the
 * owner. extractValues walks that type to collect one string per row and records the leaf type in
 * parameterType. Each value then goes to the subclass's validate with its row number. Subclasses
 * read getParameterType and getAttributePath to build their errors, so extractValues must run
 * before validate.
 */
package com.elnoza.rule.validation;

import com.elnoza.rule.validation.errors.SimpleValidationError;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrBuilder;

public abstract class AbstractParameterValidationRule implements MDTransformationRule {

	private final Operator owner;
	private final PortOwner portOwner;

	/**
	 * Dotted path whose first segment names a parameter of the owner; it is set once in the
	 * constructor.
	 */
	private String attributePath;
	/**
	 * Leaf type of the last path that resolved; extractValues writes it, and it stays null until a
	 * path resolves.
	 */
	private ParameterType parameterType;

	public String getAttributePath() {
		return attributePath;
	}

	public Operator getOwner() {
		return owner;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public AbstractParameterValidationRule(Operator owner, String attributePath) {
		this.owner = owner;
		this.portOwner = owner.getPortOwner();
		this.attributePath = attributePath;
	}

	/**
	 * Walks the path from the given parameter type. A single type must match the whole path. A
	 * list resolves "list.key", "list.value" or "list.value.column" (for tuple values) to one
	 * value per row. A tuple resolves "tuple.column" to the matching entry of its value. Returns
	 * null when the path does not resolve.
	 */
	protected String[] extractValues(ParameterType parent, String path) {
		if (parent == null) {
			return null;
		}
		// ParameterTypeSingle
		if (parent instanceof ParameterTypeSingle) {
			try {
				if (!parent.getKey().equals(path)) {
					return null;
				}
				// This is set only once the key matches, so subclasses see the type that belongs
				// to the values they validate.
				parameterType = parent;
				return new String[] { owner.getParameterAsString(path) };
			} catch (UndefinedParameterError undefinedParameterError) {
				return null;
			}
		}
		// For lists and tuples the path must contain a dot; the first segment must equal this
		// parameter's key, and the rest is resolved against its columns.
		String currentKey = path.substring(0, path.indexOf("."));
		if (!parent.getKey().equals(currentKey)) {
			return null;
		}

		String subPath = path.substring(path.indexOf(".") + 1);
		// ParameterTypeList
		if (parent instanceof ParameterTypeList) {
			ParameterTypeList typeList = (ParameterTypeList) parent;
			// The second segment selects the key or value column of the list; anything after it
			// names a tuple entry, or is empty.
			currentKey = subPath.contains(".") ? subPath.substring(0, subPath.indexOf("."))
					: subPath;
			try {
				List<String[]> table = owner.getParameterList(typeList.getKey());
				int columnIndex = -1;
				String rest = subPath.contains(".") ? subPath.substring(subPath.indexOf(".") + 1)
						: "";

				if (typeList.getValueType().getKey().equals(currentKey)) {

					ParameterType valueType = typeList.getValueType();
					if (rest.isEmpty() && valueType instanceof ParameterTypeSingle) {
						parameterType = valueType;
						// Each table row holds the key at index 0 and the value at index 1, so
						// this yields the value column; an empty list gives an empty array, which
						// transformMD skips without errors.
						return table.stream().map(record -> record[1]).toArray(String[]::new);
					} else if (valueType instanceof ParameterTypeTupel) {
						ParameterType[] columnsList = ((ParameterTypeTupel) valueType)
								.getParameterTypes();
						for (int i = 0; i < columnsList.length; i++) {
							if (columnsList[i].getKey().equals(rest)) {
								parameterType = columnsList[i];
								columnIndex = i;
								break;
							}
						}
						if (columnIndex == -1) {
							return null;
						}
						// The index is copied into an effectively final local so the lambda can
						// use it.
						int finalColumnIndex = columnIndex;
						// Each row's value is a tuple string that is split here, keeping the entry
						// at the matched column; for example, rest "b" with columns (a, b) picks
						// index 1 of every row.
						return table.stream().map(record -> ParameterTypeTupel
								.transformString2Tupel(record[1])[finalColumnIndex])
								.toArray(String[]::new);
					}
					// A single value type with extra path segments, or a value type that is
					// neither single nor tuple, does not resolve.
					return null;
				} else if (typeList.getKeyType().getKey().equals(currentKey)) {
					ParameterType keyType = typeList.getKeyType();
					if (rest.isEmpty() && keyType instanceof ParameterTypeSingle) {
						parameterType = keyType;
						return table.stream().map(record -> record[0]).toArray(String[]::new);
					}
				}
			} catch (UndefinedParameterError undefinedParameterError) {
				return null;
			}

		}
		// ParameterTypeTupel
		if (parent instanceof ParameterTypeTupel) {
			ParameterTypeTupel typeTupel = (ParameterTypeTupel) parent;
			ParameterType[] subTypes = typeTupel.getParameterTypes();
			for (int i = 0; i < subTypes.length; i++) {
				// For a tuple the rest of the path must be exactly one entry key; the parameter
				// string is split, and the entry at the same index is returned.
				if (subTypes[i].getKey().equals(subPath)) {
					try {
						String[] tupel = ParameterTypeTupel
								.transformString2Tupel(owner.getParameterAsString(typeTupel.getKey()));
						parameterType = subTypes[i];
						return new String[] { tupel[i] };
					} catch (UndefinedParameterError undefinedParameterError) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Joins segments with dots, e.g. buildPath("list", "value", "col") gives "list.value.col"; the
	 * trailing dot added by the loop is removed at the end.
	 */
	public static String buildPath(String... paths) {
		StrBuilder result = new StrBuilder();
		for (String path : paths) {
			result.append(path).append(".");
		}
		result.deleteCharAt(result.length() - 1);
		return result.toString();
	}

	/**
	 * has to be implemented by each subclass to specify validation rule
	 * 
	 * @param input
	 */
	protected abstract void validate(String input, int row);

	/**
	 * add errors to perform rule
	 */
	@Override
	public void transformMD() {
		// getParameter
		String[] parametersKeys = attributePath.split(Pattern.quote("."));
		// Only the first segment is used to fetch the root type, and extractValues checks it again
		// against the full path.
		ParameterType parentType = owner.getParameterType(parametersKeys[0]);
		String[] values = extractValues(parentType, attributePath);
		if (values == null) {
			// The two-argument SimpleValidationError gives this message WARNING severity.
			owner.addError(new SimpleValidationError(portOwner, "the given Parameter path is incorrect"));
		} else {
			if (values.length == 0) {
				return;
			}
			// Several values get 1-based row numbers, so a three-row list validates rows 1, 2 and
			// 3. A single value, including a one-row list, gets -1, which the error classes map to
			// message keys without a row.
			if (values.length > 1) {
				for (int i = 0; i < values.length; i++) {
					validate(values[i], i + 1);
				}
			} else {
				validate(values[0], -1);
			}
		}
	}
}
