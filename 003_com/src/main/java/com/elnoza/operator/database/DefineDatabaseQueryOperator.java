/*
 * Wraps a subprocess that builds a QueryObject and delivers it at the outer ports, together with
 * any data passed through. inputExtender copies the outer inputs into the subprocess and
 * outputExtender copies the inner sinks out. The query object arrives on its own inner sink and is
 * forwarded to a matching outer output. The overridden doWork(boolean) obtains no connection. For
 * the operators inside, this chain is a ConnectionProvider ancestor whose connection name they
 * resolve.
 */
package com.elnoza.operator.database;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.operator.database.transactional.StartTransactionOperatorChain;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.elnoza.process.ports.CollectingOneToOneExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Operator that defines a database query in its subprocess and delivers the resulting
 * {@link QueryObject}. It acts as {@link ConnectionProvider} for the operators inside.
 */
public class DefineDatabaseQueryOperator extends AbstractTransactionalOperatorChain {

    /**
     * Field initializers run after the superclass constructor, so subprocess 0, created from the
     * name passed to super, already exists here.
     */
    private final OneToOneExtender inputExtender = new OneToOneExtender("in", this.getInputPorts(), getSubprocess(0).getInnerSources());
    private final CollectingOneToOneExtender outputExtender =
            new CollectingOneToOneExtender("out", getSubprocess(0).getInnerSinks(), this.getOutputPorts());
    /**
     * Inner sink that receives the QueryObject built inside the subprocess.
     */
    private InputPort queryObjectSink = this.getSubprocess(0).getInnerSinks().createPort("query object");
    private OutputPort queryObjectOutput = this.getOutputPorts().createPort("query object");

    public DefineDatabaseQueryOperator(OperatorDescription description) {
        super(description, "Create Query");
        inputExtender.start();
        outputExtender.start();
        // Requires QueryObject metadata at the inner query sink.
        queryObjectSink.addPrecondition(new SimplePrecondition(queryObjectSink, new MetaData(QueryObject.class)));

        // The rules run in order: outer inputs into the subprocess, through the subprocess, out to
        // the outer outputs, and then the query object metadata, so the last rule sees metadata
        // the subprocess produced.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outputExtender.makePassThroughRule());
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                MetaData metaData = queryObjectSink.getMetaData();
                // A QueryMetaData is forwarded as it is; any other or missing metadata falls back
                // to a plain QueryObject description.
                if (metaData != null && metaData instanceof QueryMetaData) {
                    QueryMetaData dbMetaData = (QueryMetaData) metaData;
                    queryObjectOutput.deliverMD(dbMetaData);
                } else {
                    queryObjectOutput.deliverMD(new MetaData(QueryObject.class));
                }
            }
        });

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        outputExtender.reset();
        inputExtender.passDataThrough();
        this.getSubprocess(0).execute();
        QueryObject queryObject = queryObjectSink.getData(QueryObject.class);
        queryObjectOutput.deliver(queryObject);
    }

    @Override
    public void doWork(Connection connection, boolean isCommitHandledExternally) throws OperatorException, SQLException {
        // empty, as the method is not intended to be called.
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Added to whatever the superclass contributes; every parameter is then marked non-expert.
        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONFIGURABLE, "Please select a Connection.", "sql_connection");
        type.setExpert(false);
        type.registerDependencyCondition(new ChildOperatorParameterCondition(this, StartTransactionOperatorChain.class, false, true));
        types.add(type);
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
    }

    @Override
    public String getConfigurableName() throws OperatorException {
        OperatorChain parent = this.getParent();
        while (parent != null) {
            if (parent instanceof ConnectionProvider) {
                return ((ConnectionProvider) parent).getConfigurableName();
            } else {
                parent = parent.getParent();
            }
        }
        return getParameterAsString(PARAMETER_CONFIGURABLE);
    }

}
