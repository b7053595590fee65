package com.elnoza.parameters;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A few tools to aid with common tasks around parameters.
 * 
 *
 */
public class ParameterTools {

	/**
	 * the date format for date parameters
	 */
	public static final ThreadLocal<SimpleDateFormat> PARAMETER_TYPE_DATE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {

		// ThreadLocal because SimpleDateFormat is not thread-safe; each thread parses with its own
		// instance.
		@Override
		protected SimpleDateFormat initialValue() {
			// The trailing "Z" requires a numeric zone offset such as +0100.
			return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
		}
	};

	/**
	 * This method asks the given {@link Operator} for the parameter value of the given key. The
	 * value is then interpreted as a date in the format from {@link #PARAMETER_TYPE_DATE_DATE_FORMAT}
	 * and returned as a {@link Date}.
	 * 
	 * @param key
	 *            the key of the parameter
	 * @param operator
	 *            the operator
	 * @return the parsed date
	 * @throws UndefinedParameterError
	 *             if no such parameter is available
	 * @throws UserError
	 *             if the parameter was set to a wrong date format
	 */
	public static Date getParameterAsDate(String key, Operator operator) throws UndefinedParameterError, UserError {
		String value = operator.getParameter(key);
		// A whitespace-only value counts as undefined, the same as a missing one.
		if (value == null || value.trim().isEmpty()) {
			throw new UndefinedParameterError(key, operator);
		} else {
			try {
				// Parsing starts at the beginning of the string and may ignore trailing text.
				return PARAMETER_TYPE_DATE_DATE_FORMAT.get().parse(value);
			} catch (ParseException e) {
				// Underscores in the key become spaces for the message.
				throw new UserError(operator, "wrong_date_format", value, key.replace('_', ' '));
			}
		}
	}

	/**
	 * @param types
	 *            the parameter types to search
	 * @param key
	 *            the key of the parameter
	 * @return the first type of that key, or null
	 */
	public static ParameterType getParameterByKey(List<ParameterType> types, String key) {
		for (ParameterType type : types) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}
}
