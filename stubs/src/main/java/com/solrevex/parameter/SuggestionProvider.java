/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

import java.util.List;

/** Offers values for a suggestion parameter. */
public interface SuggestionProvider<T> {

	List<? extends T> getSuggestions(Operator operator, ProgressListener progressListener);

	/** @return an action shown beside the suggestions (e.g. refresh), or null */
	default ResourceAction getAction() {
		return null;
	}
}
