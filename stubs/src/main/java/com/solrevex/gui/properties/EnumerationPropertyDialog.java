/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeEnumeration;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the values of an enumeration parameter, one a line (a tuple's parts joined by its
 * separator); OK writes them into the list given.
 */
public class EnumerationPropertyDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final List<String> values;
	private final JTextArea text = new JTextArea(8, 30);

	public EnumerationPropertyDialog(ParameterTypeEnumeration type, List<String> values, Operator operator) {
		super(null, "enumeration", ModalityType.APPLICATION_MODAL, type.getKey());
		this.values = values;
		text.setText(String.join("\n", values));
		layoutDefault(new JScrollPane(text), makeOkButton(), makeCancelButton());
	}

	public JTextArea getTextArea() {
		return text;
	}

	@Override
	protected void ok() {
		values.clear();
		for (String line : text.getText().split("\n")) {
			if (!line.trim().isEmpty()) {
				values.add(line.trim());
			}
		}
		super.ok();
	}

	public boolean isOk() {
		return wasConfirmed();
	}

	public List<String> getValues() {
		return values;
	}
}
