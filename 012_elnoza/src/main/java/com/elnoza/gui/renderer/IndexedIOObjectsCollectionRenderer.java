/*
 * Turns an indexed collection of result objects into a split view: each entry's key becomes one
 * row of an example set shown in a single-selection table on the left, and the entry's object is
 * rendered on the right when its row is selected. getVisualizationComponent builds the table rows
 * and a parallel objects array in the same pass, so a row's position and the object's array
 * position line up. A listener on the table then looks up the selected object and swaps the
 * right-hand component on the Swing event thread.
 */
package com.elnoza.gui.renderer;

import com.elnoza.gui.event.RowSelectionEventListener;
import com.elnoza.gui.viewer.ModelGroupDataViewer;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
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
 * The Renderer transformes a {@link IndexedIOObjectsCollection} to a {@link JSplitPane}, on the
 * left there is a exampleset with groups of nominal values, on the right is the content of the
 * selected field from the group shown as an {@link JPanel}
 */
public class IndexedIOObjectsCollectionRenderer extends AbstractRenderer implements Reportable {

    public IndexedIOObjectsCollectionRenderer() {
        super();
    }

    @Override
    public String getName() {
        return "Indexed IOObject";
    }

    /**
     * Returns the renderer itself as the reportable; the given object, container and size hints
     * are not used.
     */
    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        return this;
    }

    /**
     * @return the rendered {@link IndexedIOObjectsCollection} as a {@link JSplitPane} with a
     *         pre/post configured {@link ModelGroupDataViewer} on the left and selectable rendered
     *         {@link IOObject}s from the {@link IndexedIOObjectsCollection} on the right
     */
    @Override
    public Component getVisualizationComponent(Object renderable, final IOContainer ioContainer) {

        final ExtendedJScrollPane rightView = new ExtendedJScrollPane();
        rightView.setBackground(Colors.WHITE);
        rightView.getViewport().setBackground(Colors.WHITE);
        rightView.setOpaque(true);
        final JSplitPane splitView = new JSplitPane();
        // Any input that is not an indexed collection gets an empty panel instead of the split
        // view.
        if (!(renderable instanceof IndexedIOObjectsCollection)) {
            return new JPanel();
        }
        IndexedIOObjectsCollection indexedIOObject = (IndexedIOObjectsCollection) renderable;

        String[] attributeNames = indexedIOObject.getIndexColumnNames();
        int[] attributeTypes = indexedIOObject.getIndexColumnTypes();

        // One attribute per index column, with names and types in matching order, so position j in
        // each key refers to column j.
        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes, false);
        List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> all = indexedIOObject.getAll();
        final IOObject[] objects = new IOObject[all.size()];
        int i = 0;
        for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> pair : all) {
            IndexedIOObject.IndexedIOObjectKey currentKey = pair.getFirst();
            int j = 0;
            // Each key holds parallel arrays, and a non-null nominal value takes priority over the
            // numeric one. For a key with nominalValues {"a", null} and numericalValues {0, 3.5},
            // the row gets "a" and 3.5.
            for (String groupAttribute : attributeNames) {
                if (currentKey.nominalValues[j] == null) {
                    creator.setValue(groupAttribute, currentKey.numericalValues[j]);
                } else {
                    creator.setValue(groupAttribute, currentKey.nominalValues[j]);
                }
                j++;
            }
            // Each entry commits exactly one example, so example k and objects[k] come from the
            // same pair.
            creator.commit();

            objects[i++] = pair.getSecond();
        }

        ExampleSet indexSet = creator.finish();
        // An empty collection yields no rows and therefore a plain empty panel.
        if (indexSet.size() <= 0) {
            return new JPanel();
        }
        // build the model group grouptable
        final ModelGroupDataViewer groupView = new ModelGroupDataViewer();
        groupView.registerRowSelectedListener(new RowSelectionEventListener() {

            @Override
            public void rowSelected(int rowNumber) {
                // The value from getModelIndex is used directly as a position in objects, which
                // follows the commit order of the examples.
                final int translatedRowNumber = groupView.getModelIndex(rowNumber);

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // The update is queued on the event thread and skipped when the split pane
                        // is not on screen. It replaces the right side with a fresh visualization
                        // of the chosen object, labelled with the translated row.
                        if (splitView.isShowing()) {
                            rightView.removeAll();
                            synchronized (objects) {
                                splitView.setRightComponent(ResultDisplayTools.createVisualizationComponent(objects[translatedRowNumber], ioContainer, "result for row "
                                        + translatedRowNumber + ":", false));
                            }

                            rightView.revalidate();
                            rightView.repaint();
                        }
                    }
                });
            }
        });
        groupView.getTableHeader().setReorderingAllowed(true);
        // Sorting is enabled here, which is why the selected row goes through getModelIndex before
        // it is used to index objects.
        groupView.setSortable(true);
        groupView.setBackground(Colors.WHITE);
        groupView.setOpaque(true);
        groupView.setExampleSet(indexSet);
        groupView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        try {
            // invokeAndWait blocks until unpack has run on the event thread. Swing throws an Error
            // if invokeAndWait is called from that thread itself, so this method must be invoked
            // from another thread. Failures are only printed.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    groupView.unpack();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ExtendedJScrollPane leftView = new ExtendedJScrollPane(groupView);
        leftView.setBackground(Colors.WHITE);
        leftView.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        leftView.getViewport().setBackground(Colors.WHITE);
        leftView.setOpaque(true);

        // Add all to splitpane
        splitView.setLeftComponent(leftView);
        // The empty right pane stays in place until the first row selection replaces it.
        splitView.setRightComponent(rightView);
        splitView.setBackground(Colors.WHITE);
        splitView.setOpaque(true);

        return splitView;
    }

}
