/*
 * Routes execution to one of two inner subprocesses, depending on whether the user object on the
 * input port holds at least one of the roles listed in the roles parameter. The input extender
 * mirrors the outer input ports into the inner sources of both subprocesses, and the output
 * extender mirrors the inner sinks of both back to outer outputs, so whichever branch runs sees
 * the same inputs and feeds the same outputs. doWork copies the inputs into the chosen branch,
 * executes it and then copies its results out, in that order.
 */
package com.elnoza.operator.webapp.authentication;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.operator.LicensedOperatorChain;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.MultiInputPortPairExtender;
import com.solrevex.operator.ports.MultiOutputPortPairExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;
import java.util.Set;

/**
 * This operator tests if one of the roles is present in the current user, and executes inner subprocess 1 if the test is successful. Otherwise subprocess2 is executed.
 *
 */
public class BranchOnRoleOperatorChain extends LicensedOperatorChain {

    private static final String PARAMETER_ROLES = "roles";

    /**
     * doWork reads this port unconditionally and calls getRoles on its data, so a
     * WebAuthenticationObject must always be supplied.
     */
    private InputPort userObjectInputPort = getInputPorts().createPort("user object", WebAuthenticationObject.class);

    /**
     * Index 0 is the Then subprocess and index 1 the Else subprocess, matching the names given to
     * super in the constructor; passDataThrough(i) in doWork relies on this order.
     */
    private final MultiOutputPortPairExtender inputExtender = new MultiOutputPortPairExtender("input", getInputPorts(),
            new OutputPorts[] { getSubprocess(0).getInnerSources(), getSubprocess(1).getInnerSources() });

    private final MultiInputPortPairExtender outputExtender = new MultiInputPortPairExtender("output", getOutputPorts(),
            new InputPorts[] { getSubprocess(0).getInnerSinks(), getSubprocess(1).getInnerSinks() });

    public BranchOnRoleOperatorChain(OperatorDescription description) {
        super(description, "Then", "Else");

        inputExtender.start();
        // Meta data flows in rule order: outer inputs to the inner sources, then through the
        // operators of subprocess 0 only, then from the inner sinks to the outer outputs, so the
        // announced output meta data follows the Then branch.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outputExtender.makePassThroughRule());

        outputExtender.start();

    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        WebAuthenticationObject authenticationObject = userObjectInputPort.getData(WebAuthenticationObject.class);
        // The enumeration parameter keeps its list as one string, which is split back into role
        // names here.
        String[] requiredRoles = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ROLES));
        Set<String> roles = authenticationObject.getRoles();

        boolean fullfilsRoles = false;
        // Any single match is enough. Example: required roles admin and editor with user roles
        // {editor} fails the first test, matches the second and takes the Then branch; an empty
        // role list never matches and always takes the Else branch.
        for (String requiredRole : requiredRoles) {
            if (roles.contains(requiredRole)) {
                fullfilsRoles = true;
                break;
            }
        }

        if (fullfilsRoles) {
            inputExtender.passDataThrough(0);
            getSubprocess(0).execute();
            outputExtender.passDataThrough(0);
        } else {
            inputExtender.passDataThrough(1);
            getSubprocess(1).execute();
            outputExtender.passDataThrough(1);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeEnumeration(PARAMETER_ROLES,
                "The user is tested if he fulfils one of the roles listed here. If he has one of the required roles, the condition is true and the 'then' branch is executed. Otherwise the 'else' branch.",
                new ParameterTypeString("role", "The name of the role.", false, false)));

        // Every parameter, including the inherited ones, is marked non-expert, so all of them show
        // in the default parameter view.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

}
