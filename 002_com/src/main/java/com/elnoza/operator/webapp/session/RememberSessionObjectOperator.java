/*
 * Stores the object on its input port in the session-object store under a configured name and
 * delivers the same object on "through", with metadata passed through at design time. It shares
 * the parameter key "publish_as" with PublishAppObjectOperator but calls setSessionObject, not
 * setAppObject, so RecallSessionObjectOperator reads its objects back and RecallAppObjectOperator
 * does not.
 */
package com.elnoza.operator.webapp.session;

import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public class RememberSessionObjectOperator extends AbstractSessionOperator {

    public static final String PARAMETER_OBJECT_NAME = "publish_as";

    private InputPort objectInputPort = getInputPorts().createPort("object", new MetaData());
    private OutputPort throughPort = getOutputPorts().createPort("through");

    public RememberSessionObjectOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(objectInputPort, throughPort);
    }

    @Override
    protected void doWork(WebAppSession session) throws OperatorException {
        IOObject object = objectInputPort.getData(IOObject.class);
        // The object is stored before it is delivered, so any later RecallSessionObjectOperator
        // with the same name in this session finds it.
        session.setSessionObject(getParameterAsString(PARAMETER_OBJECT_NAME), object);
        throughPort.deliver(object);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_OBJECT_NAME,
                "The name under which object will be stored in the session. For multiple views a name of the form ViewName::Object Name is suggested.", false,
                true));

        // All parameters, inherited ones included, are shown outside expert mode.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }
}
