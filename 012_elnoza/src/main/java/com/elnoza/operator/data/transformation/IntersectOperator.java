/*
 * Computes the intersection of several example sets on a chosen group of key attributes, using a
 * sort-merge sweep. The main input and each extended input port are paired with an output; each
 * connected output gets the rows of its own input whose key values occur in every input. The
 * metadata rule mirrors each input's metadata to its paired output. doWork checks the keys, sorts
 * every set increasingly by them, drives the sweep from the smallest set, then builds and delivers
 * the outputs. Its parallel arrays share one position scheme: 0 is the main input, and 1 onward
 * are the extended pairs in order.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ExampleDataContainer;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This operator builds the intersection of example sets.<br>
 * The result set will contain every example that is contained in all input sets.
 * </p>
 * <p>
 * The intersection only compares the values of the examples in the selected
 * attributes.
 * </p>
 * <p>
 * In order to determine a subset of the desired attributes see the "Select
 * Attributes" operators
 * </p>
 */
public class IntersectOperator extends LicensedOperator {

	public static final String PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES = "keep_only_selected_attributes";
	public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";

	/**
	 * Main input; the key attributes are selected from this set only, and its result goes to
	 * resultSetPort.
	 */
	private InputPort inputExample = getInputPorts().createPort("example set", ExampleSet.class);

	/**
	 * Creates extra input/output pairs named "example set"; each pair's output carries the
	 * intersected rows of that pair's input.
	 */
	private OneToOneExtender oneToOneExtender = new OneToOneExtender("example set", getInputPorts(), getOutputPorts(),
			new ExampleSetMetaData());

	private OutputPort resultSetPort = getOutputPorts().createPort("example set output");

	/**
	 * selects the attributes for the topology definition of the input example
	 * set
	 */
	public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputExample);

	public IntersectOperator(OperatorDescription description) {
		super(description);

		// Each port whose metadata is present is handled the same way; ports without metadata
		// deliver nothing.
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				// transforming the meta data of the main input and of all extended inputs

				MetaData inputMetaData = inputExample.getMetaData();
				if (inputMetaData != null) {
					if (inputMetaData instanceof ExampleSetMetaData) {
						ExampleSetMetaData esmd = (ExampleSetMetaData) inputMetaData;
						// The subset is taken from each port's own metadata here, while doWork
						// selects it from the main input only. The example count is marked as
						// lowered by an unknown amount because the intersection can only drop
						// rows.
						if (getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
							esmd.removeAllAttributes();
							for (AttributeMetaData amd : selector.getMetaDataSubset(esmd, false)
									.getAllAttributes()) {
								esmd.addAttribute(amd);
							}
							esmd.getNumberOfExamples().reduceByUnknownAmount();
						}
						resultSetPort.deliverMD(esmd);
					} else {
						// Any metadata that is not example-set metadata is reported on the port
						// instead of being passed on.
						inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample,
								"wrong_metadata"));
					}
				}

				for (final PortPairExtender.PortPair pair : oneToOneExtender.getManagedPairs()) {
					inputMetaData = pair.getInputPort().getMetaData();
					if (inputMetaData != null) {
						if (inputMetaData instanceof ExampleSetMetaData) {
							ExampleSetMetaData esmd = (ExampleSetMetaData) inputMetaData;
							if (getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
								esmd.removeAllAttributes();
								for (AttributeMetaData amd : selector.getMetaDataSubset(esmd, false)
										.getAllAttributes()) {
									esmd.addAttribute(amd);
								}
								esmd.getNumberOfExamples().reduceByUnknownAmount();
							}
							pair.getOutputPort().deliverMD(esmd);
						} else {
							pair.getInputPort().addError(
									new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, pair.getInputPort(),
											"wrong_metadata"));
						}
					}
				}
			}
		});

		oneToOneExtender.start();

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		final ExampleSet inputSet = inputExample.getData(ExampleSet.class);
		List<ExampleSet> sets = oneToOneExtender.getData(ExampleSet.class);

		// Position 0 is resultSetPort and position i is the i-th managed pair, matching the order
		// in which sortedSets is filled below. Connection state is read once so that unconnected
		// outputs are skipped during copying and delivery.
		boolean[] outputPortIsConnected = new boolean[sets.size() + 1];
		OutputPort[] outputPorts = new OutputPort[sets.size() + 1];
		outputPorts[0] = resultSetPort;
		outputPortIsConnected[0] = resultSetPort.isConnected();
		Iterator<PortPairExtender.PortPair> managedPorts = oneToOneExtender.getManagedPairs().iterator();

		for (int i = 1; i < outputPorts.length; i++) {
			if (managedPorts.hasNext()) {
				OutputPort currentOutputPort = managedPorts.next().getOutputPort();
				outputPorts[i] = currentOutputPort;
				outputPortIsConnected[i] = currentOutputPort.isConnected();
			}
		}
		final Set<Attribute> includedAttributes = selector.getAttributeSubset(inputSet, false);
		if (includedAttributes.isEmpty()) {
			// With no key attributes there is nothing to compare on, so the operator stops with a
			// user error.
			throw new UserError(this, 111);
		}

		String[] includedAttributeNames = new String[includedAttributes.size()];
		int[] includedAttributeTypes = new int[includedAttributes.size()];

		List<SortedExampleSet> sortedSets = new LinkedList<>();

		Iterator<Attribute> attributesIterator = includedAttributes.iterator();
		// The iteration order of includedAttributes fixes the key priority for sorting and the
		// column order used by selectedAttributes and the comparison helpers.
		for (int i = 0; i < includedAttributeNames.length; i++) {
			if (attributesIterator.hasNext()) {
				Attribute currentAttribute = attributesIterator.next();
				includedAttributeNames[i] = currentAttribute.getName();
				includedAttributeTypes[i] = currentAttribute.getValueType();
			}
		}

		SortedExampleSet sortedInputSet = new SortedExampleSet(inputSet, SortedExampleSet.INCREASING, true, includedAttributeNames);
		sortedSets.add(sortedInputSet);

		int smallestSortedSetIndex = 0;
		int possibleSmallestSetIndex = 0;

		for (ExampleSet exampleSet : sets) {

			// checking that every selected attribute exists in this set with the same value type
			Attributes setAttributes = exampleSet.getAttributes();
			// Every other set must contain each key by name with the same value type; otherwise
			// values in the same column could not be compared.
			for (Attribute attribute : includedAttributes) {
				Attribute selectedAttribute = setAttributes.get(attribute.getName());
				if (selectedAttribute == null) {
					throw new UserError(this, "160", attribute.getName());
				}
				if (attribute.getValueType() != selectedAttribute.getValueType()) {
					throw new UserError(this, "join.illegal_key_attribute", new Object[] { attribute.getName(),
							inputSet.getName(), attribute.getName(), exampleSet.getName() });
				}
			}
			SortedExampleSet newSortedSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, true, includedAttributeNames);

			// possibleSmallestSetIndex is the position newSortedSet will take in sortedSets. The
			// strict comparison keeps the earlier set on ties: with sizes 5, 3 and 3, position 1
			// becomes the driver.
			possibleSmallestSetIndex++;

			if (sortedSets.get(smallestSortedSetIndex).size() > newSortedSet.size()) {
				smallestSortedSetIndex = possibleSmallestSetIndex;
			}

			sortedSets.add(newSortedSet);
		}

		Example[] selectedExamples = new Example[sortedSets.size()];

		// initializing all iterators and setting the first examples
		ArrayList<Iterator<Example>> sortedSetIterators = new ArrayList<Iterator<Example>>();
		// Each iterator is primed with its first example; an empty set leaves a null slot, which
		// the comparison helpers treat as "no match".
		int i = 0;
		for (ExampleSet selectedSet : sortedSets) {
			final Iterator<Example> selectedIterator = selectedSet.iterator();
			sortedSetIterators.add(selectedIterator);
			if (selectedIterator != null && selectedIterator.hasNext())
				selectedExamples[i] = selectedIterator.next();
			i++;
		}

		ExampleSetCreator creators[] = new ExampleSetCreator[sortedSets.size()];

		boolean showOnlySelectedAttributes = getParameterAsBoolean(IntersectOperator.PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES);
		i = 0;
		// Creators share the positions of sortedSets. They hold either just the key columns or the
		// full structure of their own sorted set, depending on the parameter.
		for (ExampleSet exampleSet : sortedSets) {
			if (showOnlySelectedAttributes) {
				creators[i++] = new ExampleSetCreator(includedAttributeNames, includedAttributeTypes);
			} else {
				creators[i++] = new ExampleSetCreator(exampleSet);
			}
		}

		Attribute selectedAttributes[][] = new Attribute[sortedSets.size()][includedAttributeNames.length];
		int v = 0;
		boolean attributeAdded = false;

		// selectedAttributes[v][i] is set v's attribute named includedAttributeNames[i]. Columns
		// line up across sets by key position rather than by attribute object. The inner loop
		// stops at the first matching name.
		for (ExampleSet set : sortedSets) {
			attributesIterator = set.getAttributes().allAttributes();
			while (attributesIterator.hasNext()) {
				Attribute attribute = attributesIterator.next();

				attributeAdded = false;
				for (i = 0; i < includedAttributeNames.length && !attributeAdded; i++) {
					if (includedAttributeNames[i].equals(attribute.getName())) {
						selectedAttributes[v][i] = attribute;
						attributeAdded = true;
					}
				}
			}
			v++;
		}

		// data container used for comparing the examples
		ExampleDataContainer comparingExampleData = new ExampleDataContainer(
				selectedAttributes[smallestSortedSetIndex]);
		// An empty driving set has no key to sweep with: the intersection is empty.
		boolean intersectsAdded = selectedExamples[smallestSortedSetIndex] == null;

		// The sweep: take the driver's current key, move every other set forward to it, copy the
		// rows if all sets sit on that key, and otherwise move the driver on. It ends when the
		// driver or any set needed for a match runs out.
		while (comparingExampleData != null && !intersectsAdded) {

			Example comparingExample = selectedExamples[smallestSortedSetIndex];

			// The key values are copied out of the driver's row because the copying step below
			// advances the driver itself. If the comparison used that live row, the driver would
			// always equal its own current example.
			comparingExampleData.setValuesByExample(comparingExample);

			i = 0;
			for (Iterator<Example> iterator : sortedSetIterators) {
				if (i < selectedExamples.length && i >= 0 && i != smallestSortedSetIndex) {
					// Advances a set while its row sorts below the key. An exhausted set becomes
					// null; isSmaller returns false for null, which ends the loop. Example: driver
					// keys [2, 5] and other keys [1, 2, 2, 7]. For key 2 the other set skips 1 and
					// stops on the first 2.
					while (isSmaller(selectedExamples[i], comparingExampleData, selectedAttributes[i])) {
						if (iterator.hasNext())
							selectedExamples[i] = iterator.next();
						else {
							selectedExamples[i] = null;
						}
					}
				}
				i++;
			}

			// A key matches only if every non-driver set now sits on it; a null (exhausted) set
			// never matches.
			boolean addExamples = true;
			for (i = 0; i < selectedExamples.length; i++) {
				if (i != smallestSortedSetIndex
						&& !isEqual(selectedExamples[i], comparingExampleData, selectedAttributes[i])) {
					addExamples = false;
				}
			}

			if (addExamples) {
				for (v = 0; v < selectedExamples.length; v++) {
					Example example = selectedExamples[v];
					if (outputPortIsConnected[v] && example != null) {
						ExampleSetCreator currentCreator = creators[v];
						// Copies every consecutive row with this key, so duplicates all reach the
						// output. In the example above, both rows with key 2 are copied from the
						// other set, which then sits on 7.
						while (isEqual(example, comparingExampleData, selectedAttributes[v])) {
							if (getParameterAsBoolean(IntersectOperator.PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
								// Nominal values are written as strings and the rest as doubles,
								// so nominal values pass into the creator by their text.
								for (Attribute currentAttribute : selectedAttributes[v]) {
									if (currentAttribute.isNominal())
										currentCreator.setValue(currentAttribute.getName(),
												example.getValueAsString(currentAttribute));
									else
										currentCreator.setValue(currentAttribute.getName(),
												example.getValue(currentAttribute));
								}

							} else {
								// Copies every attribute of the row, special ones included.
								Iterator<Attribute> attributes = example.getAttributes().allAttributes();
								while (attributes.hasNext()) {
									Attribute currentAttribute = attributes.next();
									if (currentAttribute.isNominal()) {
										currentCreator.setValue(currentAttribute.getName(),
												example.getValueAsString(currentAttribute));
									} else {
										currentCreator.setValue(currentAttribute.getName(),
												example.getValue(currentAttribute));
									}
								}
							}
							currentCreator.commit();
							if (sortedSetIterators.get(v).hasNext()) {
								selectedExamples[v] = sortedSetIterators.get(v).next();
								example = selectedExamples[v];
							} else {
								example = null;
								selectedExamples[v] = null;
								// Once any set runs out, no later key can match. The flag only
								// stops the outer loop, though, so the remaining sets still copy
								// their rows for the current key.
								intersectsAdded = true;
							}
						}
					}
				}
				// The copying above advances connected sets only; a driving set whose output is not
				// connected moves on here.
				if (!outputPortIsConnected[smallestSortedSetIndex]) {
					if (sortedSetIterators.get(smallestSortedSetIndex).hasNext()) {
						selectedExamples[smallestSortedSetIndex] = sortedSetIterators.get(smallestSortedSetIndex).next();
					} else {
						intersectsAdded = true;
					}
				}
			} else {
				// No match: the driver moves on by one row, and the other sets catch up on the
				// next pass.
				if (sortedSetIterators.get(smallestSortedSetIndex).hasNext())
					selectedExamples[smallestSortedSetIndex] = sortedSetIterators.get(smallestSortedSetIndex).next();
				else {
					selectedExamples[smallestSortedSetIndex] = null;
					intersectsAdded = true;
				}
			}
		}

		// Without extended data, the main input is delivered unchanged and the sweep's creators go
		// unused.
		if (sets.isEmpty()) {
			resultSetPort.deliver(inputSet);
		} else {
			for (v = 0; v < outputPorts.length; v++) {
				if (outputPortIsConnected[v]) {

					ExampleSet resultSet = creators[v].finish();
					// Roles are copied by attribute name from the sorted input at the same
					// position. An input attribute that is not in the result set keeps no role.
					if (getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES)) {

						Iterator<AttributeRole> inputSetAttributeRolesIterator = sortedSets.get(v).getAttributes()
								.allAttributeRoles();

						Attributes resultSetAttributes = resultSet.getAttributes();
						while (inputSetAttributeRolesIterator.hasNext()) {
							if (resultSetAttributes != null) {
								AttributeRole inputRole = inputSetAttributeRolesIterator.next();
								Attribute resultSetAttribute = resultSetAttributes.get(inputRole.getAttribute()
										.getName());
								if (inputRole != null && resultSetAttribute != null) {
									resultSetAttributes.getRole(resultSetAttribute).setSpecial(
											inputRole.getSpecialName());
								}
							}
						}
					}

					outputPorts[v].deliver(resultSet);

				}
			}
		}
	}

	/**
	 * Compares all SelectedAttributes from an Example with an ExampleData
	 * 
	 * @param currentSubtrahendExample
	 *            current Example that is compared to the already selected
	 *            Example
	 * @param selectedExample
	 *            example data that is compared to the example which is just
	 *            streamed
	 * @param subtrahendSelectedAttributes
	 *            Attributes that are chosen to compare
	 * @return true if Example is equal the selected Example
	 */
	private boolean isEqual(Example currentSubtrahendExample, ExampleDataContainer selectedExample,
			Attribute... subtrahendSelectedAttributes) {
		if (currentSubtrahendExample == null && selectedExample == null)
			return false;

		if (currentSubtrahendExample != null && selectedExample != null && subtrahendSelectedAttributes != null) {
			for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
				Attribute selectedAttribute = subtrahendSelectedAttributes[i];
				// Values are compared as strings only when both this set's attribute and the
				// driver's attribute at that key position are nominal; all other cases use
				// Double.compare. Under Double.compare, NaN equals NaN and 0.0 differs from -0.0.
				// A null example always gives false.
				if (selectedAttribute.isNominal() && selectedExample.getSelectedAttributes()[i].isNominal()) {
					if (selectedExample.getNominalValues()[i].compareTo(currentSubtrahendExample
							.getValueAsString(selectedAttribute)) != 0) {
						return false;
					}
				} else {
					if (Double.compare(selectedExample.getNumericalValues()[i],
							currentSubtrahendExample.getValue(selectedAttribute)) != 0) {
						return false;
					}
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Checks whether the example is smaller than the comparing data, deciding
	 * on the first selected attribute whose values differ.
	 * 
	 * @param currentExample
	 *            example to check
	 * @param comparingData
	 *            data the example is compared to
	 * @param subtrahendSelectedAttributes
	 *            Attributes that are chosen to compare
	 * @return true if the example is smaller than the comparing data
	 */
	private boolean isSmaller(Example currentExample, ExampleDataContainer comparingData,
			Attribute... subtrahendSelectedAttributes) {
		// Null input gives false, which also ends the advancing loop in doWork. Keys are compared
		// in order and the first difference decides; if every key is equal, the example is not
		// smaller. Numeric positions use < and >, so a NaN on either side counts as equal there
		// and the next key decides.
		if (currentExample == null || comparingData == null || subtrahendSelectedAttributes == null)
			return false;
		for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
			Attribute selectedAttribute = subtrahendSelectedAttributes[i];
			if (selectedAttribute.isNominal()) {
				if (comparingData.getNominalValues()[i].compareTo(currentExample
						.getValueAsString(selectedAttribute)) < 0) {
					return false;
				} else if (comparingData.getNominalValues()[i].compareTo(currentExample
						.getValueAsString(selectedAttribute)) > 0) {
					return true;
				}
			} else {
				if (comparingData.getNumericalValues()[i] < (currentExample.getValue(selectedAttribute))) {
					return false;
				} else if (comparingData.getNumericalValues()[i] > (currentExample.getValue(selectedAttribute))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Appends the two flags read in doWork and the transformation rule, followed by the
		// selector's own parameters.
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES,
				"If enabled this Operator will deliver the every result set containing only "
						+ "the selected Attributes. Else the examples "
						+ "that build an intersection will keep their original attributes",
				false, false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES,
				"If enabled the output sets will gain the attrubute roles as their respective input sets", true, false);
		types.add(type);

		types.addAll(selector.getParameterTypes());
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Reports the product information held by the extension class.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
