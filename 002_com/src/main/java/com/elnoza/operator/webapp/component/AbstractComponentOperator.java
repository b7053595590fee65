package com.elnoza.operator.webapp.component;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComponentSettingObserver;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link AbstractComponentOperator} is a default {@link ComponentOperator} that will be used
 * to generate simply structured components.<br/>
 * <i>A simply structured component is a component that does not have to store any type of child
 * component within.</i> Each class which extends this current {@link AbstractComponentOperator}
 * should only take care of its generation in the {@link ComponentOperator#generateComponent()}
 * and add the respective parameters to the {@link ComponentOperator}'s parameter types.
 */
public abstract class AbstractComponentOperator extends LicensedOperator implements ComponentOperator {

    /**
     * The {@link #componentOutputPort} of the current operator.
     */
    protected final OutputPort componentOutputPort = this.getOutputPorts().createPort("component");
    /**
     * The observers that are interested in this operator.
     */
    protected final List<ComponentSettingObserver> observers = new ArrayList<>();

    /**
     * Boolean variable defining whether or not the component of the current operator was
     * generated and its observers were informed about its settings.
     */
    protected boolean isEvaluated = false;

    /**
     * @param description
     *            the respective description of the concrete component to be usable within the
     *            toolbox
     */
    public AbstractComponentOperator(OperatorDescription description) {
        super(description);
        // add the generation rule for the ComponentOperatorPort
        this.getTransformer().addGenerationRule(this.componentOutputPort, WebAppComponentObject.class);
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

    @Override
    public final void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "rmx_webapp_builder.license_exceeded_functionality");
        }

        // Reset before generating so observers registered meanwhile are not resolved from an older
        // result.
        this.isEvaluated = false;
        // generate the component, inform the observers and deliver it
        WebAppComponentObject c = this.generateComponent();
        // Observers are resolved before delivery. notifyObservers then sets isEvaluated, and later
        // observers read the delivered component from the port.
        this.notifyObservers(c.getComponentSettings());
        this.componentOutputPort.deliver(c);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        return ComponentOperator.super.getParameterTypes();
    }

    /**
     * A late observer is resolved immediately from the delivered component and also kept for later
     * runs. A UserError while reading the port is only printed.
     */
    @Override
    public void registerObserver(final ComponentSettingObserver observer) {
        // if the component was already evaluated
        if (this.isEvaluated) {
            // use its component settings to correctly assign them to the given observer
            try {
                WebAppComponentObject portData = this.componentOutputPort.getDataOrNull(WebAppComponentObject.class);
                observer.resolve(portData.getComponentSettings());
            } catch (UserError userError) {
                userError.printStackTrace();
            }
        }
        this.observers.add(observer);
    }

    @Override
    public void notifyObservers(AbstractSettingValue value) {
        for (ComponentSettingObserver obs : this.observers) {
            obs.resolve(value);
        }
        this.isEvaluated = true;
    }

    @Override
    public void processFinished() throws OperatorException {
        super.processFinished();
        // Cleared after the process so the next run's observers wait for newly generated settings.
        this.isEvaluated = false;
    }

    @Override
    public void freeMemory() {
        // In debug mode nothing is freed, so generated data stays available for inspection.
        if (this.isDebugMode()) {
            // do nothing... so children are kept for check.
        } else {
            // super chain frees memory... which we normally don't want here for children. We only
            // want it for the actual operator.
            super.freeMemory();
        }
    }
}
