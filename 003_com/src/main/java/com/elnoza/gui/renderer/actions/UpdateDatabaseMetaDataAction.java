/*
 * Swing action that forces an immediate metadata refresh for the connection configurable of the
 * provider it was built with. It builds a connection update task from the provider's configurable
 * name and hands it to the shared MetaDataUpdater, passing the provider as the operator.
 */
package com.elnoza.gui.renderer.actions;

import com.elnoza.database.MetaDataUpdater;
import com.elnoza.database.tasks.AbstractMetaDataUpdateTask;
import com.elnoza.database.tasks.ConnectionMetaDataUpdateTask;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.awt.event.ActionEvent;

/**
 * {@link Action} to allow the user to update the MetaData of a Database Connection.
 */
public class UpdateDatabaseMetaDataAction extends ResourceAction {

	private static final long serialVersionUID = -3046818844666115156L;
	private ConnectionProvider op;

	public UpdateDatabaseMetaDataAction(boolean smallIcon, String key, ConnectionProvider op, Object... objects) {
		super(smallIcon, key, objects);
		this.op = op;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object value = e.getSource();

		// Only events whose source is a String start an update; any other source is ignored.
		if (value instanceof String) {
			String configurableKey = (String) value;
			try {
				AbstractMetaDataUpdateTask newTask = new ConnectionMetaDataUpdateTask(op.getConfigurableName());
				// The cast requires the provider given to the constructor to also be an Operator,
				// or this throws ClassCastException.
				MetaDataUpdater.getInstance().forceUpdateNow(newTask, null, (Operator) op);
			} catch (OperatorException e1) {
			}
		}
	}

}
