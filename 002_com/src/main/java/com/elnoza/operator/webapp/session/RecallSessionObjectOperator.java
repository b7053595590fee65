/*
 * Reads a named object from the session-object store and delivers it on "object", with a
 * configurable strategy for a missing name. The strategy parameter selects one of three entries in
 * RESOLUTION_STRATEGIES: throw an error, deliver nothing, or load a fallback object from a
 * repository location. In every case that does not throw, inputs on the "through" extender are
 * forwarded afterwards. RememberSessionObjectOperator writes this same store through
 * setSessionObject.
 */
package com.elnoza.operator.webapp.session;

import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.List;

public class RecallSessionObjectOperator extends AbstractSessionOperator {

    /**
     * The order is relied on elsewhere: index 0 is the category default and error case, index 2
     * both selects repository loading in doWork and is the index that shows the default entry
     * parameter.
     */
    String[] RESOLUTION_STRATEGIES = new String[] { "error", "no object", "repository entry" };

    public static final String PARAMETER_OBJECT_NAME = "published_as";

    public static final String PARAMETER_RESOLUTION_STRATEGY = "resolution_strategy";

    public static final String PARAMETER_DEFAULT_OBJECT = "default_object_entry";

    private OutputPort objectOutputPort = getOutputPorts().createPort("object");

    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts());

    public RecallSessionObjectOperator(OperatorDescription description) {
        super(description);
        throughExtender.start();
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(WebAppSession session) throws OperatorException {
        String name = getParameterAsString(PARAMETER_OBJECT_NAME);
        // A stored object is delivered as is, and the strategy parameter is read only when the
        // lookup returns null.
        IOObject object = session.getSessionObject(name);
        if (object != null) {
            objectOutputPort.deliver(object);
        } else {
            String strategy = getParameterAsString(PARAMETER_RESOLUTION_STRATEGY);
            // Strategies are compared by their text, so renaming an array entry changes both the
            // saved parameter value and this match; the "no object" strategy matches neither
            // branch and leaves the object port empty.
            if (strategy.equals(RESOLUTION_STRATEGIES[0])) {
                // error
                throw new UserError(this, "rmx_webapp_builder.unknown_session_object", name);
            } else if (strategy.equals(RESOLUTION_STRATEGIES[2])) {
                // The location string is resolved with this operator as context, which lets a
                // relative path be interpreted against the process.
                RepositoryLocation location = RepositoryLocation.getRepositoryLocation(getParameterAsString(PARAMETER_DEFAULT_OBJECT), this);
                try {
                    Entry entry = location.locateEntry();
                    // A folder or a non-data entry at that location gives a user error that names
                    // the session object, not the repository path.
                    if (!(entry instanceof IOObjectEntry)) {
                        throw new UserError(this, "rmx_webapp_builder.resolving_session_object_ioobject", name);
                    }
                    objectOutputPort.deliver(((IOObjectEntry) entry).retrieveData(null));
                } catch (RepositoryException e) {
                    // Repository failures are wrapped with the session object's name as the
                    // message argument.
                    throw new OperatorException("rmx_webapp_builder.resolving_session_object_failed", e, name);
                }

            }
        }
        // Reached after delivery, after a repository fallback, or with nothing delivered under "no
        // object", so pass-through data flows in every case that does not throw.
        throughExtender.passDataThrough();

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_OBJECT_NAME,
                "The name under which object is remembered in the session of the web app. For multiple views a name of the form View Name::Object Name is suggested.",
                false, true));
        types.add(new ParameterTypeCategory(PARAMETER_RESOLUTION_STRATEGY,
                "Determines what happens when no object with the given name can be found in the session. Either throws an error, "
                        + "does not forward an object which can be used with port collectors or loads a default value from the repository.",
                RESOLUTION_STRATEGIES, 0));
        ParameterType type;
        // The type is captured inline so that the next statement can attach its visibility
        // condition.
        types.add(type = new ParameterTypeRepositoryLocation(PARAMETER_DEFAULT_OBJECT,
                "This entry will be loaded if the session has not a registered entry of this name.", true, false, true));
        // The default entry parameter depends on the strategy, matched against index 2,
        // "repository entry".
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_RESOLUTION_STRATEGY, RESOLUTION_STRATEGIES, true, 2));
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }
}
