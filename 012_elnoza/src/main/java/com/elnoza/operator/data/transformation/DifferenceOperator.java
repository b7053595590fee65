/*
 * Compares one required example set with any number of extra ones on attributes chosen from the
 * first, and outputs a new set holding each combination of those values that is found in only one
 * input. The metadata rule trims the first port's metadata to the chosen subset and flags inputs
 * whose metadata is not example-set metadata. doWork checks that every extra set has each chosen
 * attribute with the same value type, sorts all sets ascending by those attributes, and then walks
 * them as a k-way merge. In that merge, isSmaller finds the smallest current row and isEqual drops
 * values shared by two or more sets. Special roles can afterwards be copied onto the result.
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
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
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
import java.util.List;
import java.util.Set;

public class DifferenceOperator extends LicensedOperator {

	/**
	 * When true, special roles found in the inputs are copied onto the result attributes of the
	 * same name; getParameterTypes makes true the default.
	 */
	public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";

	/**
	 * Required first input; its attributes define the selection, and it is index 0 in every
	 * per-set array of doWork.
	 */
	private InputPort inputExample = this.getInputPorts().createPort("example set", ExampleSet.class);
	/**
	 * Any number of further example sets; in doWork they take indices 1 onward, in the order
	 * getData returns them.
	 */
	private InputPortExtender inputExtender = new InputPortExtender("example set", getInputPorts());
	private OutputPort resultSetPort = this.getOutputPorts().createPort("result set");

	/**
	 * Chooses the compared attributes from the first input only; the same selection drives both
	 * the metadata rule and doWork, and its parameters are appended in getParameterTypes.
	 */
	public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputExample);

	public DifferenceOperator(final OperatorDescription description) {
		super(description);

		this.getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				// Rewrites the first input's metadata in place so that only the selected
				// attributes remain; with null metadata this step is skipped.
				MetaData inputMetaData = inputExample.getMetaData();
				if (inputMetaData != null) {
					if (inputMetaData instanceof ExampleSetMetaData) {
						ExampleSetMetaData esmd = (ExampleSetMetaData) inputMetaData;
						esmd.removeAllAttributes();
						for (AttributeMetaData amd : selector.getMetaDataSubset(esmd, false).getAllAttributes()) {
							esmd.addAttribute(amd);
						}
					} else {
						inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample, "wrong_metadata"));
					}
				}
				// An error for any extra port whose metadata is not example-set metadata is
				// attached to the first port, not to the extra port itself.
				for (InputPort port : inputExtender.getManagedPorts()) {
					inputMetaData = port.getMetaData();
					if (inputMetaData != null) {
						if (!(inputMetaData instanceof ExampleSetMetaData)) {
							inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample, "wrong_metadata"));
						}
					}
				}
			}
		});

		this.inputExtender.start();
	}

	/**
	 * Delivers the value combinations of the selected attributes that occur in only one of the given example sets.
	 */
	@Override
	public void doWork(final boolean isLicensed) throws OperatorException {
		ExampleSet exampleSet = inputExample.getData(ExampleSet.class);
		List<ExampleSet> exampleSets = inputExtender.getData(ExampleSet.class, true);

		boolean keepRoles = getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES);

		// The selection is resolved against the first set only; an empty result stops with user
		// error 111 before any sorting.
		Set<Attribute> selectedAttributes = selector.getAttributeSubset(exampleSet, false);
		if (selectedAttributes.isEmpty()) {
			throw new UserError(this, 111);
		}
		Attribute[] selectedAttributesArray = selectedAttributes.toArray(new Attribute[0]);

		// Each extra set must hold every selected attribute by name with exactly the same value
		// type, so the merge never compares values of different kinds; a missing attribute raises
		// error 160 with its name.
		for (ExampleSet set : exampleSets) {
			for (int i = 0; i < selectedAttributes.size(); i++) {
				boolean attributeFound = false;
				Attributes attributes = set.getAttributes();
				Attribute selectedAttribute = selectedAttributesArray[i];
				Attribute currentAttribute = attributes.get(selectedAttribute.getName());
				attributeFound = (currentAttribute != null);
				if (!attributeFound) {
					throw new UserError(this, 160, selectedAttribute.getName());
				}

				if (selectedAttribute.getValueType() != currentAttribute.getValueType()) {
					throw new UserError(this, "toolkit.union_incompatible_attribute_types");
				}
			}
		}
		ArrayList<Iterator<Example>> sortedSetIterators = new ArrayList<>();
		// Names and types are stored in the selection's iteration order; the attributeArray
		// columns, the sort key order and the result columns all follow that same order.
		String[] attributeNames = new String[selectedAttributes.size()];
		int[] attributeTypes = new int[selectedAttributes.size()];
		ArrayList<ExampleSet> sortedSetArray = new ArrayList<>();
		int i = 0;
		for (Attribute currentAttribute : selectedAttributes) {
			attributeTypes[i] = (currentAttribute.getValueType());
			attributeNames[i++] = (currentAttribute.getName());

		}
		// Every set is sorted ascending on the same names in the same order, which lets the merge
		// find the overall smallest row by looking only at the current row of each set.
		SortedExampleSet sortedSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, true, attributeNames);
		// sortedSetArray is filled only when roles are kept, so its indices match the
		// attributeArray rows only in that case, which is also the only case that reads it.
		if (keepRoles) {
			sortedSetArray.add(sortedSet);
		}
		sortedSetIterators.add(sortedSet.iterator());

		int j;
		// One row per input set, with the first set in row 0, and one column per selected
		// attribute; each extra set's row holds that set's own Attribute objects, found by name,
		// because values are read from that set's examples through them.
		Attribute[][] attributeArray = new Attribute[exampleSets.size() + 1][selectedAttributes.size()];

		j = 0;
		for (Attribute currentAttribute : selectedAttributes) {
			attributeArray[0][j++] = (currentAttribute);
		}

		i = 1;
		for (ExampleSet set : exampleSets) {
			sortedSet = new SortedExampleSet(set, SortedExampleSet.INCREASING, true, attributeNames);
			if (keepRoles) {
				sortedSetArray.add(sortedSet);
			}
			sortedSetIterators.add(sortedSet.iterator());

			Iterator<Attribute> selectedSetAllAttributes = set.getAttributes().allAttributes();
			while (selectedSetAllAttributes.hasNext()) {
				Attribute currentAttribute = selectedSetAllAttributes.next();
				j = 0;
				for (Attribute attr : selectedAttributes) {
					if (attr.getName().equals(currentAttribute.getName())) {
						attributeArray[i][j] = currentAttribute;
					}
					j++;
				}
			}
			i++;
		}

		ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes, false);
		// Current head row of each set; null marks a set that is empty or fully consumed.
		Example[] selectedExamples = new Example[sortedSetIterators.size()];
		i = 0;
		int v;

		// keep the indices aligned with the iterators, an empty set leaves a null entry
		for (Iterator<Example> iterator : sortedSetIterators) {
			if (iterator.hasNext()) {
				selectedExamples[i] = iterator.next();
			}
			i++;
		}
		// The merge starts from the first set that has a head, as it restarts below; an empty
		// first set must not start it.
		ExampleDataContainer comparingData = new ExampleDataContainer(attributeArray[0]);
		int comparingDataIndex = -1;
		for (i = 0; i < selectedExamples.length && comparingDataIndex == -1; i++) {
			if (selectedExamples[i] != null) {
				comparingData.setSelectedAttributes(attributeArray[i]);
				comparingData.setValuesByExample(selectedExamples[i]);
				comparingDataIndex = i;
			}
		}
		if (comparingDataIndex < 0) {
			comparingData = null;
		}
		// Each pass settles one candidate value. Example with A sorted [1,3] and B sorted [1,2]:
		// A's 1 is the candidate and B's 1 equals it, so B skips to 2, A skips to 3 and nothing is
		// written. The next pass starts at A's 3, B's 2 is smaller and becomes the candidate, no
		// head equals 2, so 2 is written and B runs out. The last pass writes 3, giving the result
		// 2 and 3.
		while (comparingData != null) {
			boolean addEntry = true;

			// Each later head is compared with the current minimum, so afterwards
			// comparingDataIndex points to the lexicographically smallest row; on ties the
			// earliest set keeps it, because isSmaller is false for equal rows.
			for (i = 0; i < selectedExamples.length; i++) {
				if (i != comparingDataIndex && isSmaller(selectedExamples[i], comparingData, attributeArray[i])) {
					comparingData.setSelectedAttributes(attributeArray[i]);
					comparingData.setValuesByExample(selectedExamples[i]);
					comparingDataIndex = i;
				}
			}
			// Any other set whose head equals the candidate cancels the value and is advanced past
			// all its equal rows; the inner loop ends because a null head is never equal to a
			// non-null candidate.
			for (v = 0; v < selectedExamples.length; v++) {
				if (v != comparingDataIndex) {
					if (isEqual(selectedExamples[v], comparingData, attributeArray[v])) {
						addEntry = false;
						while (isEqual(selectedExamples[v], comparingData, attributeArray[v])) {
							if (sortedSetIterators.get(v).hasNext()) {
								selectedExamples[v] = sortedSetIterators.get(v).next();
							} else {
								selectedExamples[v] = null;
							}
						}
					}
				}
			}

			// Values are written in selection order, taking the nominal or numerical slot of the
			// container by column index.
			if (addEntry) {
				v = 0;
				for (Attribute attribute2 : selectedAttributes) {
					if (attribute2.isNominal()) {
						creator.setValue(attribute2.getName(), comparingData.getNominalValues()[v]);
					} else {
						creator.setValue(attribute2.getName(), comparingData.getNumericalValues()[v]);
					}
					v++;
				}
				creator.commit();
			}
			// Only the candidate's own set moves on here: by one row, or past all its duplicates
			// when the value was dropped.
			do {
				// When the value was kept, a repeated row in the same set becomes the next
				// candidate and is written again, so duplicates inside one set all reach the
				// result.
				if (sortedSetIterators.get(comparingDataIndex).hasNext()) {
					selectedExamples[comparingDataIndex] = sortedSetIterators.get(comparingDataIndex).next();
				} else {
					selectedExamples[comparingDataIndex] = null;

				}
			} while (!addEntry && isEqual(selectedExamples[comparingDataIndex], comparingData, attributeArray[comparingDataIndex]));
			comparingDataIndex = -1;
			// The candidate's own row has already moved on, so the next candidate is picked afresh
			// from the first set that still has a head; once every set is exhausted, comparingData
			// becomes null and the loop ends.
			for (i = 0; i < selectedExamples.length && comparingDataIndex == -1; i++) {
				if (selectedExamples[i] != null) {
					comparingData.setSelectedAttributes(attributeArray[i]);
					comparingData.setValuesByExample(selectedExamples[i]);
					comparingDataIndex = i;
				}
			}

			if (comparingDataIndex < 0) {
				comparingData = null;
			}

		}

		ExampleSet resultSet = creator.finish();

		if (keepRoles) {
			Attributes resultSetAttributes = resultSet.getAttributes();
			Attributes currentSetAttributes;
			Attribute currentAttribute;
			// Walks the sets from last to first, so when several sets give an attribute a special
			// role, the earliest such set is applied last and wins; a set where the attribute is
			// regular leaves the role untouched.
			for (i = attributeArray.length; i > 0; i--) {
				currentSetAttributes = sortedSetArray.get(i - 1).getAttributes();
				for (int v2 = 0; v2 < attributeArray[i - 1].length; v2++) {
					currentAttribute = attributeArray[i - 1][v2];
					AttributeRole targetRole = resultSetAttributes.getRole(currentAttribute.getName());
					AttributeRole newRole = currentSetAttributes.getRole(currentAttribute.getName());
					if (newRole != null && newRole.isSpecial()) {
						targetRole.setSpecial(newRole.getSpecialName());
					}
				}
			}
		}
		resultSetPort.deliver(resultSet);
	}

	/**
	 * Returns true when currentExample sorts before the candidate. Columns are compared in order
	 * and the first one that differs decides, numerically or by string order for nominals. Equal
	 * rows, null arguments and attributes that are neither numerical nor nominal never give true.
	 * Example: candidate (2, "b") and row (2, "a") give true at the second column.
	 */
	private boolean isSmaller(Example currentExample, ExampleDataContainer comparingData, Attribute... subtrahendSelectedAttributes) {
		if (currentExample == null || comparingData == null || subtrahendSelectedAttributes == null) {
			return false;
		}
		for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
			Attribute selectedAttribute = subtrahendSelectedAttributes[i];
			if (selectedAttribute.isNumerical()) {
				if (comparingData.getNumericalValues()[i] < currentExample.getValue(selectedAttribute)) {
					return false;
				}
				if (comparingData.getNumericalValues()[i] > currentExample.getValue(selectedAttribute)) {
					return true;
				}
			} else if (selectedAttribute.isNominal()) {
				if (comparingData.getNominalValues()[i].compareTo(currentExample.getValueAsString(selectedAttribute)) < 0) {
					return false;
				}
				if (comparingData.getNominalValues()[i].compareTo(currentExample.getValueAsString(selectedAttribute)) > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two null arguments count as equal and exactly one null as unequal. Otherwise each column
	 * must have the same kind, numerical or nominal, in both the set's attribute and the
	 * candidate's recorded attribute, and the same value; a kind mismatch returns false.
	 */
	private boolean isEqual(Example currentSubtrahendExample, ExampleDataContainer selectedExample, Attribute... subtrahendSelectedAttributes) {

		boolean result = true;
		if (currentSubtrahendExample == null && selectedExample == null) {
			return true;
		} else if (currentSubtrahendExample != null && selectedExample != null) {
			for (int i = 0; i < subtrahendSelectedAttributes.length; i++) {
				Attribute selectedAttribute = subtrahendSelectedAttributes[i];
				if (subtrahendSelectedAttributes[i].isNumerical() && selectedExample.getSelectedAttributes()[i].isNumerical()) {
					if (selectedExample.getNumericalValues()[i] != currentSubtrahendExample.getValue(selectedAttribute)) {
						return false;
					}
				} else if (selectedAttribute.isNominal() && selectedExample.getSelectedAttributes()[i].isNominal()) {
					if (selectedExample.getNominalValues()[i].compareTo(currentSubtrahendExample.getValueAsString(selectedAttribute)) != 0) {
						return false;
					}
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds the role flag, defaulting to true, followed by the selector's own parameters.
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_KEEP_ATTRIBUTE_ROLES,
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
