package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebAppException;

/**
 * Jackson picks the subclass by the "type" property. A new action must be registered here, and its
 * asSettingValue must write the same type name, or it will not read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = CombinedAction.class, name = CombinedAction.TYPE_COMBINED),
		@JsonSubTypes.Type(value = ExecuteProcessAction.class, name = ExecuteProcessAction.TYPE_PROCESS),
		@JsonSubTypes.Type(value = ResetVariableAction.class, name = ResetVariableAction.TYPE_RESET_VARIABLE),
		@JsonSubTypes.Type(value = SetVariableAction.class, name = SetVariableAction.TYPE_SET_VARIABLE),
		@JsonSubTypes.Type(value= ResetAppAction.class,name = ResetAppAction.TYPE_RESET_APP),
		@JsonSubTypes.Type(value = SetDataRowAction.class, name = SetDataRowAction.TYPE_SET_DATA_ROW),
		@JsonSubTypes.Type(value = SetObjectAction.class, name = SetObjectAction.TYPE_SET_OBJECT)
})
public interface WebAppAction {
	// Must stay equal to the property named in the JsonTypeInfo annotation, since asSettingValue
	// writes the type under this key.
	public static final String JSON_PROPERTY_TYPE = "type";
	public static final String JSON_PROPERTY_DIRECT = "direct";
	public static final String JSON_PROPERTY_SYNC = "sync";
	/**
	 * Perform this action usually by applying some change in the App state
	 * 
	 * @param session the session to act on
	 * @throws WebAppException if the action fails
	 */
	void performAction(Session session) throws WebAppException;

	/**
	 * A representation as complex setting value.
	 * 
	 * @return the setting value describing this action
	 */
	ComplexSettingValue asSettingValue();
}
