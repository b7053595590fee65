/*
 * Parse action fired when the parser leaves its hook path. In the shared rowAffectionScope map it
 * narrows the target's row scope to rows not yet created, then has the target write a missing
 * value. The scope is recorded before the target runs, so the null reaches only the open row.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Leave action: when the parser leaves the scope at the hook path, the target action's value is
 * cleared from the open row and its values no longer reach the rows created so far.
 */
public class ResetScopeParseAction implements ParseAction {

	private static final long serialVersionUID = 1L;

	private static final JsonFactory JSON_FACTORY = new JsonFactory();

	private Integer setID;
	private PathElement[] hookPath;
	private ParseAction target;

	public ResetScopeParseAction(PathElement[] hookPath, ParseAction target) {
		this.hookPath = hookPath;
		this.target = target;
	}

	@Override
	public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators, Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope)
			throws IOException, UserError {
		// The target gets this set id first, so it looks up the same creator and the same scope
		// key as the one put below.
		target.setSetID(setID);
		// Example: with 5 rows committed, the key maps to 5, so the target's next run starts at
		// index 5, the open row, and leaves rows 0 to 4 alone.
		rowAffectionScope.put(new Pair<>(target, setID), creators.get(setID).size());
		// the target sets a JSON null, i.e. a missing value, in the open row only
		try (JsonParser nullParser = JSON_FACTORY.createParser("null")) {
			// This moves the parser onto its single token, so getCurrentToken reports VALUE_NULL
			// to the target.
			nullParser.nextToken();
			target.trigger(nullParser, creators, rowAffectionScope);
		}
	}

	@Override
	public PathElement[] getPath() {
		return hookPath;
	}

	@Override
	public int getSetID() {
		return setID;
	}

	@Override
	public void setSetID(int id) {
		this.setID = id;
	}

	@Override
	public ParseAction clone() {
		return new ResetScopeParseAction(Arrays.copyOf(hookPath, hookPath.length), target.clone());
	}

	@Override
	public String toString() {
		return PathElement.toString(hookPath) + " -> reset scope of {" + target + "}";
	}
}
