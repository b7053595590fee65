/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.PropertyValueCellEditor;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.SuggestionProvider;

import java.awt.Component;
import java.awt.GridLayout;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The parameters of an operator (or of any parameter set), one row each: a parameter type is
 * edited with the cell editor registered for it in {@link PropertyPanel}, a
 * {@link ParameterTypeConfiguration} is a button opening its wizard, a {@link ParameterTypeSuggestion} an
 * editable list of its provider's suggestions with the provider's action, any other type a text field.
 */
public class ParameterTable extends JTable {

	private static final long serialVersionUID = 1L;

	private transient Operator operator;
	private transient Parameters parameters = new Parameters();
	private transient ConfigurationListener listener;
	private final List<ParameterType> types = new ArrayList<>();
	private final Map<Integer, TableCellEditor> editors = new HashMap<>();

	public ParameterTable() {
		setModel(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return types.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return column == 0 ? "Parameter" : "Value";
			}

			@Override
			public Object getValueAt(int row, int column) {
				ParameterType type = types.get(row);
				if (column == 0) {
					return type.getKey();
				}
				String value = parameters.getParameterOrNull(type.getKey());
				return value == null ? type.getDefaultValueAsString() : value;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				if (!(types.get(row) instanceof ParameterTypeConfiguration)) {
					parameters.setParameter(types.get(row).getKey(), value == null ? null : value.toString());
				}
			}
		});
		setRowHeight(24);
	}

	/** Shows the parameters of the operator; its wizards configure it. */
	public void setOperator(Operator operator) {
		this.operator = operator;
		show(operator == null ? new ArrayList<>() : operator.getParameterTypes(),
				operator == null ? new Parameters() : operator.getParameters(), operator);
	}

	/** Shows the parameter types with the values held in the parameters. */
	public void show(List<ParameterType> parameterTypes, Parameters values, ConfigurationListener wizardListener) {
		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}
		types.clear();
		for (ParameterType type : parameterTypes) {
			if (!type.isHidden()) {
				types.add(type);
			}
		}
		parameters = values;
		listener = wizardListener;
		editors.clear();
		((AbstractTableModel) getModel()).fireTableDataChanged();
	}

	public Parameters getParameters() {
		return parameters;
	}

	/** @return the row of the parameter, or -1 */
	public int getRow(String key) {
		for (int row = 0; row < types.size(); row++) {
			if (types.get(row).getKey().equals(key)) {
				return row;
			}
		}
		return -1;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		return column == 1 ? editorFor(row) : super.getCellEditor(row, column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (column == 1) {
			TableCellEditor editor = editorFor(row);
			if (editor instanceof WizardButton
					|| editor instanceof PropertyValueCellEditor && ((PropertyValueCellEditor) editor).useEditorAsRenderer()) {
				return (table, value, selected, focused, r, c) -> editor.getTableCellEditorComponent(table, value, selected, r, c);
			}
		}
		return super.getCellRenderer(row, column);
	}

	/** @return the editor of the row's parameter: the registered one, a wizard button, a suggestion list or a text field */
	public TableCellEditor editorFor(int row) {
		return editors.computeIfAbsent(row, r -> {
			ParameterType type = types.get(r);
			if (type instanceof ParameterTypeConfiguration) {
				return new WizardButton((ParameterTypeConfiguration) type);
			}
			Class<? extends PropertyValueCellEditor> editorClass = PropertyPanel.getPropertyValueCellEditor(type.getClass());
			if (editorClass != null) {
				try {
					for (Constructor<?> constructor : editorClass.getConstructors()) {
						if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(type)) {
							PropertyValueCellEditor editor = (PropertyValueCellEditor) constructor.newInstance(type);
							editor.setOperator(operator);
							return editor;
						}
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create editor " + editorClass.getName(), e);
				}
			}
			if (type instanceof ParameterTypeSuggestion) {
				return suggestionEditor(((ParameterTypeSuggestion) type).getSuggestionProvider());
			}
			return new DefaultCellEditor(new JTextField());
		});
	}

	/**
	 * @return an editable list of the provider's suggestions, asked for each time the list opens,
	 *         with the provider's action beside it
	 */
	private TableCellEditor suggestionEditor(SuggestionProvider<?> provider) {
		JComboBox<Object> suggestions = new JComboBox<>();
		suggestions.setEditable(true);
		suggestions.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>(provider.getSuggestions(operator, null).toArray());
				model.setSelectedItem(suggestions.getEditor().getItem());
				suggestions.setModel(model);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(suggestions);
		Action action = provider.getAction();
		if (action != null) {
			panel.add(new JButton(action));
		}
		return new DefaultCellEditor(suggestions) {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
				super.getTableCellEditorComponent(table, value, selected, row, column);
				return panel;
			}
		};
	}

	/** A button that opens the wizard of a configuration parameter. */
	private class WizardButton extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;

		private final JButton button = new JButton();

		WizardButton(ParameterTypeConfiguration type) {
			button.setText(type.getWizardCreator().getI18NKey());
			button.addActionListener(e -> {
				fireEditingStopped();
				ConfigurationListener wizardListener = type.getWizardListener() != null ? type.getWizardListener() : listener;
				type.getWizardCreator().createConfigurationWizard(type, wizardListener);
				((AbstractTableModel) getModel()).fireTableDataChanged();
			});
		}

		@Override
		public Object getCellEditorValue() {
			return null;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
			return button;
		}
	}
}
