/*
 * Operator without inputs that delivers one new parse specification per run. The scope parameter
 * is split at '/', and each property name is pushed as one context path element, outermost first.
 * At design time a GenerateNewMDRule announces fresh specification meta data on the same port, so
 * operators that follow can be checked before it runs.
 */
package com.elnoza.operator.json.specifications;

import com.elnoza.json.actions.PathElement;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * Creates a new, empty parser specification whose context path is the given scope, so that the
 * properties extracted into it are read inside that scope and each object there makes one row.
 */
public class CreateJSONParseSpecificationOperator extends LicensedOperator {

    /**
     * Property names separated by '/', e.g. "data/items". Empty or unset for the document root.
     */
    private static final String PARAMETER_SCOPE = "scope";

    /**
     * The port is created in the field initializer, before the constructor body adds the meta data
     * rule for it.
     */
    private OutputPort specificationOutputPort = getOutputPorts().createPort("parse specification");

    public CreateJSONParseSpecificationOperator(OperatorDescription description) {
        super(description);

        getTransformer().addRule(new GenerateNewMDRule(specificationOutputPort, new JSONParserSpecificationMetaData()));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        JSONParserSpecificationObject specification = new JSONParserSpecificationObject();
        String scope = getParameterAsString(PARAMETER_SCOPE);
        if (scope != null && !scope.isEmpty()) {
            // Example: "data/items" pushes "data" and then "items". String.split drops trailing
            // empty parts, so "data/" gives only "data", while a leading slash gives an empty
            // first element.
            for (String property : scope.split("/")) {
                specification.pushContextPathElement(new PathElement(property));
            }
        }
        specificationOutputPort.deliver(specification);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The parameter is optional; doWork treats null and empty alike and leaves the context
        // path empty.
        types.add(new ParameterTypeString(PARAMETER_SCOPE,
                "The path of property names, separated by '/', of the objects or array of objects that make one row each. Empty for the document itself.",
                true, false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
