/*
 * Builds an example set with no rows whose columns are taken from a list of name and value-type
 * pairs. At run time each pair is checked against the known value-type names, and the set is
 * created and delivered on the single output port. The meta data rule always announces a fresh,
 * empty example-set meta data, independent of the configured attribute list.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.List;

/**
 * The Operator to generate an empty example set with a certain structure, i.e. containing the
 * specified information in the meta data.
 * 
 */
public class GenerateEmptyDatasetOperator extends LicensedOperator {

	public final static String PARAMETER_NAME_VALUETYPE = "attributes";

	public static final String PARAMETER_NAME = "name";

	public static final String PARAMETER_VALUETYPE = "value_type";

	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");

	public GenerateEmptyDatasetOperator(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new GenerateFixedExampleSetMDRule(exampleSetOutputPort, new ExampleSetMetaData()));
	}

	@Override
    public void doWork(boolean isLicensed) throws OperatorException {
		// Each entry is a pair of attribute name and value-type name, in the order the user listed
		// them.
		List<String[]> list = getParameterList(PARAMETER_NAME_VALUETYPE);

		String[] names = new String[list.size()];
		int[] types = new int[list.size()];

		int i = 0;
		for (String[] tupel: list) {
			names[i] = tupel[0];
			types[i] = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(tupel[1]);
			// mapName returns -1 for an unknown type name, which aborts the whole operator; i
			// advances only on a valid type, so the arrays stay aligned with the list.
			if (types[i] == -1) {
				throw new UserError(this, 112, tupel[1]);
			} else {
				i++;
			}
		}

		ExampleSetCreator creator = new ExampleSetCreator(names, types);

		// No row is ever committed, so the delivered set has the requested columns but zero
		// examples; an empty list yields a set with no columns.
		exampleSetOutputPort.deliver(creator.finish());

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeList type = new ParameterTypeList(PARAMETER_NAME_VALUETYPE, "You can define whether attributes of which types are in the empty example set.",
				new ParameterTypeString(PARAMETER_NAME, "The name of the attributes"), new ParameterTypeCategory(PARAMETER_VALUETYPE, "The valuetype of the newly created attribute", Ontology.VALUE_TYPE_NAMES, Ontology.POLYNOMINAL));
		type.setExpert(false);

		types.add((type));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
