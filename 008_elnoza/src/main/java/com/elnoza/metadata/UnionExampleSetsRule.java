/*
 * Builds the output example set meta data from the extender's ports followed by the extra input
 * ports. When an operator is given, transformMD first re-reads the duplicate suffix and the fail
 * flag from its parameters. Three maps then track, for each original name, a counter, its renamed
 * names, and the meta data under every name, so that a clash of value type leads to a rename while
 * a repeated type is dropped. The result goes through finalTransform before delivery.
 */
package com.elnoza.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A meta data transformation rule that will add all attributes of the example sets from the
 * {@link InputPortExtender} and the given input ports to the combined {@link ExampleSetMetaData}.
 * An attribute whose name is already present is only added if its value type differs from all
 * attributes already added under that name; it is then renamed to {@code name}, the duplicate
 * suffix and a counter.
 * <p>
 * Meta data that is not {@link ExampleSetMetaData} is ignored.
 *
 */
public class UnionExampleSetsRule implements MDTransformationRule {

    private final InputPortExtender inputPortExtender;
    private final InputPort[] inputPorts;
    private final OutputPort outputPort;
    /**
     * Fixed by the first constructor; with an operator it is re-read from the parameter on every
     * transformMD.
     */
    private String suffixForDuplicates;
    private String parameterNameDifferentTypes;
    private String parameterNameSuffix;
    private final Operator operator;
    /**
     * Only set to true through the operator parameter; then a clashing type is reported as a setup
     * error and the attribute is left out instead of renamed.
     */
    private boolean failOnDifferentTypes;

    public UnionExampleSetsRule(InputPortExtender inputPortExtender, OutputPort outputPort, String suffixForDuplicates, InputPort... inputPorts) {
        this.inputPortExtender = inputPortExtender;
        this.inputPorts = inputPorts;
        this.outputPort = outputPort;
        this.suffixForDuplicates = suffixForDuplicates;
        this.failOnDifferentTypes = false;
        this.operator = null;
    }

    public UnionExampleSetsRule(Operator operator, String parameterNameSuffix, String parameterNameDifferentTypes, InputPortExtender inputPortExtender, OutputPort outputPort,
            InputPort... inputPorts) {
        this.inputPortExtender = inputPortExtender;
        this.inputPorts = inputPorts;
        this.outputPort = outputPort;
        this.operator = operator;
        this.parameterNameDifferentTypes = parameterNameDifferentTypes;
        this.parameterNameSuffix = parameterNameSuffix;
    }

    @Override
    public void transformMD() {

        if (this.operator != null) {
            try {
                this.suffixForDuplicates = this.operator.getParameterAsString(this.parameterNameSuffix);
            } catch (UndefinedParameterError e) {
                // Fallback when the suffix parameter is undefined.
                this.suffixForDuplicates = " set suffix ";
            }
            if (this.parameterNameDifferentTypes != null) {
                this.failOnDifferentTypes = this.operator.getParameterAsBoolean(this.parameterNameDifferentTypes);
            } else {
                this.failOnDifferentTypes = false;
            }


        }

        List<MetaData> metaDatas;
        if (this.inputPortExtender != null) {
            // Extender meta data come first, so their attributes keep their names and the direct
            // input ports' attributes are the ones renamed on a clash.
            metaDatas = this.inputPortExtender.getMetaData(true);
        } else {
            metaDatas = new LinkedList<>();
        }
        if (this.inputPorts != null) {
            for (InputPort inputPort : this.inputPorts) {
                // Null entries are skipped by the loop below.
                metaDatas.add(inputPort.getMetaData());
            }
        }

        Integer one = new Integer(1);

        // prepare the unioned example set meta data
        ExampleSetMetaData unionedEmd = new ExampleSetMetaData();
        // Next counter to append per original name: 1 after the first occurrence, raised by one on
        // each rename.
        HashMap<String, Integer> attributeNames = new HashMap<String, Integer>();
        // For each original name, the renamed names already added, so a later attribute whose type
        // was already renamed is not added again.
        HashMap<String, LinkedHashSet<String>> renamedNamesMappedToOriginialName = new HashMap<String, LinkedHashSet<String>>();
        // Maps every name in the union, original or renamed, to the attribute meta data held under
        // it.
        HashMap<String, AttributeMetaData> mappedAttributes = new HashMap<String, AttributeMetaData>();

        for (MetaData metaData : metaDatas) {
            if (metaData != null && metaData instanceof ExampleSetMetaData) {
                ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
                for (AttributeMetaData amd : emd.getAllAttributes()) {
                    Integer suffixCounter = attributeNames.get(amd.getName());
                    if (suffixCounter == null) {
                        attributeNames.put(amd.getName(), one);
                        unionedEmd.addAttribute(amd);
                        mappedAttributes.put(amd.getName(), amd);

                        LinkedHashSet<String> renamedNames = new LinkedHashSet<String>();
                        renamedNamesMappedToOriginialName.put(amd.getName(), renamedNames);

                    } else {

                        // Same name and same value type as the first occurrence means the
                        // attribute is dropped as already covered.
                        if (unionedEmd.getAttributeByName(amd.getName()).getValueType() != amd.getValueType()) {

                            boolean addAttribute = true;
                            HashSet<String> renamedNames = renamedNamesMappedToOriginialName.get(amd.getName());
                            if (renamedNames == null) {
                                renamedNames = new HashSet<String>();
                            }

                            // Checks every renamed variant; a type match with any of them
                            // suppresses the addition.
                            for (String renamedName : renamedNames) {
                                if (mappedAttributes.get(renamedName).getValueType() == amd.getValueType()) {
                                    addAttribute = false;
                                }
                            }
                            
                            if (addAttribute) {
                                if (this.failOnDifferentTypes) {
                                    if (this.operator != null) {
                                        // An error is added for each attribute that would
                                        // otherwise have been renamed; the attribute itself is not
                                        // added.
                                        this.operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
                                                "toolkit.union_incompatible_attribute_types"));
                                    }

                                } else {
                                    attributeNames.put(amd.getName(), (suffixCounter + 1));

                                    // Renames a clone rather than the incoming meta data object.
                                    amd = amd.clone();
                                    // With suffix "_d": a numeric "age" is added as is, a later
                                    // nominal "age" becomes "age_d1" and the counter goes to 2, a
                                    // third nominal "age" is skipped, and a date "age" would
                                    // become "age_d2".
                                    amd.setName(amd.getName() + this.suffixForDuplicates + suffixCounter);
                                    unionedEmd.addAttribute(amd);
                                    renamedNames.add(amd.getName());
                                    mappedAttributes.put(amd.getName(), amd);
                                }

                            }

                        }

                    }
                }
            }
        }

        this.outputPort.deliverMD(finalTransform(unionedEmd));
    }

    /**
     * Hook applied to the union right before delivery; here it returns the union unchanged.
     */
    protected ExampleSetMetaData finalTransform(ExampleSetMetaData emd) {
        return emd;
    }
}
