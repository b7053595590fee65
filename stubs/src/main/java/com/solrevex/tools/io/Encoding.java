/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.io;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The character encoding an operator reads and writes with (parameter "encoding", else UTF-8). */
public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	public static Charset getEncoding(Operator operator) {
		try {
			String name = operator.getParameterAsString(PARAMETER_ENCODING);
			if (name != null && !name.isEmpty() && !"SYSTEM".equals(name)) {
				return Charset.forName(name);
			}
		} catch (UndefinedParameterError e) {
			// default below
		}
		return StandardCharsets.UTF_8;
	}

	public static List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new ArrayList<>();
		ParameterTypeString type = new ParameterTypeString(PARAMETER_ENCODING, "The encoding of the text.", "UTF-8");
		type.setExpert(true);
		types.add(type);
		return types;
	}
}
