/*
 * Runs one subprocess on the chain's inputs and renames constructed features on the way out. For
 * each output that is an ExampleSet, transformNames groups the attributes by their construction
 * text, or by name when there is none. It renames the first attribute of each group to that text
 * and drops the rest. Other objects and empty outputs pass through unchanged.
 */
package com.elnoza.operator.preprocessing.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreateFeaturesOperatorChain extends LicensedOperatorChain {

	public CreateFeaturesOperatorChain(OperatorDescription description) {
		super(description, "Create Features");
		inputExtender.start();
		outputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer()
				.addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	/**
	 * Field initializers run before the constructor body, so both extenders exist when the
	 * constructor calls start() and builds the pass-through rules.
	 */
	OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(),
			getSubprocess(0).getInnerSources());
	OneToOneExtender outputExtender = new OneToOneExtender("output",
			getSubprocess(0).getInnerSinks(), getOutputPorts());

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		inputExtender.passDataThrough();
		getSubprocess(0).execute();

		for (PortPairExtender.PortPair pair : outputExtender.getManagedPairs()) {
			IOObject dataOrNull = pair.getInputPort().getDataOrNull(IOObject.class);
			if (dataOrNull == null || !(dataOrNull instanceof ExampleSet)) {
				pair.getOutputPort().deliver(dataOrNull);
			} else {
				// Working on a copy keeps the renaming and removal off the object held by the
				// inner sink.
				ExampleSet transformedResult = transformNames((ExampleSet) dataOrNull.copy());
				pair.getOutputPort().deliver(transformedResult);
			}

		}

	}

	private ExampleSet transformNames(ExampleSet exampleSet) {
		// Grouping finishes before any removal, so the attribute collection is not changed while
		// it is being iterated. The TreeMap visits the groups in key order.
		Map<String, List<Attribute>> constructionAttributeMap = new TreeMap<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			String construction = attribute.getConstruction();
			if (construction == null) {
				construction = attribute.getName();
			}
			List<Attribute> attributeList = constructionAttributeMap.get(construction);
			if (attributeList == null) {
				attributeList = new LinkedList<>();
				constructionAttributeMap.put(construction, attributeList);
			}
			attributeList.add(attribute);
		}

		for (Map.Entry<String, List<Attribute>> entry : constructionAttributeMap.entrySet()) {
			Iterator<Attribute> attributeIterator = entry.getValue().iterator();
			if (attributeIterator.hasNext()) {
				// For example, if a and b are both built as "x*2" and c has no construction, a is
				// renamed "x*2", b is removed and c keeps its name.
				attributeIterator.next().setName(entry.getKey());
			}

			while (attributeIterator.hasNext()) {
				exampleSet.getAttributes().remove(attributeIterator.next());
			}
		}
		return exampleSet;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
