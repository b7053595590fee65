/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.listener.TextChangedDocumentListener;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.config.AbstractConfigurator;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.Configurable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The editor of a connection: a row for each parameter of its type, the input component made by
 * {@link #getParameterInputComponent(String, ConnectionParameterModel)}.
 */
public class DefaultConnectionGUI extends AbstractConnectionGUI {

	private static final long serialVersionUID = 1L;

	private final transient List<ConnectionParameterModel> parameters = new ArrayList<>();

	public DefaultConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
		Configurable configuration = connection.getConfiguration();
		String typeId = configuration.getTypeId();
		AbstractConfigurator<? extends Configurable> configurator = ConfigurationManager.getInstance().getAbstractConfigurator(typeId);
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.anchor = GridBagConstraints.WEST;
		for (ParameterType type : configurator.getParameterTypes(null)) {
			String value = configuration.getParameter(type.getKey());
			ConnectionParameterModel parameter = new ConnectionParameterModel(typeId, "basics", type.getKey(),
					value != null ? value : type.getDefaultValueAsString(), type instanceof ParameterTypePassword, editable);
			parameters.add(parameter);
			constraints.gridy = parameters.size();
			constraints.gridx = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			add(new JLabel(type.getKey().replace('_', ' ')), constraints);
			constraints.gridx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1;
			add(getParameterInputComponent(typeId, parameter), constraints);
		}
	}

	/** @return a text field (a password field for an encrypted parameter) bound to the parameter */
	protected JComponent getParameterInputComponent(String connectionType, ConnectionParameterModel parameter) {
		JTextComponent field = parameter.isEncrypted() ? new JPasswordField(parameter.getValue(), 20) : new JTextField(parameter.getValue(), 20);
		field.setEditable(parameter.isEditable());
		field.getDocument().addDocumentListener(new TextChangedDocumentListener(parameter.valueProperty()));
		return field;
	}

	public List<ConnectionParameterModel> getParameters() {
		return parameters;
	}

	@Override
	public void applyChanges() {
		for (ConnectionParameterModel parameter : parameters) {
			getConnection().getConfiguration().setParameter(parameter.getName(), parameter.getValue());
		}
	}
}
