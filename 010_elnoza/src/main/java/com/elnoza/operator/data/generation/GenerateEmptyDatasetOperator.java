/*
 * Builds an example set with no rows, whose attributes come from a user-defined list of name and
 * value-type pairs. The constructor's metadata rule declares those attributes ahead of execution.
 * doWork resolves each type name to an Ontology value type and hands the names and types to
 * ExampleSetCreator without committing any row.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

public class GenerateEmptyDatasetOperator extends LicensedOperator {


    public static final String PARAMETER_NAME_VALUETYPE = "attributes";

    public static final String PARAMETER_NAME = "name";
    public static final String PARAMETER_VALUETYPE = "value_type";
    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");

    public GenerateEmptyDatasetOperator(final OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                try {

                    // Each list entry is a pair: index 0 holds the attribute name and index 1 the
                    // value type name, mapped through Ontology.ATTRIBUTE_VALUE_TYPE.
                    List<String[]> list = getParameterList(PARAMETER_NAME_VALUETYPE);
                    for (String[] tupel : list) {
                        unmodifiedMetaData.addAttribute(
                                new AttributeMetaData(tupel[0], Ontology.ATTRIBUTE_VALUE_TYPE.mapName(tupel[1])));
                    }

                } catch (UndefinedParameterError e) {
                    // ignore
                }

                // If the list parameter is undefined, the metadata goes out with no added
                // attributes.
                return unmodifiedMetaData;
            }

        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        List<String[]> list =  getParameterList(PARAMETER_NAME_VALUETYPE);
        // names and types are parallel arrays indexed by list position and filled through the
        // counter i.
        String[] names=new String[list.size()];
        int[] types=new int[list.size()];
        int i=0;
        for (String[] tupel : list) {
            names[i]=tupel[0];
            types[i] = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(tupel[1]);
            // mapName yields -1 for a type name it does not know, and that aborts with user error
            // 112, which carries the offending name.
            if (types[i] == -1) {
                throw new UserError(this, 112, tupel[1]);
            }
            i++;
        }
        // No commit is made, so the delivered set has the declared columns and zero examples; an
        // empty list gives a set with neither.
        ExampleSetCreator creator = new ExampleSetCreator(names, types);
        exampleSetOutputPort.deliver(creator.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Each entry pairs a free-text name with a value type chosen from
        // Ontology.VALUE_TYPE_NAMES, with polynominal preselected.
        ParameterTypeList type = new ParameterTypeList(PARAMETER_NAME_VALUETYPE, "You can define whether attributes of which types are in the empty example set.",
                new ParameterTypeString(PARAMETER_NAME, "The name of the attributes"),
                new ParameterTypeCategory(PARAMETER_VALUETYPE, "The valuetype of the newly created attribute" ,Ontology.VALUE_TYPE_NAMES, Ontology.POLYNOMINAL));
        // Marked as not expert, so the list is not treated as an expert-only parameter.
        type.setExpert(false);
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
