/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.Parameters;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.AbstractConfigurator;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The connections defined in the settings, by their registered types: each opens in its type's
 * editor, and its test action runs.
 */
public class ConnectionsView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient MainFrame mainFrame;
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Type", "Name" }, 0) {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(model);
	private final JLabel status = new JLabel(" ");

	public ConnectionsView(MainFrame mainFrame) {
		super(new BorderLayout());
		this.mainFrame = mainFrame;
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton edit = new JButton("Edit");
		edit.addActionListener(e -> edit(table.getSelectedRow()));
		JButton test = new JButton("Test");
		test.addActionListener(e -> test(table.getSelectedRow()));
		buttons.add(edit);
		buttons.add(test);
		buttons.add(status);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Lists the connections of every registered type. */
	public void refresh() {
		model.setRowCount(0);
		for (String typeId : getTypeIds()) {
			for (String name : ConfigurationManager.getInstance().getConfigurableNames(typeId)) {
				model.addRow(new Object[] { typeId, name });
			}
		}
	}

	/** @return the ids of the registered connection types */
	public static Set<String> getTypeIds() {
		Set<String> typeIds = new TreeSet<>(ConfigurationManager.getInstance().getTypeIds());
		for (String typeId : ConnectionAdapterHandler.getTypeIds()) {
			if (!ConfigurationManager.getInstance().hasTypeId(typeId)) {
				ConfigurationManager.getInstance().register(ConnectionAdapterHandler.getHandler(typeId));
			}
			typeIds.add(typeId);
		}
		return typeIds;
	}

	/** @return the row of the connection, or -1 */
	public int getRow(String typeId, String name) {
		for (int row = 0; row < model.getRowCount(); row++) {
			if (model.getValueAt(row, 0).equals(typeId) && model.getValueAt(row, 1).equals(name)) {
				return row;
			}
		}
		return -1;
	}

	public JLabel getStatus() {
		return status;
	}

	private Configurable lookup(int row) throws ConfigurationException {
		return ConfigurationManager.getInstance().lookup((String) model.getValueAt(row, 0), (String) model.getValueAt(row, 1),
				null);
	}

	/** Runs the test action of the connection in the row and shows its result. */
	public void test(int row) {
		if (row < 0) {
			return;
		}
		try {
			TestConfigurableAction action = lookup(row).getTestAction();
			if (action == null) {
				status.setText("This connection has no test");
			} else {
				ActionResult result = action.doWork();
				status.setText(result.getResult() + ": " + result.getMessage());
			}
		} catch (ConfigurationException | RuntimeException e) {
			status.setText("FAILURE: " + e.getMessage());
		}
	}

	/** Writes the connection's parameters into the settings. */
	private static void store(String typeId, String name, Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			ParameterService.setParameterValue(ConfigurationManager.SETTINGS_PREFIX + typeId + "." + name + "." + entry.getKey(),
					entry.getValue());
		}
		ParameterService.saveParameters();
	}

	/**
	 * Opens the editor of the connection in the row: the one registered for its type, else a table
	 * of its type's parameters; OK stores them in the settings.
	 */
	public void edit(int row) {
		if (row < 0) {
			return;
		}
		String typeId = (String) model.getValueAt(row, 0);
		String name = (String) model.getValueAt(row, 1);
		try {
			Configurable configurable = lookup(row);
			ConnectionGUIProvider provider = ConnectionGUIRegistry.INSTANCE.getGUIProvider(typeId);
			if (provider != null) {
				AbstractConnectionGUI editor = provider.edit(mainFrame, new ConnectionInformation(configurable), null, true);
				new ButtonDialog(mainFrame, "edit_connection", ButtonDialog.ModalityType.APPLICATION_MODAL, typeId, name) {

					private static final long serialVersionUID = 1L;

					{
						layoutDefault(new JScrollPane(editor), makeOkButton(), makeCancelButton());
					}

					@Override
					protected void ok() {
						editor.applyChanges();
						store(typeId, name, configurable.getParameters());
						super.ok();
					}
				}.setVisible(true);
				return;
			}
			AbstractConfigurator<? extends Configurable> configurator = ConfigurationManager.getInstance().getAbstractConfigurator(typeId);
			Parameters parameters = new Parameters();
			for (Map.Entry<String, String> entry : configurable.getParameters().entrySet()) {
				parameters.setParameter(entry.getKey(), entry.getValue());
			}
			ParameterTable parameterTable = new ParameterTable();
			parameterTable.show(configurator.getParameterTypes(null), parameters, null);
			new ButtonDialog(mainFrame, "edit_connection", ButtonDialog.ModalityType.APPLICATION_MODAL, typeId, name) {

				private static final long serialVersionUID = 1L;

				{
					layoutDefault(new JScrollPane(parameterTable), makeOkButton(), makeCancelButton());
				}

				@Override
				protected void ok() {
					if (parameterTable.isEditing()) {
						parameterTable.getCellEditor().stopCellEditing();
					}
					store(typeId, name, parameters.asMap());
					super.ok();
				}
			}.setVisible(true);
		} catch (ConfigurationException | RuntimeException e) {
			status.setText("FAILURE: " + e.getMessage());
		}
	}
}
