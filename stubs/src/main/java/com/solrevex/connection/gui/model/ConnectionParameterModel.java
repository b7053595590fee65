/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A parameter of a connection as its editor shows it: its value and whether it is enabled, as
 * observable properties.
 */
public class ConnectionParameterModel {

	private final String type;
	private final String groupName;
	private final String name;
	private final boolean encrypted;
	private final boolean editable;
	private final StringProperty value;
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);

	public ConnectionParameterModel(String type, String groupName, String name, String value, boolean encrypted, boolean editable) {
		this.type = type;
		this.groupName = groupName;
		this.name = name;
		this.value = new SimpleStringProperty(value == null ? "" : value);
		this.encrypted = encrypted;
		this.editable = editable;
	}

	public String getType() {
		return type;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getName() {
		return name;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isEditable() {
		return editable;
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}
}
