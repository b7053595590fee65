/*
 * Shows the result of a QueryObject's database query in a panel. A toolbar row (store button,
 * progress bar, text field, limit checkbox) is laid out with GridBagLayout in the north, and a
 * DataViewer with the rows fills the centre. getExampleSet reserves a pooled connection for the
 * query's configurable name, reads through DatabaseExampleSetCreator and returns null when the
 * query fails. The store action, the background view loader and getDataTable all obtain their data
 * through getExampleSet. Pressing Enter in the text field clears the centre and starts the loader
 * thread.
 */
package com.elnoza.gui.renderer;

import com.elnoza.database.ConnectionPoolManager;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.tools.database.DatabaseExampleSetCreator;
import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.StoreInRepositoryAction;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.gui.tools.ExtendedJTextField;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.report.Reportable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This Renderer renders the {@link QueryObject} to a new {@link DataViewer}. It fires the database
 * query and configures the {@link DataTableExampleSetAdapter}.
 * 
 *
 */
public class QueryObjectTableRenderer extends AbstractDataTableTableRenderer implements Reportable {
	static final String PARAMETER_LIMIT = "limit";
	static final String PARAMETER_ENABLE_LIMIT = "enable_limit";

	@Override
	public String getName() {
		return "Database Query";
	}

	@Override
	public boolean isAutoresize() {
		return false;
	}

	/**
	 * Returns the renderer itself, which implements Reportable, rather than building a separate
	 * report object.
	 */
	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return this;
	}

	@Override
	public Component getVisualizationComponent(final Object renderable, IOContainer ioContainer) {
		// getExampleSet and the text-field listener both use this bar, switching it to
		// indeterminate mode while a query runs.
		final JProgressBar progressBar = new JProgressBar();

		final JPanel queryObjectDataView = new JPanel(new BorderLayout());
		queryObjectDataView.setOpaque(false);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gridConstrains = new GridBagConstraints();

		final JPanel queryConfiguration = new JPanel();
		queryConfiguration.setOpaque(true);
		queryConfiguration.setLayout(layout);

		// north-west component
		gridConstrains.fill = GridBagConstraints.FIRST_LINE_START;
		// The single constraints object is reused for every component, so each section overwrites
		// only some fields and the rest carry over from the previous component.
		gridConstrains.gridx = 0;
		gridConstrains.gridy = 0;
		StoreInRepositoryAction store = new StoreInRepositoryAction(getExampleSet(renderable, progressBar));
		JButton storeButton = new JButton(store);
		if (getExampleSet(renderable, progressBar) == null) {
			storeButton.setEnabled(false);
		}
		layout.setConstraints(storeButton, gridConstrains);
		queryConfiguration.add(storeButton, gridConstrains);

		// west component
		progressBar.setStringPainted(false);
		progressBar.setEnabled(false);
		progressBar.setFont(progressBar.getFont().deriveFont(0.8f));
		gridConstrains.fill = GridBagConstraints.HORIZONTAL;
		// The progress bar takes columns 1–2 with weightx 1, so it shares any extra width, and the
		// inset adds a 5-pixel gap to its left.
		gridConstrains.gridx = 1;
		gridConstrains.gridy = 0;
		gridConstrains.gridwidth = 2;
		gridConstrains.weightx = 1;
		gridConstrains.insets = new Insets(0, 5, 0, 0);
		layout.setConstraints(progressBar, gridConstrains);
		queryConfiguration.add(progressBar, gridConstrains);

		// center component
		gridConstrains.fill = GridBagConstraints.HORIZONTAL;
		// The field starts at column 3, right after the progress bar's two columns, and keeps the
		// weightx of 1 carried over from the bar.
		gridConstrains.gridx = 3;
		gridConstrains.gridy = 0;
		gridConstrains.gridwidth = 7;
		gridConstrains.insets = new Insets(0, 5, 0, 0);
		final ExtendedJTextField textField = new ExtendedJTextField();

		// Loads the view off the calling thread. revalidate and repaint run even when the query
		// returned null, and the field is re-enabled either way, so a failed query can still be
		// run again.
		final ProgressThread retrieveInfo = new ProgressThread("retrieving_information") {
			@Override
			public void run() {
				ExampleSet set = getExampleSet(renderable, progressBar);
				if (set != null) {
					DataViewer data = new DataViewer(set, true);
					queryObjectDataView.add(data, BorderLayout.CENTER);
				}
				queryObjectDataView.revalidate();
				queryObjectDataView.repaint();
				textField.setEnabled(true);
			}

		};

		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The old viewer is removed from both the layout and the panel, so the centre
				// stays empty while the new query runs.
				BorderLayout layout = (BorderLayout) queryObjectDataView.getLayout();
				Component removeComp = layout.getLayoutComponent(BorderLayout.CENTER);
				if (removeComp != null) {
					layout.removeLayoutComponent(removeComp);
					queryObjectDataView.remove(removeComp);
				}
				progressBar.setIndeterminate(true);
				progressBar.revalidate();
				// The field stays disabled until the loader thread re-enables it when it finishes.
				textField.setEnabled(false);
				retrieveInfo.start();
			}
		});
		layout.setConstraints(textField, gridConstrains);
		queryConfiguration.add(textField, gridConstrains);

		// east component
		gridConstrains.gridx = 10;
		// Column 10 is the first column after the text field, which spans columns 3 to 9. fill
		// HORIZONTAL and gridwidth 7 carry over from the field. weightx is reset to 0, so extra
		// width goes only to the bar and the field.
		gridConstrains.gridy = 0;
		gridConstrains.weightx = 0;
		gridConstrains.insets = new Insets(0, 5, 0, 0);
		JCheckBox enableLimit = new JCheckBox(PARAMETER_ENABLE_LIMIT);
		layout.setConstraints(enableLimit, gridConstrains);
		queryConfiguration.add(enableLimit, gridConstrains);

		queryObjectDataView.add(queryConfiguration, BorderLayout.NORTH);
		// The first load starts here and the method returns the panel at once; the DataViewer is
		// added later by the thread.
		retrieveInfo.start();
		return queryObjectDataView;
	}

	/**
	 * Return a {@link DataTable} for the given renderable object. The data table will be passed to
	 * {@link #getDataTableVisualizationComponent(DataTable, IOContainer)} in order to create the
	 * visualization component.
	 */
	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, final boolean isRendering) {
		// No progress bar is passed, so nothing in the GUI changes. If the query fails, the
		// adapter is given null.
		return new DataTableExampleSetAdapter(getExampleSet(renderable, null), null);
	}

	/**
	 * Executes the database query and returns the resulting {@link ExampleSet}.
	 * 
	 * @param renderable
	 * @return the examples of the query or null if the query could not be executed.
	 */
	public ExampleSet getExampleSet(final Object renderable, final JProgressBar progressBar) {
		// For any other renderable nothing is queried and the result is null.
		if (renderable instanceof QueryObject) {
			if (progressBar != null) {
				progressBar.setIndeterminate(true);
				progressBar.revalidate();
			}
			QueryObject queryObject = (QueryObject) renderable;

			// The connection is taken from the current GUI process's repository accessor, and
			// try-with-resources closes it when reading ends or throws.
			try (Connection connection = ConnectionPoolManager.reserveConnection(queryObject.getConfigurableName(),
					SolreVexGUI.getMainFrame().getProcess().getRepositoryAccessor())) {
				ExampleSet set = DatabaseExampleSetCreator.readQuery(connection, queryObject, null, 1000, false);
				if (progressBar != null) {
					progressBar.setIndeterminate(false);
				}
				return set;
			} catch (OperatorException e) {
				// a failed query leaves the view empty
			} catch (SQLException e) {
				// a failed query leaves the view empty
			}
			// Also reached after a caught failure, so the bar never stays in indeterminate mode.
			if (progressBar != null) {
				progressBar.setIndeterminate(false);
			}

		}
		return null;
	}

}
