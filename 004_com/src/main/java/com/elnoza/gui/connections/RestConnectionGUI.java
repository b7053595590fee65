/*
 * Edits a REST connection by acting as parameter handler for the REST configurator's parameter
 * types. The constructor fills an in-memory Parameters store from the connection or the type
 * defaults, builds one label and input row per type, and wires each input to setParameter. Every
 * change to a key with a row rechecks all types' conditions and hides or shows rows, and
 * applyChanges copies only the values of shown parameters into the connection's configuration.
 */
package com.elnoza.gui.connections;

import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.config.Configurable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The editor of REST connections: one field per parameter of the REST connection type, filled
 * from the connection. A field is shown only while its conditions hold (user name and password
 * only for basic authentication). {@link #applyChanges()} writes the values into the connection.
 */
public class RestConnectionGUI extends AbstractConnectionGUI implements ParameterHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Current values of all fields; the connection's configuration is written only in
	 * applyChanges.
	 */
	private Parameters parameters = new Parameters();
	private final transient List<ParameterType> types;
	private final Map<String, JComponent[]> rows = new LinkedHashMap<>();

	public RestConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
		// The configurator gets this GUI as handler; types is set before any row is built, since
		// isParameterShown and the handler methods read it.
		types = RestConnectionConfigurator.INSTANCE.getParameterTypes(this);
		Configurable configuration = connection.getConfiguration();
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.anchor = GridBagConstraints.WEST;
		for (ParameterType type : types) {
			// A missing configuration or key falls back to the type's default, so every key has an
			// entry before createField reads it.
			String value = configuration == null ? null : configuration.getParameter(type.getKey());
			parameters.setParameter(type.getKey(), value != null ? value : type.getDefaultValueAsString());
			JComponent field = createField(type);
			field.setEnabled(editable);
			JLabel label = new JLabel(type.getKey().replace('_', ' '));
			label.setToolTipText(type.getDescription());
			// Each type gets the next grid row, numbered by the rows already in the map: the label
			// in column 0 at its natural size, the field in column 1 taking the extra width.
			constraints.gridy = rows.size();
			constraints.gridx = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			add(label, constraints);
			constraints.gridx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1;
			add(field, constraints);
			rows.put(type.getKey(), new JComponent[] { label, field });
		}
		// Run once all rows exist, so the initial values decide which rows start visible.
		updateVisibility();
	}

	private JComponent createField(ParameterType type) {
		String key = type.getKey();
		String value = parameters.getParameterOrNull(key);
		if (type instanceof ParameterTypeBoolean) {
			// Boolean.parseBoolean gives false for null or any text other than true, ignoring
			// case.
			JCheckBox box = new JCheckBox("", Boolean.parseBoolean(value));
			box.addActionListener(e -> setParameter(key, String.valueOf(box.isSelected())));
			return box;
		}
		if (type instanceof ParameterTypeCategory) {
			JComboBox<String> box = new JComboBox<>(((ParameterTypeCategory) type).getValues());
			// Set before the listener is added, so this does not call setParameter; a value not
			// among the category's values leaves the selection unchanged.
			box.setSelectedItem(value);
			box.addActionListener(e -> setParameter(key, (String) box.getSelectedItem()));
			return box;
		}
		// Password types get a masked field, all others a plain text field 20 columns wide.
		JTextComponent field = type instanceof ParameterTypePassword ? new JPasswordField(value, 20) : new JTextField(value, 20);
		// Every insert, removal or attribute change writes the whole text back, so the store
		// follows the field keystroke by keystroke.
		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				setParameter(key, field.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setParameter(key, field.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				setParameter(key, field.getText());
			}
		});
		return field;
	}

	/** @return whether all conditions of the parameter hold, so that its field is shown */
	public boolean isParameterShown(String key) {
		// The first type of that key decides, and a key with no type counts as hidden.
		for (ParameterType type : types) {
			if (type.getKey().equals(key)) {
				for (ParameterCondition condition : type.getConditions()) {
					if (!condition.isConditionFullfilled()) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	private void updateVisibility() {
		for (Map.Entry<String, JComponent[]> row : rows.entrySet()) {
			boolean shown = isParameterShown(row.getKey());
			for (JComponent component : row.getValue()) {
				component.setVisible(shown);
			}
		}
		// Revalidating lets the layout drop or restore the space of rows just hidden or shown.
		revalidate();
	}

	/** Writes the values of the fields shown into the connection. */
	@Override
	public void applyChanges() {
		Configurable configuration = getConnection().getConfiguration();
		for (ParameterType type : types) {
			// Values of hidden parameters are not written, so e.g. a user name left over after
			// switching away from basic authentication stays in the configuration as it was.
			if (isParameterShown(type.getKey())) {
				configuration.setParameter(type.getKey(), parameters.getParameterOrNull(type.getKey()));
			}
		}
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		return types;
	}

	@Override
	public String getParameter(String key) {
		return parameters.getParameterOrNull(key);
	}

	@Override
	public boolean isParameterSet(String key) {
		// Set means not null; an empty text counts as set.
		return getParameter(key) != null;
	}

	@Override
	public String getParameterAsString(String key) {
		return getParameter(key);
	}

	@Override
	public boolean getParameterAsBoolean(String key) {
		return Boolean.parseBoolean(getParameter(key));
	}

	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		// Goes through the double parse and truncates toward zero, e.g. "3.9" gives 3.
		return (int) getParameterAsDouble(key);
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		try {
			return Double.parseDouble(getParameter(key));
		} catch (NullPointerException | NumberFormatException e) {
			// A missing value, on which parseDouble throws NullPointerException, and text that is
			// no number both become an UndefinedParameterError.
			throw new UndefinedParameterError(key, "Not a number: " + getParameter(key));
		}
	}

	@Override
	public void setParameter(String key, String value) {
		parameters.setParameter(key, value);
		// Only keys with a row trigger the check, and then every row is rechecked, since one
		// value, such as the authentication choice, can show or hide others.
		if (rows.containsKey(key)) {
			updateVisibility();
		}
	}
}
