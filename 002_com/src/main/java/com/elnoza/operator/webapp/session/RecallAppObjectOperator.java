/*
 * Fetches a named object from the session's app-object store, the store PublishAppObjectOperator
 * writes, and delivers it on the "object" port. The "through" extender forwards any connected
 * inputs unchanged, but only when the lookup succeeds. A missing name stops the run with a user
 * error, so no default object is offered, unlike RecallSessionObjectOperator.
 */
package com.elnoza.operator.webapp.session;

import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.util.List;

public class RecallAppObjectOperator extends AbstractSessionOperator {

    public static final String PARAMETER_OBJECT_NAME = "published_as";

    private final OutputPort objectOutputPort         = getOutputPorts().createPort("object");
    private final OneToOneExtender throughExtender    = new OneToOneExtender("through", getInputPorts(), getOutputPorts());

    public RecallAppObjectOperator(OperatorDescription description) {
        super(description);
        // The extender is started before its pass-through rule is added to the transformer, the
        // same order GetSelectedViewOperator reaches through startAndReturn during field
        // initialization.
        throughExtender.start();
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    protected void doWork(WebAppSession session) throws OperatorException {
        String name = getParameterAsString(PARAMETER_OBJECT_NAME);
        IOObject object = session.getAppObject(name);
        // On success the object is delivered before the pass-through data, and on failure neither
        // port receives anything because the error is thrown first.
        if (object != null) {
            objectOutputPort.deliver(object);
            throughExtender.passDataThrough();
        } else {
            throw new UserError(this, "io.retrieve.dashboard.not_possible", name);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The name parameter is built as a ParameterTypeWebAppObject bound to this operator, not
        // as a plain string field.
        types.add(new ParameterTypeWebAppObject(PARAMETER_OBJECT_NAME,
                "The name under which object will be available in the web app. For multiple views a name of the form View Name::Object Name is suggested.", this,
                true));
        // Every parameter, inherited ones included, is taken out of expert mode.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }
}
