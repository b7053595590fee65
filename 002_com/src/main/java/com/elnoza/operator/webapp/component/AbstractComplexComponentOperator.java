package com.elnoza.operator.webapp.component;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComponentSettingObserver;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.metadata.SubprocessesTransformationRule;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.MultiOutputPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link AbstractComplexComponentOperator} is a complex {@link ComponentOperator} that allows
 * the generation of very complex structures, where the generated component stores a list of inner
 * components collected from its inner sub-processes.
 * <p>
 * Each class which extends this current {@link AbstractComplexComponentOperator} defines whether
 * multiple inner sub-processes (containers) are supported, the keys under which the containers and
 * their children are stored and the minimum number of children of each inner sub-process.
 */
public abstract class AbstractComplexComponentOperator extends LicensedOperatorChain implements ComponentOperator {

    /**
     * Defines the name of the container key of the current operator.
     *
     * @return the name of the container key of the current operator
     */
    protected abstract String getContainerKey();

    /**
     * Defines the name of the inner sub-process structure
     *
     * @return the inner sub-process name
     */
    protected abstract String getContainerSubprocessName();

    /**
     * Defines the name of the inner components
     *
     * @return the name of the inner components
     */
    protected abstract String getChildKey();

    /**
     * Defines the name of the child port.
     * 
     * @return the child port name
     */
    protected abstract String getChildPortName();

    /**
     * @return {@code true} if multiple sub-processes should be supported, {@code false} otherwise.
     */
    protected abstract boolean isSupportingMultipleContainers();

    /**
     * @return the desired meta data of the child ports of each inner sub-process
     */
    protected MetaData getChildPortDesiredMetaData() {
        return new MetaData(WebAppComponentObject.class);
    }

    /**
     * Returns the minimum number of required children for each inner sub-process
     *
     * @return the minimum number of children
     */
    protected abstract int getMinNumberOfChildren();

    /**
     * Starts with no output port groups. addSubprocess adds one group of inner source ports per
     * sub-process, so group indices follow sub-process indices.
     */
    protected final MultiOutputPortPairExtender inputExtender = new MultiOutputPortPairExtender("input", this.getInputPorts(), new OutputPorts[0]);
    protected final OutputPort componentOutputPort = this.getOutputPorts().createPort("component");
    protected final List<ComponentSettingObserver> observers = new ArrayList<>();
    protected boolean isEvaluated = false;

    /**
     * @param description
     *            the respective description of the concrete component to be usable within the
     *            toolbox
     */
    public AbstractComplexComponentOperator(OperatorDescription description) {
        this(description, WebAppComponentObject.class);
    }

    /**
     * @param description
     *            the respective description of the concrete component to be usable within the
     *            toolbox
     * @param outputPortClass
     *            an extension of the current {@link ResultObjectAdapter} class.
     */
    public AbstractComplexComponentOperator(OperatorDescription description,
                                            final Class<? extends ResultObjectAdapter> outputPortClass) {
        super(description);
        // The extender is started before the first sub-process is added, because addSubprocess
        // registers that sub-process's inner sources with it.
        this.inputExtender.start();
        // The operator begins with one sub-process at index 0. Further ones arrive through
        // addSubprocess, which also creates their pass-through and child ports.
        this.addSubprocess(0);
        // add rule for pass through
        this.getTransformer().addRule(this.inputExtender.makePassThroughRule());
        // add rule for subprocess
        this.getTransformer().addRule(new SubprocessesTransformationRule(this));
        // add rule for component
        this.getTransformer().addGenerationRule(this.componentOutputPort, outputPortClass);
    }

    /**
     * Generates a component object which will contain all the necessary settings for a Component to
     * be initialized and rendered in the web-app via the SolreVex Graphics Engine.
     * 
     * @return the {@link WebAppComponentObject} of the current operator.
     * @throws OperatorException
     *             if an extension of the current class is thrown by the IO-mapping
     */
    @Override
    public abstract WebAppComponentObject generateComponent() throws OperatorException;

    @Override
    public final ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

    @Override
    public void doWork(final boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "rmx_webapp_builder.license_exceeded_functionality");
        }
        // Resetting here makes observers registered during this run get queued for the new result.
        // Otherwise they would be resolved from the component delivered by an earlier run.
        this.isEvaluated = false;
        // pass the input through to the inner sub-processes
        this.inputExtender.passDataThrough();

        // All sub-processes run in index order before generateComponent, so the inner sinks of
        // every container hold data when the component is built.
        for (ExecutionUnit subprocess : this.getSubprocesses()) {
            subprocess.execute();
        }

        WebAppComponentObject componentObject = this.generateComponent();
        // Observers are resolved before delivery. notifyObservers also sets isEvaluated, after
        // which registerObserver reads the settings from componentOutputPort.
        this.notifyObservers(componentObject.getComponentSettings());
        this.componentOutputPort.deliver(componentObject);
    }

    /**
     * @see ComponentOperator#getParameterTypes()
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        return ComponentOperator.super.getParameterTypes();
    }

    /**
     * Returns the {@link WebAppComponentObject} of the operator that is connected to the current
     * port. If the port holds no data yet, the connected operator to the specific port is called to
     * complete its work first. It will throw an exception whenever the requested port is not
     * connected.
     *
     * @param portName
     *            the name of the "component"-port that the {@link WebAppComponentObject} or the
     *            connected operator are requested from
     * @param subprocessIndex
     *            the index of the sub-process
     * @return the requested {@link WebAppComponentObject}
     * @throws OperatorException
     *             whenever the port is not connected
     */
    public WebAppComponentObject getInnerComponentObjectByPortName(final String portName, final int subprocessIndex) throws OperatorException {
        final InputPort port = this.getSubprocess(subprocessIndex).getInnerSinks().getPortByName(portName);
        if (!port.isConnected()) {
            throw new UserError(this, 149, port.getName());
        }
        // An empty sink does not mean an error yet. The inner operator feeding it may simply not
        // have run.
        WebAppComponentObject portData = port.getDataOrNull(WebAppComponentObject.class);
        if (portData == null) {
            // evaluate the connected operator
            Operator owner = getInnerOperatorConnectedToPort(portName, subprocessIndex);
            // Runs the connected inner operator directly so its component exists. The retry uses
            // getData rather than getDataOrNull, so a port that is still empty is not returned as
            // null.
            owner.doWork();
            // re-try to fetch component
            portData = port.getData(WebAppComponentObject.class);
        }
        return portData;
    }

    /**
     * Returns the inner operator that is connected to the current port.
     *
     * @param portName
     *            the name of the "component"-port that is requested from
     * @param subprocessIndex
     *            the index of the sub-process
     * @return the requested connected operator
     * @throws UserError
     *             whenever the port is not connected
     */
    public Operator getInnerOperatorConnectedToPort(final String portName, final int subprocessIndex) throws UserError {
        final InputPort port = this.getSubprocess(subprocessIndex).getInnerSinks().getPortByName(portName);
        if (!port.isConnected()) {
            throw new UserError(this, 149, port.getName());
        }
        // Walks from the connected output port to its port owner to reach the inner operator that
        // feeds this sink.
        return port.getSource().getPorts().getOwner().getOperator();
    }

    /**
     * A late observer is resolved at once with the settings already delivered, and is still added
     * so later runs resolve it again. A UserError while reading the port is only printed, and the
     * observer is still registered.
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
        // Observers are resolved in registration order. isEvaluated becomes true only after all of
        // them received the value.
        for (ComponentSettingObserver obs : this.observers) {
            obs.resolve(value);
        }
        this.isEvaluated = true;
    }

    public final boolean areSubprocessesExtendable() {
        // Whether sub-processes can be added or removed follows directly from
        // isSupportingMultipleContainers.
        return this.isSupportingMultipleContainers();
    }

    protected final ExecutionUnit createSubprocess(int index) {
        // The index is not used here. Every new sub-process gets the base name, and
        // normalizeSubprocessNames numbers it once it is in place.
        return new ExecutionUnit(this, getContainerSubprocessName());
    }

    @Override
    public final ExecutionUnit addSubprocess(int index) {
        ExecutionUnit newProcess = super.addSubprocess(index);
        // add the pass-through input ports for the new sub-process
        inputExtender.addMultiPorts(newProcess.getInnerSources(), index);

        // Each sub-process gets its own extender of child sink ports, which keeps at least
        // getMinNumberOfChildren ports.
        InputPortExtender extender = new InputPortExtender(this.getChildPortName(), newProcess.getInnerSinks(),
                getChildPortDesiredMetaData(), getMinNumberOfChildren());
        extender.start();

        // Inserting in the middle shifts later positions, so all names are renumbered after each
        // insertion.
        normalizeSubprocessNames();
        return newProcess;
    }

    @Override
    public final ExecutionUnit removeSubprocess(int index) {
        ExecutionUnit oldProcess = super.removeSubprocess(index);
        // Drops the matching pass-through group so the remaining groups stay aligned with the
        // remaining sub-process indices.
        inputExtender.removeMultiPorts(index);
        normalizeSubprocessNames();
        return oldProcess;
    }

    /**
     * Renames all sub processes from 1 to n while keeping their order.
     */
    private void normalizeSubprocessNames() {
        for (int i = 0; i < getNumberOfSubprocesses(); i++) {
            // For example, with base name "X" and three sub-processes, multiple containers give "X
            // 1", "X 2", "X 3". Otherwise every sub-process takes plain "X".
            getSubprocess(i).setName(isSupportingMultipleContainers() ? getContainerSubprocessName() + " " + (i + 1) : getContainerSubprocessName());
        }
    }

    @Override
    public void processFinished() throws OperatorException {
        super.processFinished();
        // Cleared after the process so observers registered in the next run wait for fresh
        // settings.
        this.isEvaluated = false;
    }

    @Override
    public void freeMemory() {
        // In debug mode memory is kept so the data of inner children can still be inspected after
        // the run.
        if (this.isDebugMode()) {
            // do nothing... so children are kept for check.
        } else {
            // super chain frees memory... which we normally don't want here for children. We only
            // want it for the actual operator.
            super.freeMemory();
        }
    }
}
