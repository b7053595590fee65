/*
 * Edits a multiple-selection parameter through a button in the property table.
 * getTableCellEditorComponent stores the cell's current text. A click splits that text into a
 * list, shows the selection dialog and, on OK, stores the newly joined list and stops editing, so
 * getCellEditorValue reports it. Cancel keeps the stored text. The dialog and the button text key
 * come from overridable methods.
 */
package com.elnoza.gui;

import com.elnoza.gui.dialog.MultipleSelectionPropertyDialog;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.solrevex.gui.properties.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a {@link ParameterTypeMultipleSelection} by a button that opens the selection dialog.
 */
public class MultipleSelectionCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

    private static final long serialVersionUID = 6148322735185046571L;

    private final ParameterTypeMultipleSelection type;
    private final JButton button;
    private String value;

    public MultipleSelectionCellEditor(ParameterTypeMultipleSelection type) {
        this.type = type;
        this.button = new JButton(getOpenEditorButtonKey());
        button.addActionListener(e -> {
            // The parsed list is copied into a fresh ArrayList, so the dialog works on its own
            // list rather than the one the parser returned.
            List<String> selected = new ArrayList<>(ParameterTypeMultipleSelection.transformString2List(value));
            MultipleSelectionPropertyDialog dialog = getDialog(this.type, selected);
            // The dialog is application-modal, so this call blocks until the user closes it; isOk
            // and the selection are read only afterwards.
            dialog.setVisible(true);
            if (dialog.isOk()) {
                value = ParameterTypeMultipleSelection.transformList2String(dialog.getSelectedOptions());
                fireEditingStopped();
            } else {
                fireEditingCanceled();
            }
        });
    }

    /** @return the dialog that lets the user choose the options */
    protected MultipleSelectionPropertyDialog getDialog(ParameterTypeMultipleSelection type, List<String> selectedOptions) {
        // The false keeps preselected options that the provider does not offer out of the dialog,
        // so they are dropped from the result.
        return new MultipleSelectionPropertyDialog(getOpenEditorButtonKey(), type, selectedOptions, false);
    }

    /** @return the key of the button's text */
    protected String getOpenEditorButtonKey() {
        return "multiple_selection";
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value == null ? null : value.toString();
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }

    @Override
    public void setOperator(Operator operator) {}

    @Override
    public boolean useEditorAsRenderer() {
        return true;
    }

    @Override
    public boolean rendersLabel() {
        return false;
    }
}
