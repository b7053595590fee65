package com.elnoza.gui.connections;

import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.listener.TextChangedDocumentListener;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.gui.tools.SwingTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javafx.beans.value.ObservableValue;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.lang.StringUtils;

/**
 * The component for editing the value of a {@link ConnectionParameterModel}. This component either
 * displays a {@link JComboBox} that directly edits the parameter value or a {@link JLabel}
 * depending on whether the parameter is editable or not.
 */
public class ConnectionParameterComboField extends JPanel {

	private static final long serialVersionUID = 5034678825935503303L;

	/**
	 * Border that is shown around the component if disabled.
	 */
	public static final Border DISABLED_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	/**
	 * The component that is currently used for editing.
	 */
	private JComponent editComponent;

	/**
	 * The connection entry type this parameter belongs to.
	 *
	 * @see #ConnectionParameterComboField(ConnectionParameterModel, Vector)
	 */
	private final String type;

	/**
	 * The model that represents the parameter for which this components creates an editor.
	 *
	 * @see #ConnectionParameterComboField(ConnectionParameterModel, Vector)
	 */
	private transient ConnectionParameterModel parameter;

	private Vector<String> possibleValues;

	/**
	 * Init the GUI component for the given parameter.
	 *
	 * @param parameter
	 *            the {@link ConnectionParameterModel}
	 * @param possibleValues
	 *            the values offered for selection
	 */
	public ConnectionParameterComboField(ConnectionParameterModel parameter, Vector<String> possibleValues) {
		super(new GridBagLayout());
		this.possibleValues = possibleValues;
		this.type = parameter.getType();
		this.parameter = parameter;

		// Init the component that enables the edit
		JComponent textComponent = parameter.isEncrypted() ? getEncryptedComponent() : getComponent();
		this.editComponent = textComponent;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(new InjectableComponentWrapper(editComponent, parameter), gbc);
		// state & listener
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> toggleDisabledState());
		toggleDisabledState();
		if (!parameter.isEditable()) {
			editComponent.setBorder(DISABLED_BORDER);
			// Alpha 0 makes the background fully transparent, so a read-only value blends into the
			// dialog.
			textComponent.setBackground(new Color(255, 255, 255, 0));
			textComponent.setOpaque(false);
			toggleDisabledState();
		}

	}

	/**
	 * Enables or disables the editing component according to the parameter's enabled state.
	 */
	private void toggleDisabledState() {
		editComponent.setEnabled(parameter.isEnabled());
	}

	/**
	 * The version of the editor in case the value is encrypted.
	 */
	protected JComponent getEncryptedComponent() {
		// The field is 15 columns wide.
		JPasswordField textComponent = new JPasswordField(15);
		textComponent.setText(parameter.getValue());
		textComponent.setEditable(parameter.isEditable());
		// set place holder, before text changes reach the parameter
		if (parameter.isEncrypted() && !StringUtils.isEmpty(parameter.getValue())) {
			textComponent.setText(ConnectionI18N.getConnectionGUILabel("placeholder_encrypted"));
		}
		if (parameter.isEditable()) {
			// propagate text changes to the parameter
			textComponent.getDocument().addDocumentListener(new TextChangedDocumentListener(parameter.valueProperty()));
			// add prompt
			SwingTools.setPrompt(ConnectionI18N.getParameterPrompt(type, parameter.getGroupName(), parameter.getName(), null), textComponent);
		}
		// Outside changes to the value are copied into the field on the Swing event thread. This
		// happens only when the value differs from the current text, which keeps the document
		// listener from looping.
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!new String(textComponent.getPassword()).equals(newValue)) {
				SwingUtilities.invokeLater(() -> textComponent.setText(newValue));
			}
		});
		return textComponent;
	}

	/**
	 * Returns the main component depending on whether the parameter is editable or not.
	 *
	 */

	protected JComponent getComponent() {
		// show editable combo box or non-editable label depending on underlying parameter
		if (parameter.isEditable()) {
			final JComboBox<String> textComponent = new JComboBox<String>(possibleValues);
			// The box is not editable, so only entries from possibleValues can be chosen. If the
			// current value is not in the list, setSelectedItem leaves the default selection,
			// which is the first entry if there is one.
			textComponent.setEditable(false);
			textComponent.setSelectedItem(parameter.getValue());
			if (parameter.isEditable()) {
				textComponent.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						String selectedOption = textComponent.getSelectedItem().toString();
						// The value is written only when it changed. That stops a selection made
						// by the value listener from writing the same value back.
						if (!parameter.getValue().equals(selectedOption)) {
							parameter.setValue(selectedOption);
						}

					}
				});
			}
			// keep the selection in sync with the parameter value
			parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
				// The selection follows parameter changes through invokeLater, so the combo box is
				// only updated on the Swing event thread.
				if (!textComponent.getSelectedItem().equals(newValue)) {
					SwingUtilities.invokeLater(() -> textComponent.setSelectedItem(newValue));
				}
			});
			return textComponent;
		} else {
			// Read-only parameters are shown as a plain label, and no combo box is built.
			return new JLabel(parameter.getValue());
		}

	}

}
