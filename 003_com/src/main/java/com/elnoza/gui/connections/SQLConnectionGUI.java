package com.elnoza.gui.connections;

import com.elnoza.database.configuration.SQLConfigurator;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This class extends {@link DefaultConnectionGUI} in order to display a drop-down menu for
 * parameter type_category.
 *
 */
public class SQLConnectionGUI extends DefaultConnectionGUI {

	protected SQLConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	/**
	 * The parameter's GUI component is to be created here. The {@link ParameterType} of each
	 * parameter is obtained to determine whether it is a {@link ParameterTypeCategory} or not in
	 * order to create a combo box or not.
	 */
	@Override
	protected JComponent getParameterInputComponent(String connectionType, ConnectionParameterModel parameter) {

		// get all possible ParameterTypes
		List<ParameterType> types = new SQLConfigurator().getParameterTypes(null);

		// stream over all types and try to find the ParameterType with the same name as the
		// underlying parameter
		Optional<ParameterType> typeOptional = types.stream().filter(t -> t.getKey().equals(parameter.getName())).findFirst();

		// if such a ParameterType is found
		if (typeOptional.isPresent()) {
			// if the found ParameterType is a ParameterTypeCategory
			ParameterType singleType = typeOptional.get();
			// Only category parameters get a combo box. The category's values, in their order,
			// become its choices.
			if (singleType instanceof ParameterTypeCategory) {
				// return a ComboBox with the possible values (as suggested by the
				// ParameterTypeCategory)
				ParameterTypeCategory categoryType = (ParameterTypeCategory) singleType;
				// Every other parameter, including names with no matching type, falls through to
				// the default editor below.
				return new ConnectionParameterComboField(parameter, new Vector<>(Arrays.asList(categoryType.getValues())));
			}
		}

		// In all other cases return the default GUI component.
		return super.getParameterInputComponent(connectionType, parameter);

	}
}
