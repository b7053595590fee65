/*
 * Removes from the input example set every example whose values on the selected attributes equal
 * those of some example in any subtrahend set. The input and each subtrahend set are sorted
 * ascending on those attributes. A merge-style scan then keeps one iterator per subtrahend set and
 * moves it past examples smaller than the current input example. An input example is dropped when
 * any iterator's current example equals it; the others are copied into a new set. The unchanged
 * input is also passed through on a second port.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ExampleDataContainer;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SetMinusOperator extends LicensedOperator {

	/**
	 * The parameter name for the parameter which controls whether the attribute roles should be
	 * kept.
	 */
	public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";
	private InputPort inputSetPort = getInputPorts().createPort("input set", ExampleSet.class);
	/**
	 * Accepts any number of subtrahend sets; the extender must be started in the constructor so
	 * its ports exist.
	 */
	private InputPortExtender subtrahendSetsExtender = new InputPortExtender("subtrahend set", getInputPorts(), new ExampleSetMetaData(), false);

	private OutputPort resultSetPort = getOutputPorts().createPort("result set");
	private OutputPort originalSetPort = getOutputPorts().createPort("original set");
	/**
	 * Decides which input attributes are compared. Its order fixes the column order used by every
	 * comparison array below.
	 */
	public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputSetPort);

	public SetMinusOperator(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new ExampleSetPassThroughRule(inputSetPort, resultSetPort, SetRelation.EQUAL) {

			@Override
			public ExampleSetMetaData modifyExampleSet(final ExampleSetMetaData emd) throws UndefinedParameterError {
				// The count can only shrink, and by how much is known only once matches are found
				// at run time.
				emd.getNumberOfExamples().reduceByUnknownAmount();
				return emd;
			}

		});

		// The original port gets the input metadata unchanged.
		getTransformer().addPassThroughRule(inputSetPort, originalSetPort);
		subtrahendSetsExtender.start();

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet inputSet = inputSetPort.getData(ExampleSet.class);
		List<ExampleSet> subtrahendSets = this.subtrahendSetsExtender.getData(ExampleSet.class, true);

		boolean keepRoles = getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES);

		Set<Attribute> includedAttributes = selector.getAttributeSubset(inputSet, false);
		if (includedAttributes.isEmpty()) {
			// the selector needs to complain if there would be no attribute selected
			throw new UserError(this, 111);
		}

		for (ExampleSet subtrahendSet : subtrahendSets) {
			Attributes currentSubtrahendSetAttributes = subtrahendSet.getAttributes();

			// check all attribute names and value types
			for (Attribute selectedAttribute : includedAttributes) {
				// Checking names and value types up front guarantees every row of
				// selectedAttributes below is fully filled, so the comparison helpers never meet a
				// null attribute.
				Attribute hasAttribute = currentSubtrahendSetAttributes.get(selectedAttribute.getName());
				if (hasAttribute == null)
					throw new UserError(this, "160", selectedAttribute.getName());
				if (hasAttribute.getValueType() != selectedAttribute.getValueType()) {
					throw new UserError(this, "toolkit.set_minus.different_types", selectedAttribute.getName(), subtrahendSet.getName());
				}
			}
		}

		SortedExampleSet sortedInputSet = new SortedExampleSet(inputSet, SortedExampleSet.INCREASING, true,
				includedAttributes.toArray(new Attribute[0]));
		// prepare stuff for the subtrahend sets
		String[] includedAttributeNames = new String[includedAttributes.size()];
		int i = 0;
		for (Attribute includedAttribute : includedAttributes) {
			includedAttributeNames[i++] = includedAttribute.getName();
		}

		boolean attributeAdded = false;
		// One row per subtrahend set, with columns aligned to includedAttributeNames, holding that
		// sorted set's own attribute objects.
		Attribute[][] selectedAttributes = new Attribute[subtrahendSets.size()][includedAttributeNames.length];
		int subtrahendIndex = 0;
		List<Iterator<Example>> subtrahendIterators = new LinkedList<Iterator<Example>>();
		try {
			for (ExampleSet selectedSubtrahendSet : subtrahendSets) {
				SortedExampleSet sortedSet = new SortedExampleSet(selectedSubtrahendSet, SortedExampleSet.INCREASING, true, includedAttributeNames);
				Iterator<Attribute> currentSetAttributesIterator = sortedSet.getAttributes().allAttributes();
				while (currentSetAttributesIterator.hasNext()) {
					Attribute attribute = currentSetAttributesIterator.next();
					attributeAdded = false;
					// Stops at the first name match; attributes of the subtrahend set that are not
					// selected are left out of the row.
					for (i = 0; i < includedAttributeNames.length && !attributeAdded; i++) {
						if (includedAttributeNames[i].equals(attribute.getName())) {
							selectedAttributes[subtrahendIndex][i] = attribute;
							attributeAdded = true;
						}
					}
				}
				subtrahendIndex++;
				subtrahendIterators.add(sortedSet.iterator());
			}
		} catch (UserError error) {
			error.setOperator(this);
			throw error;
		}
		// Holds the current head example of each subtrahend iterator.
		HashMap<Iterator<Example>, Example> mappedCurrentSubtrahendExamples = new HashMap<Iterator<Example>, Example>();

		for (i = 0; i < subtrahendIterators.size(); i++) {
			Iterator<Example> currentIterator = subtrahendIterators.get(i);
			// An empty subtrahend set gets no entry, so its head is null. isSmaller and isEqual
			// then both return false, and that set removes nothing.
			if (currentIterator != null && currentIterator.hasNext())
				mappedCurrentSubtrahendExamples.put(currentIterator, currentIterator.next());
		}

		// Rows are copied from the sorted view, so the result is in sorted order rather than the
		// input's original order.
		ExampleSetCreator creator = new ExampleSetCreator(sortedInputSet);
		ExampleDataContainer comparingExampleData = new ExampleDataContainer(includedAttributes.toArray(new Attribute[0]));
		for (Example selectedExample : sortedInputSet) {
			comparingExampleData.setValuesByExample(selectedExample);
			boolean addExample = true;
			subtrahendIndex = 0;
			// Iterators were added in the same order as the rows of selectedAttributes, so
			// subtrahendIndex picks the matching row.
			for (Iterator<Example> iterator : subtrahendIterators) {
				Example currentSubtrahendExample = mappedCurrentSubtrahendExamples.get(iterator);
				// The iterator moves forward only while its head is smaller, and never past an
				// equal head, so duplicate input examples are all removed. For example, input keys
				// 1,2,2,3 and subtrahend keys 2,5 give: 1 kept, both 2s dropped, and at 3 the head
				// advances to 5, so 3 is kept.
				while (isSmaller(currentSubtrahendExample, comparingExampleData, selectedAttributes[subtrahendIndex]) && iterator.hasNext()) {
					currentSubtrahendExample = iterator.next();
					mappedCurrentSubtrahendExamples.put(iterator, currentSubtrahendExample);
				}

				if (isEqual(currentSubtrahendExample, comparingExampleData, selectedAttributes[subtrahendIndex]))
					addExample = false;
				subtrahendIndex++;
			}

			// Kept only if no subtrahend set had an equal head.
			if (addExample) {
				creator.setValuesByExample(selectedExample);
				creator.commit();
			}

		}

		ExampleSet resultSet = creator.finish();

		// restore the special roles of the input set if requested
		if (keepRoles) {

			Attributes resultSetAttributes = resultSet.getAttributes();
			// Only the selected attributes are handled. A special role is looked up by name in the
			// input set and copied onto the same-named result attribute.
			for (Attribute attribute : includedAttributes) {
				AttributeRole targetRole = resultSetAttributes.getRole(attribute.getName());

				AttributeRole newRole = inputSet.getAttributes().getRole(attribute.getName());

				if (newRole != null && newRole.isSpecial())
					targetRole.setSpecial(newRole.getSpecialName());
			}
		}

		resultSetPort.deliver(resultSet);
		originalSetPort.deliver(inputSet);
	}

	/**
	 * Compares column by column: numerical values with exact double equality and nominal values by
	 * string comparison. Any column where the two attributes are not both numerical or both
	 * nominal counts as unequal. Two nulls are treated as equal.
	 */
	private boolean isEqual(Example currentSubtrahendExample, ExampleDataContainer selectedExample, Attribute... subtrahendSelectedAttributes) {
		if (currentSubtrahendExample == null && selectedExample == null)
			return true;
		if (currentSubtrahendExample == null || selectedExample == null || subtrahendSelectedAttributes == null)
			return false;

		for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
			Attribute selectedAttribute = subtrahendSelectedAttributes[i];
			if (subtrahendSelectedAttributes[i].isNumerical() && selectedExample.getSelectedAttributes()[i].isNumerical()) {
				if (selectedExample.getNumericalValues()[i] != currentSubtrahendExample.getValue(selectedAttribute))
					return false;
			} else if (selectedAttribute.isNominal() && selectedExample.getSelectedAttributes()[i].isNominal()) {
				if (selectedExample.getNominalValues()[i].compareTo(currentSubtrahendExample.getValueAsString(selectedAttribute)) != 0)
					return false;
			} else
				return false;
		}
		return true;
	}

	/**
	 * Returns true when the subtrahend example sorts before the comparison data. The first column
	 * that differs decides, and a full tie gives false. Columns that are neither numerical nor
	 * nominal are skipped. For example, with data (3, "b") and example (3, "a"), the first column
	 * ties and "b" > "a", so the result is true.
	 */
	private boolean isSmaller(Example currentExample, ExampleDataContainer comparingData, Attribute... subtrahendSelectedAttributes) {
		if (currentExample == null || comparingData == null || subtrahendSelectedAttributes == null)
			return false;

		for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
			Attribute selectedAttribute = subtrahendSelectedAttributes[i];
			if (selectedAttribute.isNumerical()) {
				if (comparingData.getNumericalValues()[i] < currentExample.getValue(selectedAttribute))
					return false;
				if (comparingData.getNumericalValues()[i] > currentExample.getValue(selectedAttribute))
					return true;
			} else if (selectedAttribute.isNominal()) {
				if (comparingData.getNominalValues()[i].compareTo(currentExample.getValueAsString(selectedAttribute)) < 0)
					return false;
				if (comparingData.getNominalValues()[i].compareTo(currentExample.getValueAsString(selectedAttribute)) > 0)
					return true;
			}
		}
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES,
				"If enabled attributes of the resulting set will inherit the special role of the first matching special attribute that is found in the provided sets.",
				true, false);
		types.add(type);
		types.addAll(selector.getParameterTypes());
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
