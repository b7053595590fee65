/*
 * Cell editor for web app variables parameters that opens a multiple selection dialog keyed
 * "variables", handing it the parameter type and the options already selected; the same key names
 * the button that opens the editor.
 */
package com.elnoza.parameter;

import com.elnoza.gui.MultipleSelectionCellEditor;
import com.elnoza.gui.dialog.MultipleSelectionPropertyDialog;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;

import java.util.List;

public class WebAppVariablesValueCellEditor extends MultipleSelectionCellEditor {

    public WebAppVariablesValueCellEditor(ParameterTypeWebAppVariables type) {
        super(type);
    }

    @Override
    protected MultipleSelectionPropertyDialog getDialog(ParameterTypeMultipleSelection type, List<String> selectedOptions) {
        return new MultipleSelectionPropertyDialog("variables", type, selectedOptions, true);
    }

    @Override
    protected String getOpenEditorButtonKey() {
        return "variables";
    }
}
