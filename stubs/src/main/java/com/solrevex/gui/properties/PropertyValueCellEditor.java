/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.operator.Operator;

import javax.swing.table.TableCellEditor;

/** Edits the value of a parameter in the parameter panel. */
public interface PropertyValueCellEditor extends TableCellEditor {

	void setOperator(Operator operator);

	boolean useEditorAsRenderer();

	boolean rendersLabel();
}
