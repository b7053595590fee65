/*
 * Builds a copy of an example set in which the chosen attributes are shifted by a number of rows,
 * either as added columns or in place of the originals. doWork gathers column names and value
 * types into insertion-ordered maps. It then fills an ExampleSetCreator row by row, using a queue
 * of examples still waiting for their values. Finally it reattaches special roles by attribute
 * name. The metadata rule in the constructor predicts the same added columns at design time, and
 * getNewAttributeName supplies the naming for both paths. A copy of the input leaves through a
 * second port.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class LagOperator extends LicensedOperator {

	public static final String PARAMETER_LAG = "attribute_lag";
	public static final String PARAMETER_EXTEND_EXAMPLESET = "extend_exampleset";
	public static final String PARAMETER_OVERWRITE_ATTRIBUTES = "overwrite_existing_attributes";

	private InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private OutputPort originalOutput = getOutputPorts().createPort("original example set");

	/**
	 * The selector is bound to the input port and used on metadata at design time and on data at
	 * run time, so both paths pick the same attributes.
	 */
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput);

	public LagOperator(OperatorDescription description) {
		super(description);
		// The original output carries the input's metadata unchanged.
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutput) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
				ExampleSetMetaData inputMetaData = null;
				try {
					inputMetaData = exampleSetInput.getMetaData(ExampleSetMetaData.class);
				} catch (IncompatibleMDClassException e) {
					// If the input metadata cannot be read as example set metadata, an error is
					// recorded and the unmodified metadata is passed on.
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "input_missing"));
					return unmodifiedMetaData;
				}
				// In overwrite mode the lagged values keep the selected attributes' names, so the
				// predicted columns equal the input's.
				if (getParameterAsBoolean(PARAMETER_OVERWRITE_ATTRIBUTES)) {
					// Do nothing -> the attributes can be overwritten.
				} else {
					int lag;
					try {
						lag = getParameterAsInt(PARAMETER_LAG);
					} catch (UndefinedParameterError e) {
						// Without a lag value no new names can be formed, so the metadata is left
						// as it is.
						return unmodifiedMetaData;
					}

					ExampleSetMetaData metaDataSubset = attributeSelector.getMetaDataSubset(inputMetaData, false);
					for (AttributeMetaData att : metaDataSubset.getAllAttributes()) {
						// Each selected attribute gains a column of the same value type; for
						// example "price" with lag 3 becomes "price-3".
						inputMetaData.addAttribute(new AttributeMetaData(getNewAttributeName(att.getName(), lag), att.getValueType()));
					}
				}
				return inputMetaData;
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		// This copy is what the original port delivers at the end.
		ExampleSet originalExampleSet = (ExampleSet) exampleSet.copy();

		// Mapping which Attributes should be lagged and how their lagged copy should be named.
		// If the old Attribute is kept, a new one is created to hold the lagged values
		Set<Attribute> selectedAttributes = attributeSelector.getAttributeSubset(exampleSet, false);
		// An empty selection stops the run with user error 111.
		if (selectedAttributes.size() == 0) {
			throw new UserError(this, "111");
		}

		boolean overwriteExistingAttributes = getParameterAsBoolean(PARAMETER_OVERWRITE_ATTRIBUTES);
		boolean extendExampleSet = getParameterAsBoolean(PARAMETER_EXTEND_EXAMPLESET);
		int lag = getParameterAsInt(PARAMETER_LAG);

		// Insertion order matters here. creatorAttributesMap fixes the column list handed to the
		// creator, and laggedAttributesMap fixes the order in which lagged columns are filled.
		// Putting an existing name again replaces its type but keeps its position.
		HashMap<Attribute, String> laggedAttributesMap = new LinkedHashMap<>();
		HashMap<String, Integer> creatorAttributesMap = new LinkedHashMap<>();
		// The size is only a capacity hint; the list grows as needed.
		List<Attribute> attributesToCopy = new ArrayList<>(overwriteExistingAttributes ? exampleSet.getAttributes().allSize()
				- selectedAttributes.size() : exampleSet.getAttributes().allSize());
		// Roles are keyed by name so they can be reattached to the new set's attributes after
		// finish.
		HashMap<String, String> specialAttributesRoleMap = new LinkedHashMap<>();

		if (overwriteExistingAttributes) {
			for (Attribute att : selectedAttributes) {
				// Each selected attribute writes its lagged values back under its own name and is
				// kept out of attributesToCopy, so its unshifted values are dropped.
				laggedAttributesMap.put(att, att.getName());
			}

			// Special attributes are walked first, so they are registered ahead of the attributes
			// from the plain iteration below.
			Iterator<AttributeRole> specialAttributesIterator = exampleSet.getAttributes().specialAttributes();
			while (specialAttributesIterator.hasNext()) {
				AttributeRole attRole = specialAttributesIterator.next();
				if (laggedAttributesMap.containsKey(attRole.getAttribute())) {
					creatorAttributesMap.put(laggedAttributesMap.get(attRole.getAttribute()), attRole.getAttribute().getValueType());
				} else {
					creatorAttributesMap.put(attRole.getAttribute().getName(), attRole.getAttribute().getValueType());
					attributesToCopy.add(attRole.getAttribute());
				}
				// Roles are recorded for selected special attributes too, so a lagged attribute
				// keeps its role.
				specialAttributesRoleMap.put(attRole.getAttribute().getName(), attRole.getSpecialName());
			}

			for (Attribute att : exampleSet.getAttributes()) {
				if (laggedAttributesMap.containsKey(att)) {
					creatorAttributesMap.put(laggedAttributesMap.get(att), att.getValueType());
				} else {
					creatorAttributesMap.put(att.getName(), att.getValueType());
					attributesToCopy.add(att);
				}
			}
		} else {
			Iterator<AttributeRole> specialAttributesIterator = exampleSet.getAttributes().specialAttributes();
			while (specialAttributesIterator.hasNext()) {
				AttributeRole attRole = specialAttributesIterator.next();
				creatorAttributesMap.put(attRole.getAttribute().getName(), attRole.getAttribute().getValueType());
				specialAttributesRoleMap.put(attRole.getAttribute().getName(), attRole.getSpecialName());
				// Without overwrite, every input attribute is copied unchanged.
				attributesToCopy.add(attRole.getAttribute());
			}
			for (Attribute att : exampleSet.getAttributes()) {
				creatorAttributesMap.put(att.getName(), att.getValueType());
				attributesToCopy.add(att);
			}

			for (Attribute att : selectedAttributes) {
				// Lagged columns are appended after all copied ones; for example "price" with lag
				// -2 adds "price+2".
				String newAttributeName = getNewAttributeName(att.getName(), lag);
				laggedAttributesMap.put(att, newAttributeName);
				creatorAttributesMap.put(newAttributeName, att.getValueType());
			}
		}

		ExampleSetCreator creator = new ExampleSetCreator(creatorAttributesMap);
		// With lag 0 each row copies its own values into the lagged columns, which duplicates them
		// under new names.
		if (lag == 0) {
			for (Example example : exampleSet) {
				for (Attribute att : attributesToCopy) {
					if (att.isNominal()) {
						creator.setValue(att.getName(), example.getValueAsString(att));
					} else {
						creator.setValue(att.getName(), example.getValue(att));
					}
				}
				for (Attribute att : laggedAttributesMap.keySet()) {
					if (att.isNominal()) {
						creator.setValue(laggedAttributesMap.get(att), example.getValueAsString(att));
					} else {
						creator.setValue(laggedAttributesMap.get(att), example.getValue(att));
					}
				}
				creator.commit();
			}
		} else if (lag > 0) {
			int exampleIndex = 0;
			// Once exampleIndex reaches lag, the queue holds lag+1 entries after the add, so its
			// head is the example lag rows back.
			ArrayDeque<Example> exampleQueue = new ArrayDeque<>(lag);

			for (Example example : exampleSet) {
				exampleQueue.add(example);
				for (Attribute att : attributesToCopy) {
					if (att.isNominal()) {
						creator.setValue(att.getName(), example.getValueAsString(att));
					} else {
						creator.setValue(att.getName(), example.getValue(att));
					}
				}
				// The first lag rows get no lagged values. Trace lag 2 with rows r0..r4: r2
				// receives r0's values, r3 gets r1's and r4 gets r2's, while r3 and r4 stay
				// queued.
				if (exampleIndex >= lag) {
					Example oldExample = exampleQueue.pop();
					for (Attribute att : laggedAttributesMap.keySet()) {
						if (att.isNominal()) {
							creator.setValue(laggedAttributesMap.get(att), oldExample.getValueAsString(att));
						} else {
							creator.setValue(laggedAttributesMap.get(att), oldExample.getValue(att));
						}
					}
				}
				creator.commit();
				exampleIndex++;
			}
			// Extension appends lag rows that hold only lagged values, so the queued examples'
			// values still appear.
			if (extendExampleSet) {
				// Append examples holding the remaining lagged values
				for (int i = 0; i < lag; i++) {
					// The index check covers sets shorter than lag. With one row and lag 3, the
					// first two appended rows get nothing and the third receives r0's values, at
					// row 0+3.
					if (exampleIndex >= lag && !exampleQueue.isEmpty()) {
						Example oldExample = exampleQueue.pop();
						for (Attribute att : laggedAttributesMap.keySet()) {
							if (att.isNominal()) {
								creator.setValue(laggedAttributesMap.get(att), oldExample.getValueAsString(att));
							} else {
								creator.setValue(laggedAttributesMap.get(att), oldExample.getValue(att));
							}
						}
					}
					creator.commit();
					exampleIndex++;
				}
			}
		} else {
			// A negative lag pulls values from later rows. Each output row is built for the
			// example absLag positions back: its copied columns come from the queue head and its
			// lagged columns from the current example.
			int exampleIndex = 0;
			int absLag = Math.abs(lag);
			ArrayDeque<Example> exampleQueue = new ArrayDeque<>(absLag);

			for (Example example : exampleSet) {
				exampleQueue.add(example);

				// Trace lag -2 with rows r0..r4 and no extension: the output is r0 with r2's
				// values, r1 with r3's and r2 with r4's. The fill loop below then adds r3 and r4
				// without lagged values.
				if (exampleIndex >= absLag) {
					Example exampleToCopy = exampleQueue.pop();
					for (Attribute att : attributesToCopy) {
						if (att.isNominal()) {
							creator.setValue(att.getName(), exampleToCopy.getValueAsString(att));
						} else {
							creator.setValue(att.getName(), exampleToCopy.getValue(att));
						}
					}
					for (Attribute att : laggedAttributesMap.keySet()) {
						if (att.isNominal()) {
							creator.setValue(laggedAttributesMap.get(att), example.getValueAsString(att));
						} else {
							creator.setValue(laggedAttributesMap.get(att), example.getValue(att));
						}
					}
					creator.commit();
				} else {
					// With extension, each of the first absLag examples emits a leading row
					// holding only its lagged values. In the trace above that gives seven rows:
					// two such rows, then r0..r4.
					if (extendExampleSet) {
						for (Attribute att : laggedAttributesMap.keySet()) {
							if (att.isNominal()) {
								creator.setValue(laggedAttributesMap.get(att), example.getValueAsString(att));
							} else {
								creator.setValue(laggedAttributesMap.get(att), example.getValue(att));
							}
						}
						creator.commit();
					}
				}
				exampleIndex++;
			}
			// Extend Set if the amount of Examples did not suffice the absolute lag amount
			if (exampleIndex < absLag && extendExampleSet) {
				for (int i = 0; i < absLag - exampleIndex; i++) {
					creator.commit();
				}
			}
			// Fill up with the Examples from the original set
			while (!exampleQueue.isEmpty()) {
				Example exampleToCopy = exampleQueue.pop();
				for (Attribute att : attributesToCopy) {
					if (att.isNominal()) {
						creator.setValue(att.getName(), exampleToCopy.getValueAsString(att));
					} else {
						creator.setValue(att.getName(), exampleToCopy.getValue(att));
					}

				}
				creator.commit();
			}
		}

		ExampleSet laggedSet = creator.finish();
		// Lookup by name works because every name in specialAttributesRoleMap was also put into
		// creatorAttributesMap.
		for (String attName : specialAttributesRoleMap.keySet()) {
			laggedSet.getAttributes().setSpecialAttribute(laggedSet.getAttributes().get(attName), specialAttributesRoleMap.get(attName));
		}
		exampleSetOutput.deliver(laggedSet);
		originalOutput.deliver(originalExampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		// The lag accepts any int, and negative values lag toward later rows.
		types.add(new ParameterTypeInt(
				PARAMETER_LAG,
				"With this amount the selected attributes are lagged. A negative value is treated as a lag to the future. The value 0 will result in no lag but a new created attribute.",
				Integer.MIN_VALUE, Integer.MAX_VALUE, false));
		// Both flags default to false.
		types.add(new ParameterTypeBoolean(
				PARAMETER_OVERWRITE_ATTRIBUTES,
				"Overwrite the selected attributes with the lagged attributes.",
				false, false));
		types.add(new ParameterTypeBoolean(
				PARAMETER_EXTEND_EXAMPLESET,
				"Extend the ExampleSet to fit all lagged values. Values not known will be missing.",
				false, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	/**
	 * A positive lag gives "name-lag", anything else gives "name+(-lag)". On "price", lag 3 gives
	 * "price-3", -2 gives "price+2" and 0 gives "price+0".
	 */
	private static String getNewAttributeName(String oldName, int lag) {
		if (lag > 0) {
			return oldName + "-" + lag;
		} else {
			return oldName + "+" + (-lag);
		}
	}
}
