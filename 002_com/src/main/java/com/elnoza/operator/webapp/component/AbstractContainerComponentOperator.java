package com.elnoza.operator.webapp.component;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.List;

/**
 * The {@link AbstractContainerComponentOperator} is a complex
 * {@link AbstractComplexComponentOperator} that allows the generation of components that store a
 * list of inner components. Each of the inner sub-processes of the current structure forms a
 * container of child components, and the inner sub-processes can differ in any possible ways.
 */
public abstract class AbstractContainerComponentOperator extends AbstractComplexComponentOperator {

    public AbstractContainerComponentOperator(OperatorDescription description) {
        super(description);
    }

    public AbstractContainerComponentOperator(final OperatorDescription description,
                                              final Class<? extends ResultObjectAdapter> outputPortClass) {
        super(description, outputPortClass);
    }

    @Override
    protected boolean isSupportingMultipleContainers() {
        return true;
    }

    @Override
    protected MetaData getChildPortDesiredMetaData() {
        return new MetaData(WebAppComponentObject.class);
    }

    @Override
    protected int getMinNumberOfChildren() {
        return 0;
    }


    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        // The default component carries the operator's own settings. The container or child list
        // is added to it below.
        WebAppComponentObject componentObject = ComponentOperator.defaultGenerateComponent(this);

        // componentIndex is never reset, so children are numbered across all containers.
        // containerIndex counts only non-empty containers. For example, sub-processes with 2, 0
        // and 3 children give child indices 0 to 4 and container indices 0 and 1.
        int containerIndex = 0, componentIndex = 0;

        ListSettingValue containers = new ListSettingValue();

        // iterate through all containers
        for (ExecutionUnit sub : this.getSubprocesses()) {
            ComplexSettingValue container = new ComplexSettingValue();

            ListSettingValue children = new ListSettingValue();

            Class<? extends IOObject> requiredClass = getChildPortDesiredMetaData().getObjectClass();
            // fill the respective containers
            for (InputPort port : sub.getInnerSinks().getAllPorts()) {
                // Unconnected child ports are skipped rather than treated as an error.
                if (!port.isConnected()) {
                    continue;
                }
                IOObject object = port.getData(IOObject.class);
                // Collections are flattened recursively. Every element must match the required
                // class, otherwise a UserError names the port and the expected type.
                if (object instanceof IOObjectCollection) {
                    IOObjectCollection<?> collection = (IOObjectCollection<?>) object;
                    for (IOObject singleObject : collection.getObjectsRecursive()) {
                        if (requiredClass.isInstance(singleObject)) {
                            // The cast relies on the required class being WebAppComponentObject or
                            // a subclass of it. An override of getChildPortDesiredMetaData has to
                            // keep that.
                            ComplexSettingValue childComponent = ((WebAppComponentObject) singleObject).getComponentSettings();
                            // hence, we need to properly alter its critical settings
                            alterSettingsForEachChild(childComponent, componentIndex++);
                            children.add(childComponent);
                        } else {
                            throw new UserError(this, 156, RendererService.getName(singleObject.getClass()), port.getName(), RendererService.getName(requiredClass));
                        }
                    }
                } else {
                    if (requiredClass.isInstance(object)) {
                        ComplexSettingValue childComponent = ((WebAppComponentObject) object).getComponentSettings();
                        // hence, we need to properly alter its critical settings
                        alterSettingsForEachChild(childComponent, componentIndex++);
                        children.add(childComponent);
                    } else {
                        throw new UserError(this, 156, RendererService.getName(object.getClass()), port.getName(), RendererService.getName(requiredClass));
                    }
                }
            }

            // Containers without children are left out, so the list can be shorter than the number
            // of sub-processes.
            if (!children.isEmpty()) {
                // fill the respective container,
                container.set(this.getChildKey(), children);

                // hence, we need to properly alter its critical settings
                alterSettingsForEachContainer(container, containerIndex++);
                containers.add(container);
            }
        }

        List<AbstractSettingValue> settings = containers.getSettings();
        // With a single container, its children are stored directly under the child key without a
        // container wrapper. If no container has children, an empty list goes under the container
        // key instead.
        if (settings.size() > 0 && !this.isSupportingMultipleContainers()) {
            ComplexSettingValue firstLevel = (ComplexSettingValue) settings.get(0);
            AbstractSettingValue childVal = firstLevel.getSettings().get(this.getChildKey());
            componentObject.getComponentSettings().set(this.getChildKey(), childVal);
        } else {
            componentObject.getComponentSettings().set(this.getContainerKey(), containers);
        }
        return componentObject;
    }

    /**
     * The method allows the generation of custom component entries for the current child that is
     * being handled
     * 
     * @param child
     *            the generated child component
     * @param childIndex
     *            the current index of the child that is being handled
     */
    protected void alterSettingsForEachChild(final AbstractSettingValue child, final int childIndex) {
        // Override by sub-classes to alter each child's settings.
    }

    /**
     * The method allows the generation of custom component entries for the current container that
     * is being handled
     * 
     * @param container
     *            the inner sub-process that is being handled
     * @param containerIndex
     *            the index of the inner sub-process that is being handled
     */
    protected void alterSettingsForEachContainer(final AbstractSettingValue container, final int containerIndex) {
        // Override by sub-classes to alter each container's settings.
    }

}
