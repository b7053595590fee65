/*
 * Contract for the steps of a JSON parse specification: each action has a path of elements, and a
 * set id that picks its creator from the map passed to trigger. Actions are serializable and
 * cloneable, so a specification can be stored and copied.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * A step of a parse specification: it is triggered when the parser reaches its path and writes
 * into the creator of its specification (selected by the set id).
 */
public interface ParseAction extends Serializable {

	/**
	 * Acts on the current token of the parser.
	 *
	 * @param creators
	 *            the creators of all specifications, by set id
	 * @param rowAffectionScope
	 *            for each action and set id, the first row its value also applies to
	 */
	void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators, Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope)
			throws IOException, UserError;

	PathElement[] getPath();

	int getSetID();

	/**
	 * The set id can be changed after creation, so the same action may be pointed at another
	 * creator.
	 */
	void setSetID(int id);

	ParseAction clone();
}
