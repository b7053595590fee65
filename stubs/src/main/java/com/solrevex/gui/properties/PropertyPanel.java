/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.parameter.ParameterType;

import javax.swing.JPanel;
import java.util.HashMap;
import java.util.Map;

/** The panel showing the parameters of an operator; knows the editor of each parameter type. */
public class PropertyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS = new HashMap<>();

	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editor) {
		EDITORS.put(typeClass, editor);
	}

	/** @return the editor class registered for the type's class or its nearest superclass, or null */
	public static Class<? extends PropertyValueCellEditor> getPropertyValueCellEditor(Class<?> typeClass) {
		for (Class<?> c = typeClass; c != null; c = c.getSuperclass()) {
			if (EDITORS.containsKey(c)) {
				return EDITORS.get(c);
			}
		}
		return null;
	}
}
