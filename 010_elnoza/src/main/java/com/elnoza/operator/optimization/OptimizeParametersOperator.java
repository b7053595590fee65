package com.elnoza.operator.optimization;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.gui.properties.ConfigureParameterOptimizationDialogCreator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeInnerOperator;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeParameterValue;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;

import java.util.LinkedList;
import java.util.List;

/**
 * Operator chain whose "Evaluation Process" subprocess is looped, sequentially or in parallel; the
 * optimized parameter list is edited through the configuration dialog, not shown directly.
 */
public class OptimizeParametersOperator extends ParallelLoopingOperatorChain {

    public static final String PARAMETER_PARAMETERS = "parameters";
    public static final String PARAMETER_VALUES = "values";
    private static final String PARAMETER_OPERATOR_PARAMETER_PAIR = "operator_parameter_pair";
    private static final String PARAMETER_OPERATOR = "operator_name";
    private static final String PARAMETER_PARAMETER = "parameter_name";
    public static final String PARAMETER_ERROR_HANDLING = "error_handling";

    /**
     * ERROR_FAIL and ERROR_IGNORE are positions in this array, so reordering the entries changes
     * what those constants select.
     */
    public static final String[] ERROR_HANDLING_METHOD = { "fail on error", "ignore error" };
    public static final int ERROR_FAIL = 0;
    public static final int ERROR_IGNORE = 1;
    /**
     * Field initializers run after the super constructor, so subprocess 0 already exists and gets
     * an extra inner sink named "performance".
     */
    private InputPort innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance");

    public OptimizeParametersOperator(OperatorDescription description) {
        super(description, "Evaluation Process");
    }

    @Override
    public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        boolean executeParallely = checkParallelizability();
        if (executeParallely) {
            doLoopAsynchronously(inputData);
        } else {
            doLoopSynchronously(inputData);
        }
    }

    private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
    }

    private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {
    }

    private List<IOObject> performIteration() throws OperatorException, UserError {
        getSubprocess(0).execute();
        // Loop data is read and re-delivered only when the loop ports are connected.
        if (loopExtender.isConnected()) {
            loopExtender.deliver(loopExtender.getData(IOObject.class));
        }
        return outputExtender.getData(IOObject.class);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        // Added first so the dialog button heads the parameter list; not expert, so it shows in
        // the basic view.
        ParameterType type = new ParameterTypeConfiguration(ConfigureParameterOptimizationDialogCreator.class, this);
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeList(PARAMETER_PARAMETERS, "The parameters.", new ParameterTypeTupel(PARAMETER_OPERATOR_PARAMETER_PAIR,
                "The operator and it's parameter",
                new ParameterType[] { new ParameterTypeInnerOperator(PARAMETER_OPERATOR, "The operator."),
                        new ParameterTypeString(PARAMETER_PARAMETER, "The parameter.") }),
                new ParameterTypeParameterValue(PARAMETER_VALUES, "The value specifications for the parameters."));
        // Hidden because the list is meant to be filled by the configuration dialog above.
        type.setHidden(true);
        types.add(type);

        // Defaults to "fail on error"; the final false keeps it out of the expert-only set.
        type = new ParameterTypeCategory(PARAMETER_ERROR_HANDLING,
                "This selects the method for handling errors occuring during the execution of the inner process.", ERROR_HANDLING_METHOD, ERROR_FAIL, false);
        types.add(type);

        // Own parameters come before the inherited ones.
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
