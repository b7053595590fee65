package com.elnoza.operator.database.query;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.database.DefineDatabaseQueryOperator;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;

/**
 * Basic class for operators that have an query object input and output port and don't consist out
 * of multiple steps (meaning they can be inserted in a sub process).
 *
 */
public abstract class AbstractQueryBuildingOperator extends LicensedOperator implements DatabaseMetaDataModifier {

	/**
	 * If {@link #needsInput()} returns false this will be null.
	 */
	protected InputPort queryObjectInput;
	protected OutputPort queryObjectOutput;

	protected ArrayList<MetaDataChangeListener> listeners = new ArrayList<>();

	public AbstractQueryBuildingOperator(final OperatorDescription description) {
		super(description);
		// Runs inside the superclass constructor, so an override of needsInput() must not read
		// subclass fields, which are not yet set at that point.
		queryObjectInput = needsInput() ? getInputPorts().createPort("query input", QueryObject.class) : null;
		queryObjectOutput = getOutputPorts().createPort("query output");
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				if (needsInput()) {
					MetaData metaData = queryObjectInput.getMetaData();

					// At design time no previous query metadata exists, so null is passed. A null
					// result falls back to plain QueryObject metadata, so the output port still
					// carries a type.
					MetaData modifiedMetaData = modifyResultingMetaData(metaData, null);
					if (modifiedMetaData != null) {
						modifiedMetaData.addToHistory(queryObjectOutput);
						queryObjectOutput.deliverMD(modifiedMetaData);
					} else {
						queryObjectOutput.deliverMD(new MetaData(QueryObject.class));
					}
				} else {
					// Without an input, whatever the subclass returns is delivered as is,
					// including null.
					queryObjectOutput.deliverMD(modifyResultingMetaData(null, null));
				}
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// The operator must sit somewhere inside a DefineDatabaseQueryOperator. Otherwise it fails
		// before any port is read.
		if (getNest() == null) {
			throw new UserError(this, "database_extension.data_base_operator.no_nest");
		}
		QueryObject queryObject = null;

		if (needsInput()) {
			// doWork receives a clone, not the object held by the upstream port.
			queryObjectOutput.deliver(doWork(queryObjectInput.getData(QueryObject.class).clone()));
		} else {
			queryObjectOutput.deliver(doWork(null));
		}

	}

	@Override
	public void transformMetaData() {
		super.transformMetaData();
		// Listeners are notified only after the transformation rules have delivered the new output
		// metadata.
		notifyMetaDataChange();
	}

	/**
	 * Return true if this operator needs the query metaData output from an earlier operator or
	 * false if it can work by itself.
	 */
	protected boolean needsInput() {
		return true;
	}

	/**
	 * If {@link #needsInput()} returns false the given query object will be null.
	 */
	public abstract QueryObject doWork(QueryObject queryObject) throws OperatorException;

	@Override
	public abstract MetaData modifyResultingMetaData(MetaData inputMetaData, QueryMetaData previousQueryMetaData);

	public DefineDatabaseQueryOperator getNest() {
		// Walks up the parents, stopping before the process root. The nearest enclosing
		// DefineDatabaseQueryOperator wins.
		for (Operator nest = getParent(); nest != null && !(nest instanceof ProcessRootOperator); nest = nest.getParent()) {
			if (nest instanceof DefineDatabaseQueryOperator) {
				return (DefineDatabaseQueryOperator) nest;
			}
		}

		return null;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
	}

}
