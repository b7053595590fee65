/*
 * Meta data rule run at design time. For an example set it works on a clone, so the input port's
 * own meta data is not altered. The suppliers are asked on every transformation, in list order, so
 * an attribute from a later supplier replaces an earlier one of the same name.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.List;
import java.util.function.Supplier;

/**
 * Passes the example set meta data of the input on to the output with the supplied attributes
 * added (an attribute of the same name is replaced); suppliers giving null add nothing.
 */
public class AddFixedAttributeSetMDRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final List<Supplier<AttributeMetaData>> attributeSuppliers;

	public AddFixedAttributeSetMDRule(InputPort inputPort, OutputPort outputPort, List<Supplier<AttributeMetaData>> attributeSuppliers) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.attributeSuppliers = attributeSuppliers;
	}

	@Override
	public void transformMD() {
		MetaData metaData = inputPort.getMetaData();
		if (!(metaData instanceof ExampleSetMetaData)) {
			// Anything that is not example set meta data, null included, is passed on as it is.
			outputPort.deliverMD(metaData);
			return;
		}
		ExampleSetMetaData result = ((ExampleSetMetaData) metaData).clone();
		for (Supplier<AttributeMetaData> supplier : attributeSuppliers) {
			AttributeMetaData attribute = supplier.get();
			if (attribute != null) {
				AttributeMetaData existing = result.getAttributeByName(attribute.getName());
				if (existing != null) {
					// Removing first keeps a single attribute per name.
					result.removeAttribute(existing);
				}
				result.addAttribute(attribute);
			}
		}
		outputPort.deliverMD(result);
	}
}
