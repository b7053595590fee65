/*
 * Forwards each object arriving at a "through" input to its paired output unchanged, and a
 * pass-through rule mirrors this for metadata.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;

public class DetermineOrderOperator extends LicensedOperator {

    public DetermineOrderOperator(OperatorDescription description) {
        super(description);
        throughExtender.start();
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    /**
     * The field is initialized before the constructor body runs, so start() and the rule in the
     * constructor can use it.
     */
    private PortPairExtender throughExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        throughExtender.passDataThrough();
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
