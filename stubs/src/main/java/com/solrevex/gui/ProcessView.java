/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.ProcessStorageListener;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.gui.metadata.MetaDataRendererFactoryRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The operators of the process shown in the main window, the parameters of the one selected, and
 * a button that runs the process on its inputs and shows the results.
 */
public class ProcessView extends JPanel implements ProcessStorageListener {

	private static final long serialVersionUID = 1L;

	private final transient MainFrame mainFrame;
	private final DefaultListModel<Operator> operators = new DefaultListModel<>();
	private final JList<Operator> operatorList = new JList<>(operators);
	private final ParameterTable parameterTable = new ParameterTable();
	private final JButton runButton = new JButton("Run");
	private final JLabel status = new JLabel(" ");
	private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	private transient IOContainer inputs = new IOContainer();
	private final DefaultListModel<OutputPort> ports = new DefaultListModel<>();
	private final JList<OutputPort> portList = new JList<>(ports);
	private final JPanel metaDataView = new JPanel(new BorderLayout());

	public ProcessView(MainFrame mainFrame) {
		super(new BorderLayout());
		this.mainFrame = mainFrame;
		operatorList.setCellRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
					boolean focused) {
				Operator operator = (Operator) value;
				return super.getListCellRendererComponent(list, operator.getName() + " (" + operator.getClass().getSimpleName() + ")",
						index, selected, focused);
			}
		});
		operatorList.addListSelectionListener(e -> {
			parameterTable.setOperator(operatorList.getSelectedValue());
			showPorts(operatorList.getSelectedValue());
			mainFrame.getProcessPanel().getProcessRenderer().getModel().setSelectedOperators(operatorList.getSelectedValuesList());
		});
		portList.addListSelectionListener(e -> showMetaData(portList.getSelectedValue()));
		JSplitPane ports = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(portList), metaDataView);
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(parameterTable), ports);
		right.setResizeWeight(0.7);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(operatorList), right), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		actions.add(runButton);
		south.add(actions, BorderLayout.WEST);
		south.add(status, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		runButton.addActionListener(e -> run());
	}

	/**
	 * Lists the output ports of the operator, their meta data first propagated through the
	 * process in order.
	 */
	private void showPorts(Operator operator) {
		ports.clear();
		if (operator != null && mainFrame.getProcess() != null) {
			Launcher.transformMetaData(mainFrame.getProcess());
			ports.addAll(operator.getOutputPorts().getAllPorts());
		}
	}

	/** Shows the meta data of the port as its tool tip does: the registered renderer, else its text. */
	private void showMetaData(OutputPort port) {
		metaDataView.removeAll();
		MetaData metaData = port == null ? null : port.getMetaData();
		Component renderer = metaData == null ? null : MetaDataRendererFactoryRegistry.getInstance().createRenderer(metaData);
		metaDataView.add(renderer != null ? new JScrollPane(renderer) : new JLabel(metaData == null ? "" : metaData.toString()));
		metaDataView.revalidate();
		metaDataView.repaint();
	}

	/** Selects the output port of that name of the selected operator, showing its meta data. */
	public void selectPort(String name) {
		for (int i = 0; i < ports.size(); i++) {
			if (ports.get(i).getName().equals(name)) {
				portList.setSelectedIndex(i);
			}
		}
	}

	public JPanel getMetaDataView() {
		return metaDataView;
	}

	/** Adds a button for the action on the selected operators next to the Run button. */
	public JButton addAction(Action action) {
		JButton button = new JButton(action);
		actions.add(button);
		return button;
	}

	/** Selects the operators of those names. */
	public void selectOperators(String... names) {
		List<Integer> indices = new ArrayList<>();
		for (String name : names) {
			for (int i = 0; i < operators.size(); i++) {
				if (operators.get(i).getName().equals(name)) {
					indices.add(i);
				}
			}
		}
		operatorList.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The inputs the process runs on. */
	public void setInputs(IOContainer inputs) {
		this.inputs = inputs;
	}

	@Override
	public void opened(Process process) {
		operators.clear();
		if (process != null) {
			operators.addAll(process.getAllOperators());
			operatorList.setSelectedIndex(0);
		}
	}

	@Override
	public void stored(Process process) {}

	/** Selects the operator of that name; @return false where the process has none */
	public boolean selectOperator(String name) {
		for (int i = 0; i < operators.size(); i++) {
			if (operators.get(i).getName().equals(name)) {
				operatorList.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	public ParameterTable getParameterTable() {
		return parameterTable;
	}

	public JLabel getStatus() {
		return status;
	}

	/** Runs the process and shows its results, or the error in the status line. */
	public void run() {
		Process process = mainFrame.getProcess();
		if (process == null) {
			return;
		}
		try {
			Launcher.transformMetaData(process);
			IOContainer results = process.run(inputs);
			status.setText("Process finished");
			mainFrame.getResultDisplay().showData(results, "Process finished");
		} catch (OperatorException | RuntimeException e) {
			status.setText("Error: " + e.getMessage());
		}
	}
}
