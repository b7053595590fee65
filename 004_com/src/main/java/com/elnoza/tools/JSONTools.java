/*
 * Parses one JSON document token by token and turns it into example sets, one per parse
 * specification. Setup indexes each specification's parse actions and leave actions by path, and
 * picks its row path. The token loop keeps a stack of property names as the current path. Scalars
 * trigger the actions registered for their path. The end of each object commits rows and runs
 * leave actions. At the end every creator is finished into an example set.
 */
package com.elnoza.tools;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.json.actions.ResetScopeParseAction;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON documents with parse specifications. The parser keeps the path of property names
 * it is in; each scalar value has the path of its property followed by the value element and
 * triggers the actions of that path. A specification writes one row each time an object at its
 * row path (the deepest path its leave actions hook to; the root if none) ends; then the leave
 * actions hooked to that path run, and the values of properties at the row path itself are reset.
 */
public class JSONTools {

	private JSONTools() {}

	/** @return a new creator for each specification, by its id, in the order of the list */
	public static LinkedHashMap<Integer, ExampleSetCreator> createCreators(List<JSONParserSpecificationObject> specifications) {
		LinkedHashMap<Integer, ExampleSetCreator> creators = new LinkedHashMap<>();
		for (JSONParserSpecificationObject specification : specifications) {
			// A later specification with the same id replaces the earlier creator.
			creators.put(specification.getID(), specification.getExampleSetCreator());
		}
		return creators;
	}

	/** Parses one document into new example sets, one per specification, by its id. */
	public static LinkedHashMap<Integer, ExampleSet> parseJSON(List<JSONParserSpecificationObject> specifications, JsonParser jsonParser)
			throws IOException, UserError {
		return parseJSON(specifications, jsonParser, createCreators(specifications));
	}

	/**
	 * Parses one document, adding its rows to the given creators.
	 *
	 * @return the example sets of all rows the creators hold, one per specification, by its id
	 */
	public static LinkedHashMap<Integer, ExampleSet> parseJSON(List<JSONParserSpecificationObject> specifications, JsonParser jsonParser,
			LinkedHashMap<Integer, ExampleSetCreator> creators) throws IOException, UserError {
		// Keys are paths as lists. The loop below looks them up with fresh copies of the current
		// path, and lists compare by content.
		Map<List<PathElement>, List<ParseAction>> actionsByPath = new HashMap<>();
		Map<List<PathElement>, List<ParseAction>> leaveActionsByPath = new HashMap<>();
		Map<List<PathElement>, List<ExampleSetCreator>> rowCreatorsByPath = new HashMap<>();
		// Keyed by action and set id, this records how many rows the creator already held before
		// this document, so actions can tell earlier rows from new ones.
		Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope = new HashMap<>();
		for (JSONParserSpecificationObject specification : specifications) {
			// The creators map must hold an entry for every specification id.
			ExampleSetCreator creator = creators.get(specification.getID());
			for (ParseAction action : specification.getParseActions()) {
				actionsByPath.computeIfAbsent(Arrays.asList(action.getPath()), path -> new ArrayList<>()).add(action);
				rowAffectionScope.put(new Pair<>(action, action.getSetID()), creator.size());
			}
			// An empty path stands for the root, so a specification without leave actions commits
			// a row when the top-level object ends.
			List<PathElement> rowPath = new ArrayList<>();
			for (ParseAction action : specification.getLeaveActions()) {
				leaveActionsByPath.computeIfAbsent(Arrays.asList(action.getPath()), path -> new ArrayList<>()).add(action);
				// The longest leave-action path becomes the row path. Among paths of equal length,
				// the first one found wins.
				if (action.getPath().length > rowPath.size()) {
					rowPath = Arrays.asList(action.getPath());
				}
			}
			rowCreatorsByPath.computeIfAbsent(rowPath, path -> new ArrayList<>()).add(creator);
			// values at the row path itself belong to one row only
			for (ParseAction action : specification.getParseActions()) {
				// Dropping the last two steps (property and value element) leaves the object that
				// holds the property. For example, with row path [items], the action path [items,
				// name, <value>] gives [items], so it matches.
				if (action.getPath().length >= 2 && Arrays.asList(action.getPath()).subList(0, action.getPath().length - 2).equals(rowPath)) {
					ParseAction reset = new ResetScopeParseAction(rowPath.toArray(new PathElement[0]), action);
					reset.setSetID(specification.getID());
					// The reset is appended after the specification's own leave actions at the row
					// path. Because rows are committed before leave actions run, each value is
					// cleared only once its row has been committed.
					leaveActionsByPath.computeIfAbsent(rowPath, path -> new ArrayList<>()).add(reset);
				}
			}
		}

		LinkedList<PathElement> path = new LinkedList<>();
		// per open object or array: whether it added a property to the path
		LinkedList<Boolean> pushed = new LinkedList<>();
		// Holds the most recent field name, which is used when the next container or scalar opens
		// inside an object.
		String property = null;
		for (JsonToken token = jsonParser.nextToken(); token != null; token = jsonParser.nextToken()) {
			switch (token) {
				case FIELD_NAME:
					property = jsonParser.getCurrentName();
					break;
				case START_OBJECT:
				case START_ARRAY:
					// Only containers that are property values add a step. The root and array
					// elements add none, so an object inside an array shares the array's path.
					boolean inObject = !pushed.isEmpty() && jsonParser.getParsingContext().getParent().inObject();
					if (inObject) {
						path.addLast(new PathElement(property));
					}
					// The flag is recorded even when nothing was pushed, so every end token can
					// pop exactly one entry.
					pushed.push(inObject);
					break;
				case END_OBJECT:
					List<PathElement> objectPath = new ArrayList<>(path);
					// Creators whose row path is this object's path commit before any leave action
					// at this path runs.
					for (ExampleSetCreator creator : rowCreatorsByPath.getOrDefault(objectPath, new ArrayList<>())) {
						creator.commitAndKeep();
					}
					for (ParseAction action : leaveActionsByPath.getOrDefault(objectPath, new ArrayList<>())) {
						action.trigger(jsonParser, creators, rowAffectionScope);
					}
					// fall through
				case END_ARRAY:
					// The path loses a step only if the matching start token added one.
					if (pushed.pop()) {
						path.removeLast();
					}
					break;
				default:
					// a scalar value, of a property or an array element
					List<PathElement> valuePath = new ArrayList<>(path);
					// Inside an array the element has no property of its own. For example, in
					// {"items":[1,2]} both numbers get the path [items, <value>].
					if (jsonParser.getParsingContext().inObject()) {
						valuePath.add(new PathElement(property));
					}
					valuePath.add(PathElement.VALUE_ELEMENT);
					for (ParseAction action : actionsByPath.getOrDefault(valuePath, new ArrayList<>())) {
						action.trigger(jsonParser, creators, rowAffectionScope);
					}
			}
		}

		LinkedHashMap<Integer, ExampleSet> sets = new LinkedHashMap<>();
		// Every creator passed in is finished, in its insertion order, including any whose id
		// matches no specification.
		for (Map.Entry<Integer, ExampleSetCreator> entry : creators.entrySet()) {
			sets.put(entry.getKey(), entry.getValue().finish());
		}
		return sets;
	}
}
