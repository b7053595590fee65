/*
 * Puts the action of a ParameterTypeButton into a property table cell. One JButton is built from
 * that action and returned for every cell, and since the editor also serves as the renderer, the
 * button is always visible.
 */
package com.elnoza.gui;

import com.elnoza.gui.parameter.ParameterTypeButton;
import com.solrevex.gui.properties.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import java.awt.Component;

/**
 * Shows a {@link ParameterTypeButton} as a button that runs its action.
 */
public class ButtonValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

    private static final long serialVersionUID = -2365489324156283910L;

    private final JButton button;

    public ButtonValueCellEditor(ParameterTypeButton type) {
        button = new JButton(type.getAction());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        // The parameter holds no value, so every edit yields null.
        return null;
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
