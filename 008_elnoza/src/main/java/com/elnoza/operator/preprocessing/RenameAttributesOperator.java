/*
 * Renames attributes of an example set using three sources taken in order: a single old/new name
 * pair, a list of pairs, and an optional rename table whose two nominal columns give old and new
 * names row by row. apply collects all pairs and then renames one after another, so a later pair
 * sees the names produced by earlier ones. modifyMetaData predicts the renamed attributes at setup
 * time from the two parameter sources only. Every parameter is marked optional, so the sources may
 * be combined or left empty.
 */
package com.elnoza.operator.preprocessing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * This class performs a simple renaming of attributes
 *
 *
 */
public class RenameAttributesOperator extends AbstractDataProcessing {

    public static final String PARAMETER_ATTRIBUTE = "old_name";

    public static final String PARAMETER_NEW_NAME = "new_name";

    public static final String PARAMETER_ATTRIBUTES = "attributes";

    public static final String PARAMETER_OLD_NAME_ATTRIBUTE = "old_name_attribute";
    public static final String PARAMETER_NEW_NAME_ATTRIBUTE = "new_name_attribute";

    public static final String PARAMETER_IGNORE_UNKNOWN = "ignore_unknown_attributes";


    /**
     * Optional second input; apply skips the table step when nothing is delivered here.
     */
    private InputPort renameTableInputPort = getInputPorts().createPort("rename_table");


    /**
     * Setup checks: the example set should contain the attribute named by old_name and those in
     * the first column of each list entry, and the rename table should contain the two columns
     * named by the column parameters.
     */
    public RenameAttributesOperator(OperatorDescription description) {
        super(description);
        getExampleSetInputPort().addPrecondition(new AttributeSetPrecondition(getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameter(this, new String[] { PARAMETER_ATTRIBUTE }), new String[] {}));
        getExampleSetInputPort()
                .addPrecondition(new AttributeSetPrecondition(getExampleSetInputPort(),
                        AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_ATTRIBUTES, 0), new String[] {}));
        renameTableInputPort.addPrecondition(new AttributeSetPrecondition(renameTableInputPort,
                AttributeSetPrecondition.getAttributesByParameter(this, new String[] { PARAMETER_OLD_NAME_ATTRIBUTE, PARAMETER_NEW_NAME_ATTRIBUTE }),
                new String[] {}));
    }

    @Override
    protected MetaData modifyMetaData(ExampleSetMetaData metaData) {
        // Metadata side of apply. The rename table is not read here, so its pairs do not appear in
        // the predicted metadata.
        boolean ignoreUnknown = getParameterAsBoolean(PARAMETER_IGNORE_UNKNOWN);
        List<Pair<String, String>> renamingOperations = new LinkedList<>();
        try {
            // Here the single pair is used only when both names are set.
            if (isParameterSet(PARAMETER_NEW_NAME) && isParameterSet(PARAMETER_ATTRIBUTE)) {
                String oldName = getParameterAsString(PARAMETER_ATTRIBUTE);
                String newName = getParameterAsString(PARAMETER_NEW_NAME);
                renamingOperations.add(new Pair<>(oldName, newName));
            }
            if (isParameterSet(PARAMETER_ATTRIBUTES)) {
                List<String[]> renamings = getParameterList(PARAMETER_ATTRIBUTES);
                for (String[] pair : renamings) {
                    renamingOperations.add(new Pair<>(pair[0], pair[1]));
                }
            }
        } catch (UndefinedParameterError e) {
            // nothing to do
        }
        // An undefined parameter stops collecting but keeps the pairs already gathered; the pairs
        // are then applied in order.
        for (Pair<String, String> op : renamingOperations) {
            String oldName = op.getFirst();
            String newName = op.getSecond();
            AttributeMetaData amd = metaData.getAttributeByName(oldName);
            if (amd != null && newName != null) {
                // Renames unless the target name is known to exist already; when presence is
                // uncertain, the rename still happens.
                if (metaData.containsAttributeName(newName) != MetaDataInfo.YES) {
                    amd.setName(newName);
                } else {
                    // Renaming an attribute to its own existing name lands here and ends the loop,
                    // so the remaining pairs are not applied to the metadata.
                    if (oldName != null && oldName.equals(newName)) {
                        break;
                    }
                    getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getInputPort(), "already_contains_attribute",
                            newName));
                }
            } else if (!ignoreUnknown) {
                // When the old name is not found, the new name is still announced as an attribute
                // of generic value type unless unknown names are ignored.
                metaData.addAttribute(new AttributeMetaData(newName, Ontology.ATTRIBUTE_VALUE));
            }
        }


        return metaData;
    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
        boolean ignoreUnknown = getParameterAsBoolean(PARAMETER_IGNORE_UNKNOWN);

        List<Pair<String, String>> renamingOperations = new LinkedList<>();
        // Setting either parameter enters this branch, but the pair is kept only when both names
        // are non-empty.
        if (isParameterSet(PARAMETER_NEW_NAME) || isParameterSet(PARAMETER_ATTRIBUTE)) {
            String oldName = getParameterAsString(PARAMETER_ATTRIBUTE);
            String newName = getParameterAsString(PARAMETER_NEW_NAME);
            if (oldName != null && !oldName.isEmpty() && newName != null && !newName.isEmpty()) {
                renamingOperations.add(new Pair<>(oldName, newName));
            }
        }
        if (isParameterSet(PARAMETER_ATTRIBUTES)) {
            List<String[]> renamings = getParameterList(PARAMETER_ATTRIBUTES);
            for (String[] pair : renamings) {
                // List entries with an empty or missing side are skipped without an error.
                if (pair[0] != null && !pair[0].isEmpty() && pair[1] != null && !pair[1].isEmpty()) {
                    renamingOperations.add(new Pair<>(pair[0], pair[1]));
                }

            }
        }

        // Null when the rename table port receives no data; then only the parameter pairs apply.
        ExampleSet renamingTable = renameTableInputPort.getDataOrNull(ExampleSet.class);
        if (renamingTable != null) {

            // Both columns must exist and be nominal, because their values are read as strings for
            // each row.
            Attribute oldNameAttribute = renamingTable.getAttributes().get(getParameterAsString(PARAMETER_OLD_NAME_ATTRIBUTE));
            Attribute newNameAttribute = renamingTable.getAttributes().get(getParameterAsString(PARAMETER_NEW_NAME_ATTRIBUTE));
            if (oldNameAttribute == null) {
                throw new AttributeNotFoundError(this, PARAMETER_OLD_NAME_ATTRIBUTE, getParameterAsString(PARAMETER_OLD_NAME_ATTRIBUTE));
            }
            if (newNameAttribute == null) {
                throw new AttributeNotFoundError(this, PARAMETER_NEW_NAME_ATTRIBUTE, getParameterAsString(PARAMETER_NEW_NAME_ATTRIBUTE));
            }
            if (!oldNameAttribute.isNominal()) {
                throw new AttributeWrongTypeError(this, oldNameAttribute, new int[] { Ontology.NOMINAL });
            }
            if (!newNameAttribute.isNominal()) {
                throw new AttributeWrongTypeError(this, newNameAttribute, new int[] { Ontology.NOMINAL });
            }
            for (Example example : renamingTable) {
                // Table pairs come after the parameter pairs, so they are applied last.
                renamingOperations.add(new Pair<String, String>(example.getValueAsString(oldNameAttribute), example.getValueAsString(newNameAttribute)));
            }
        }


        // Pairs run in order against the current names. With pairs (a,b) then (b,c), attribute a
        // becomes b, is found again, and becomes c.
        for (Pair<String, String> op : renamingOperations) {
            Attribute attribute = exampleSet.getAttributes().get(op.getFirst());
            // A missing old name fails with a user error naming it, unless unknown names are
            // ignored, in which case that pair is skipped.
            if (!ignoreUnknown && attribute == null) {
                throw new UserError(this, 160, op.getFirst());
            } else if (attribute != null) {

                attribute.setName(op.getSecond());
            }
        }

        return exampleSet;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The old name of the attribute.", getExampleSetInputPort(), false));
        types.add(new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of the attribute.", false));
        types.add(new ParameterTypeList(PARAMETER_ATTRIBUTES,
                "A list that can be used to define additional attributes that should be renamed.",
                new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The old name of the attribute.", getExampleSetInputPort(), false),
                new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of the attribute.", false), false));
        types.add(new ParameterTypeAttribute(PARAMETER_OLD_NAME_ATTRIBUTE, "The attribute in the given renaming table holding the old name.",
                renameTableInputPort, new int[] { Ontology.NOMINAL }));
        types.add(new ParameterTypeAttribute(PARAMETER_NEW_NAME_ATTRIBUTE, "The attribute in the given renaming table holding the new name.",
                renameTableInputPort, new int[] { Ontology.NOMINAL }));
        types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_UNKNOWN,
                "If checked, specified attributes that are not present in the given table will be ignored." +
                        " Otherwise the operator assumes that each attribute needs to be present and throws an error if not.",
                false));

        // Also covers inherited parameters, so no parameter is expert-only and none is required.
        types.forEach(p -> {
            p.setExpert(false);
            p.setOptional(true);
        });
        return types;
    }

    @Override
    public boolean writesIntoExistingData() {
        return false;
    }
}
