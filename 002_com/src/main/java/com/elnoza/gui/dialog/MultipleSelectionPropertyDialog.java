/*
 * Builds one check box per option and keeps them in an insertion-ordered map from option text to
 * box. After the modal dialog closes, the caller asks isOk and then getSelectedOptions, which
 * walks that map to collect the ticked texts. Options come from the parameter's provider,
 * optionally followed by the preselected ones.
 */
package com.elnoza.gui.dialog;

import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user tick the options of a {@link ParameterTypeMultipleSelection}.
 */
public class MultipleSelectionPropertyDialog extends ButtonDialog {

    private static final long serialVersionUID = -1838402742129571460L;

    private final Map<String, JCheckBox> boxes = new LinkedHashMap<>();

    /**
     * @param i18nKey
     *            the key of the dialog's texts
     * @param type
     *            the parameter whose provider offers the options
     * @param selectedOptions
     *            the options ticked at first
     * @param showUnknownSelected
     *            whether selected options the provider does not offer are shown too
     */
    public MultipleSelectionPropertyDialog(String i18nKey, ParameterTypeMultipleSelection type, List<String> selectedOptions,
            boolean showUnknownSelected) {
        super(null, "multiple_selection." + i18nKey, ModalityType.APPLICATION_MODAL, type.getKey());
        // A LinkedHashSet keeps the provider's order and drops duplicates, so an option that is
        // both offered and preselected appears once, at the provider's position.
        Set<String> options = new LinkedHashSet<>();
        if (type.getProvider() != null) {
            options.addAll(type.getProvider().getOptions());
        }
        if (showUnknownSelected) {
            options.addAll(selectedOptions);
        }
        // Zero rows and one column stack the boxes vertically, one row per option.
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (String option : options) {
            // A box starts ticked only when its exact text is among the preselected options.
            JCheckBox box = new JCheckBox(option, selectedOptions.contains(option));
            boxes.put(option, box);
            panel.add(box);
        }
        layoutDefault(panel, makeOkButton(), makeCancelButton());
    }

    public boolean isOk() {
        return wasConfirmed();
    }

    /** @return the ticked options, in the order shown */
    public List<String> getSelectedOptions() {
        List<String> selected = new ArrayList<>();
        boxes.forEach((option, box) -> {
            if (box.isSelected()) {
                selected.add(option);
            }
        });
        return selected;
    }
}
