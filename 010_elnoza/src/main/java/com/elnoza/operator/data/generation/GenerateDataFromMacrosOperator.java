/*
 * Turns the process's macros into an example set in one of two layouts, chosen by the mode
 * parameter. Mode 0 gives a single example with one polynominal attribute per macro, and the other
 * mode gives one example per macro with Macro and Value attributes. The metadata rule built in the
 * constructor predicts that layout before execution, while doWork builds the data at run time from
 * the process's MacroHandler. Predefined macros can be filtered out by name through a set filled
 * before either layout is built. Work is refused with a user error when the operator is not
 * licensed.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.MacroHandler;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the macros and exports them as data.
 * 
 */
public class GenerateDataFromMacrosOperator extends LicensedOperator {

    /**
     * The position in this array is the mode value: 0 is the single-example layout and 1 is the
     * macro/value pair layout.
     */
    public static final String[] MODES                        = { "1 Example, n Attributes", "n Examples, 2 Attributes" };

    public static final String   PARAMETER_MODE               = "mode";
    public static final String   PARAMETER_EXCLUDE_PREDEFINED_MACROS = "exclude_predefined_macros";

    private OutputPort           exampleSetOutputPort         = getOutputPorts().createPort("example set output");

    public GenerateDataFromMacrosOperator(final OperatorDescription description) {
        super(description);

        // Macro names are only known at run time, so mode 0 can only mark the attributes as a
        // superset, while the pair layout declares its two fixed columns exactly.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                try {
                    int mode = getParameterAsInt(PARAMETER_MODE);
                    if (mode == 0) {
                        unmodifiedMetaData.attributesAreSuperset();
                    } else {
                        unmodifiedMetaData.addAttribute(new AttributeMetaData("Macro", Ontology.POLYNOMINAL));
                        unmodifiedMetaData.addAttribute(new AttributeMetaData("Value", Ontology.POLYNOMINAL));
                    }
                } catch (UndefinedParameterError e) {
                    // ignore
                }
                // This is also reached when the mode parameter is undefined, and in that case no
                // attributes are added.
                return unmodifiedMetaData;
            };

        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Unlicensed runs fail here, before any macro is read.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // The set stays empty when the exclude option is off, so the contains checks below then
        // let every macro through.
        HashSet<String> predefinedMacrosSet = new HashSet<String>();
        MacroHandler macroHandler = getProcess().getMacroHandler();
        // get predefined macros for filtering
        if (getParameterAsBoolean(PARAMETER_EXCLUDE_PREDEFINED_MACROS)) {
            for (String predefinedMacro : macroHandler.getAllPredefinedMacros()) {
                predefinedMacrosSet.add(predefinedMacro);
            }
        }
        // Mode 0 walks the names twice, so it fetches a fresh iterator for its second pass.
        Iterator<String> iterator = macroHandler.getDefinedMacroNames();
        // generate exampleset based on mode
        if (getParameterAsInt(PARAMETER_MODE) == 0) {
            // The LinkedHashMap keeps the macro order as the attribute order, and the first letter
            // of each name is upper-cased, e.g. macro 'count' becomes attribute 'Count'.
            Map<String, Integer> attributes = new LinkedHashMap<String, Integer>();
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro)) {
                    attributes.put(macro.substring(0, 1).toUpperCase() + macro.substring(1), Ontology.POLYNOMINAL);
                }
            }
            // All columns must exist before values are set, so the first pass collects the names
            // and this second pass fills the one row.
            ExampleSetCreator creator = new ExampleSetCreator(attributes);
            iterator = macroHandler.getDefinedMacroNames();
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro)) {
                    // The key has to be built the same way as in the first pass, or it will not
                    // match a declared column.
                    creator.setValue(macro.substring(0, 1).toUpperCase() + macro.substring(1), macroHandler.getMacro(macro));
                }
            }
            // This single commit yields the one example, and it happens even when no macro
            // survives the filter.
            creator.commit();
            exampleSetOutputPort.deliver(creator.finish());
        } else {
            // In the pair layout each surviving macro becomes its own row, committed inside the
            // loop; with no macros left the set has no rows.
            ExampleSetCreator creator = new ExampleSetCreator(new String[] { "Macro", "Value" },
                    new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL });
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro)) {
                    creator.setValue("Macro", macro);
                    creator.setValue("Value", macroHandler.getMacro(macro));
                    creator.commit();
                }
            }
            exampleSetOutputPort.deliver(creator.finish());
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Default 0 selects the single-example layout.
        types.add(new ParameterTypeCategory(PARAMETER_MODE, "Select how the macros should be returned.", MODES, 0));
        // Defaults to true, so predefined macros are dropped unless the user unchecks this.
        types.add(new ParameterTypeBoolean(PARAMETER_EXCLUDE_PREDEFINED_MACROS, "If checked, predefined macros will not be part of the result.", true));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
