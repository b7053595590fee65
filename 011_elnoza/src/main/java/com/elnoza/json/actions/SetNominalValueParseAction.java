/*
 * Writes one attribute value per trigger. Actions coordinate through the shared rowAffectionScope
 * map, where an entry for this action and set id says from which row on its value applies. Rows
 * below the open row are reopened, set and committed again; the open row is set and left open. The
 * numeric subclass changes only how the token is read.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Parse action that stores the text of the current JSON token (a JSON null: missing) as a nominal value in one attribute of the creator selected by the set id, also in
 * the rows created since the action became active.
 */
public class SetNominalValueParseAction implements ParseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * This is null until setSetID runs. It is part of equals and hashCode, so changing it changes
	 * which map keys this action matches.
	 */
	private Integer setID;
	protected final String attributeName;
	protected final PathElement[] path;

	public SetNominalValueParseAction(String attributeName, PathElement[] path) {
		this.attributeName = attributeName;
		this.path = path;
	}

	@Override
	public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators, Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope)
			throws IOException {
		ExampleSetCreator creator = creators.get(setID);
		boolean isNull = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL;
		Integer rowsAffectedSince = rowAffectionScope.get(new Pair<>(this, setID));
		// Without an entry, only the open row is written. Example: with 3 committed rows and an
		// entry of 1, rows 1 and 2 are rewritten, then the open row at index 3 is set.
		int from = rowsAffectedSince == null ? creator.size() : rowsAffectedSince;
		for (int i = from; i <= creator.size(); i++) {
			// Index creator.size() stands for the open row, which is neither reopened nor
			// committed here.
			if (i < creator.size()) {
				creator.reopen(i);
			}
			if (isNull) {
				creator.setMissing(attributeName);
			} else {
				setValue(creator, jsonParser);
			}
			if (i < creator.size()) {
				creator.commit();
			}
		}
	}

	/** Stores the current token, which is not a JSON null, in the creator's current row. */
	protected void setValue(ExampleSetCreator creator, JsonParser jsonParser) throws IOException {
		// getText gives the token's text, so numbers and booleans are stored as they are spelled
		// in the JSON.
		creator.setValue(attributeName, jsonParser.getText());
	}

	@Override
	public PathElement[] getPath() {
		return path;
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
		return new SetNominalValueParseAction(attributeName, Arrays.copyOf(path, path.length));
	}

	@Override
	public int hashCode() {
		return Objects.hash(attributeName, Arrays.hashCode(path), setID);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SetNominalValueParseAction other = (SetNominalValueParseAction) obj;
		return Objects.equals(attributeName, other.attributeName) && Arrays.equals(path, other.path) && Objects.equals(setID, other.setID);
	}

	@Override
	public String toString() {
		// The set id part is left out while the set id is null.
		return PathElement.toString(path) + " -> set " + getValueKind() + " [" + attributeName + "]" + (setID == null ? "" : " in (" + setID + ")");
	}

	protected String getValueKind() {
		return "nominal";
	}
}
