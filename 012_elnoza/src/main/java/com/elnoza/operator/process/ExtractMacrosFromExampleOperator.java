/*
 * Reads one row of an example set, chosen by a one-based index, and turns the value of each
 * selected attribute in that row into a macro of the running process. The example set is then
 * passed on unchanged. Values are converted according to the attribute type, and missing values
 * become "?". The attribute selection comes from an AttributeSubsetSelector, whose precondition is
 * also attached to the input port and whose parameters are added to this operator's parameters.
 */
package com.elnoza.operator.process;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Tools;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Extracts macros from the attribute values of a single example. The macro names are the attribute
 * names with a lower case first letter.
 */
public class ExtractMacrosFromExampleOperator extends Operator {

    public static final String PARAMETER_INDEX = "example_index";
    public static final String PARAMETER_DATE_FORMAT = "date_format";

    private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

    private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);

    public ExtractMacrosFromExampleOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exampleSetInputPort, exampleSetOutputPort);
        exampleSetInputPort.addPrecondition(subsetSelector.makePrecondition());
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        Set<Attribute> attributeSubset = subsetSelector.getAttributeSubset(exampleSet, false);
        String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);
        // The parameter is one-based: example_index 1 selects row 0. On a 5-row set, a value of 6
        // gives index 5 and raises the user error.
        int index = getParameterAsInt(PARAMETER_INDEX) - 1;
        if (index < 0 || index >= exampleSet.size()) {
            throw new UserError(this, 110, index);
        }
        Example referenceExample = exampleSet.getExample(index);
        for (Attribute attribute : attributeSubset) {
            String value = null;
            // Checked before the type branches, so a missing value becomes "?" whatever the
            // attribute type.
            if (Double.isNaN(referenceExample.getValue(attribute))) {
                // A missing value gives "?", as for numerical attributes.
                value = "?";
            } else if (attribute.isNominal()) {
                // A nominal value is held as a double that holds the mapping index, so the cast
                // recovers the index for mapIndex.
                value = attribute.getMapping().mapIndex((int) referenceExample.getValue(attribute));
            } else if (attribute.isNumerical()) {
                value = Tools.formatIntegerIfPossible(referenceExample.getValue(attribute), 16, false);
            } else if (attribute.isDateTime()) {
                // The double is taken as milliseconds for Date and formatted with date_format,
                // which defaults to "yyyy-MM-dd HH:mm:ss".
                value = Tools.formatDateTime(new Date((long) referenceExample.getValue(attribute)), dateFormat);
            }
            // An attribute that is not nominal, numerical or date-time leaves value null and
            // produces no macro.
            if (value != null) {
                String macroName = attribute.getName();
                // Only the first character is lowered, e.g. "CustomerId" becomes "customerId".
                macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
                getProcess().getMacroHandler().addMacro(macroName, value);
            }
        }
        exampleSetOutputPort.deliver(exampleSet);

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(subsetSelector.getParameterTypes());
        // The index defaults to 1 and is limited to the range 1 to Integer.MAX_VALUE; the upper
        // bound against the data is checked in doWork.
        types.add(new ParameterTypeInt(PARAMETER_INDEX, "The index of the example to extract the macro values from.", 1, Integer.MAX_VALUE, 1, false));
        types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
        return types;
    }
}
