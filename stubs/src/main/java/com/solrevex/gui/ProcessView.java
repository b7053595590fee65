/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.ProcessStorageListener;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.awt.BorderLayout;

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
	private transient IOContainer inputs = new IOContainer();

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
		operatorList.addListSelectionListener(e -> parameterTable.setOperator(operatorList.getSelectedValue()));
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(operatorList), new JScrollPane(parameterTable)),
				BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(runButton, BorderLayout.WEST);
		south.add(status, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		runButton.addActionListener(e -> run());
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

	public JButton getRunButton() {
		return runButton;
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
			IOContainer results = process.run(inputs);
			status.setText("Process finished");
			mainFrame.getResultDisplay().showData(results, "Process finished");
		} catch (OperatorException | RuntimeException e) {
			status.setText("Error: " + e.getMessage());
		}
	}
}
