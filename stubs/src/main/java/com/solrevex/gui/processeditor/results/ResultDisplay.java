/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.processeditor.results;

import com.solrevex.operator.IOContainer;

/** Shows results to the user. */
public interface ResultDisplay {

	void showData(IOContainer container, String statusName);
}
