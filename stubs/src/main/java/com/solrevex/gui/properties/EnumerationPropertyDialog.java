/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeEnumeration;

import javax.swing.JLabel;
import java.util.ArrayList;
import java.util.List;

/** Edits the values of an enumeration parameter. */
public class EnumerationPropertyDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final List<String> values;

	public EnumerationPropertyDialog(ParameterTypeEnumeration type, List<String> values, Operator operator) {
		super(null, "enumeration", ModalityType.APPLICATION_MODAL, type.getKey());
		this.values = new ArrayList<>(values);
		layoutDefault(new JLabel(String.join(", ", values)), makeOkButton(), makeCancelButton());
	}

	public boolean isOk() {
		return wasConfirmed();
	}

	public List<String> getValues() {
		return values;
	}
}
