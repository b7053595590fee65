package com.elnoza.operator.statistics.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.Ontology;

/**
 * Meta data for a numerical matrix. It stores the name of the columns.
 * 
 */
public class NumericalMatrixMetaData extends MetaData {

    private static final long serialVersionUID = -4150106449104014386L;

    private String[] columnNames;

    private SetRelation setRelation;

    /**
     * Creates new empty meta data instance for a numerical matrix.
     */
    public NumericalMatrixMetaData() {
        // Instances created this way have null column names and no set relation.
        super(NumericalMatrix.class);
    }

    /**
     * Creates meta data for a numerical matrix with the given column names.
     * 
     * @param columnNames
     *            list of names for the columns
     */
    public NumericalMatrixMetaData(String[] columnNames, SetRelation setRelation) {
        this();

        this.columnNames = columnNames;
        this.setRelation = setRelation;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public SetRelation getSetRelation() {
        return setRelation;
    }

    /**
     * Returns the value type for cells of the given column. Currently, only {@link Ontology#REAL}
     * is returned.
     */
    public int getValueType(int columnIndex) {
        // The column index is ignored, and every column is treated as real-valued.
        return Ontology.REAL;
    }

    @Override
    public MetaData clone() {
        NumericalMatrixMetaData md = (NumericalMatrixMetaData) super.clone();
        // The clone shares the column name array and set relation by reference. Changing the array
        // through one instance changes it for both.
        md.columnNames = this.columnNames;
        md.setRelation = this.setRelation;
        return md;
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        return NumericalMatrix.class;
    }

    @Override
    public boolean isCompatible(MetaData isData, CompatibilityLevel level) {
        // Compatibility is decided by the superclass alone, so column names play no part in it.
        return super.isCompatible(isData, level);
    }

}
