/*
 * Builds the same split view for an indexed group of models: one table row per model key on the
 * left, and the selected model's visualization on the right. The key values and the models array
 * are filled in one pass over getAll, so row k of the example set belongs to models[k]. Selecting
 * a row queues a replacement of the right-hand component on the Swing event thread. Until then,
 * the right pane is an empty scroll pane.
 */
package com.elnoza.gui.renderer;

import com.elnoza.gui.event.RowSelectionEventListener;
import com.elnoza.gui.viewer.ModelGroupDataViewer;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Model;
import com.solrevex.report.Reportable;
import com.solrevex.tools.container.Pair;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The Renderer transformes an {@link IndexedModel} to a {@link JSplitPane}, on the left
 * there is a exampleset with groups of nominal values, on the right is the content of the selected
 * field from the group shown as an {@link JPanel}
 */
public class IndexedModelRenderer extends AbstractRenderer implements Reportable {

    public IndexedModelRenderer() {
        super();
    }

    @Override
    public String getName() {
        return "Indexed Model";
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        // The renderer itself is handed back as the reportable, ignoring the object, container and
        // size hints.
        return this;
    }

    /**
     * @return the rendered {@link IndexedModel} as a {@link JSplitPane} with a
     *         pre/post configured {@link ModelGroupDataViewer} on the left and selectable rendered
     *         {@link Model}s from the {@link IndexedModel} on the right
     */
    @Override
    public Component getVisualizationComponent(Object renderable, final IOContainer ioContainer) {

        final ExtendedJScrollPane rightView = new ExtendedJScrollPane();
        rightView.setBackground(Colors.WHITE);
        rightView.getViewport().setBackground(Colors.WHITE);
        rightView.setOpaque(true);
        final JSplitPane splitView = new JSplitPane();

        // Anything that is not an indexed model gives an empty panel.
        if (!(renderable instanceof IndexedModel)) {
            return new JPanel();
        }
        IndexedModel indexedPredictionModel = (IndexedModel) renderable;

        List<Pair<IndexedIOObject.IndexedIOObjectKey, Model>> all = indexedPredictionModel.getAll();
        // Sized to the number of entries, so each model lands at the same index as its example
        // row.
        final Model[] models = new Model[all.size()];
        String[] attributeNames = indexedPredictionModel.getIndexColumnNames();
        int[] attributeTypes = indexedPredictionModel.getIndexColumnTypes();

        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes, false);
        int i = 0;
        for (Pair<IndexedIOObject.IndexedIOObjectKey, Model> pair : all) {
            IndexedIOObject.IndexedIOObjectKey key = pair.getFirst();
            int j = 0;
            // For each index column, a non-null nominal entry is written; otherwise the numeric
            // entry at the same position is used. For example, nominal {null} with numeric {7.0}
            // writes 7.0.
            for (String groupAttribute : attributeNames) {
                if (key.nominalValues[j] == null) {
                    creator.setValue(groupAttribute, key.numericalValues[j]);
                } else {
                    creator.setValue(groupAttribute, key.nominalValues[j]);
                }
                j++;
            }
            creator.commit();

            models[i++] = pair.getSecond();
        }

        ExampleSet indexSet = creator.finish();
        // No entries means no rows, and the result is a plain empty panel.
        if (indexSet.size() <= 0) {
            return new JPanel();
        }
        // build the model group grouptable
        final ModelGroupDataViewer groupView = new ModelGroupDataViewer();
        groupView.registerRowSelectedListener(new RowSelectionEventListener() {

            @Override
            public void rowSelected(int rowNumber) {
                // The translated index selects the model, while the label text below uses
                // rowNumber as the listener received it.
                final int translatedRowNumber = groupView.getModelIndex(rowNumber);

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // Runs later on the event thread and only while the split pane is showing.
                        // setRightComponent replaces whatever was on the right, including the
                        // initial empty scroll pane.
                        if (splitView.isShowing()) {
                            rightView.removeAll();
                            synchronized (models) {
                                splitView.setRightComponent(ResultDisplayTools.createVisualizationComponent(models[translatedRowNumber], ioContainer, "result for row "
                                        + rowNumber + ":", false));
                            }
                            rightView.revalidate();
                            rightView.repaint();
                        }
                    }
                });
            }
        });
        groupView.getTableHeader().setReorderingAllowed(true);
        // Sorting is turned off for this table, while reordering of header columns stays allowed.
        groupView.setSortable(false);
        groupView.setBackground(Colors.WHITE);
        groupView.setOpaque(true);
        groupView.setExampleSet(indexSet);
        groupView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        try {
            // Blocks until unpack has finished on the event thread. Swing throws an Error when
            // invokeAndWait is called from that thread, so the caller must be on another thread.
            // Both checked exceptions are caught and ignored.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    groupView.unpack();
                }
            });
        } catch (InvocationTargetException e) {
        } catch (InterruptedException e) {
        }

        ExtendedJScrollPane leftView = new ExtendedJScrollPane(groupView);
        leftView.setBackground(Colors.WHITE);
        leftView.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        leftView.getViewport().setBackground(Colors.WHITE);
        leftView.setOpaque(true);

        // Add all to splitpane
        splitView.setLeftComponent(leftView);
        // Serves as the right side until a row is selected.
        splitView.setRightComponent(rightView);
        splitView.setBackground(Colors.WHITE);
        splitView.setOpaque(true);

        return splitView;
    }

}
