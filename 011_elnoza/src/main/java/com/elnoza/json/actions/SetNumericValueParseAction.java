/*
 * Reuses the whole row-scope logic of its parent. It overrides only how a non-null token becomes a
 * value, plus clone and the value kind shown by toString.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;

import java.io.IOException;
import java.util.Arrays;

/**
 * Parse action that stores the current JSON token as a number (a JSON null or a text that is no number: missing) in one attribute of the creator selected by the set id, also in
 * the rows created since the action became active.
 */
public class SetNumericValueParseAction extends SetNominalValueParseAction {

	private static final long serialVersionUID = 1L;

	public SetNumericValueParseAction(String attributeName, PathElement[] path) {
		super(attributeName, path);
	}

	@Override
	protected void setValue(ExampleSetCreator creator, JsonParser jsonParser) throws IOException {
		// Jackson's getValueAsDouble converts numbers and numeric texts, and returns the given
		// default, NaN, for anything it cannot convert.
		creator.setValue(attributeName, jsonParser.getValueAsDouble(Double.NaN));
	}

	@Override
	public ParseAction clone() {
		// This is overridden so that a clone stays numeric; the parent's clone would build a
		// nominal action.
		return new SetNumericValueParseAction(attributeName, Arrays.copyOf(path, path.length));
	}

	@Override
	protected String getValueKind() {
		return "numeric";
	}
}
