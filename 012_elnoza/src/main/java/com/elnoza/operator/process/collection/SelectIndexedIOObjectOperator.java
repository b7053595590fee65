/*
 * Looks up one object in an indexed container by a key built from group attributes the user lists,
 * and delivers that object. doWork splits each list entry into attribute name, type and value,
 * filling parallel arrays in list order. These arrays both build the lookup key and are checked
 * against the container's own index column names and types. An empty list, an unparseable
 * numerical value, a mismatch with the index columns or a missing object each ends in a user
 * error.
 */
package com.elnoza.operator.process.collection;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.tools.Ontology;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * Return the object stored in the indexedIOObject under the given group values
 * 
 */
public class SelectIndexedIOObjectOperator extends LicensedOperator {

    /**
     * The input must carry an IndexedIOObject; the object found is delivered on the output.
     */
    InputPort indexedIOObjectsInputPort = getInputPorts().createPort("indexedIOObject");
    OutputPort ioobjectResultPort = getOutputPorts().createPort("ioobject");

    public static String PARAMETER_GROUP_INFORMATION = "group_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_INFORMATION = "group_attribute_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_NAME = "attribute_name";
    public static String PARAMETER_GROUP_ATTRIBUTE_TYPE = "attribute_type";
    public static String PARAMETER_GROUP_ATTRIBUTE_VALUE = "value";



    public SelectIndexedIOObjectOperator(OperatorDescription description) {
        super(description);
        // Metadata promises only a generic IOObject on the output, since the stored object's type
        // is not known from the parameters.
        getTransformer().addGenerationRule(ioobjectResultPort, IOObject.class);
    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // Unchecked because the port returns the raw container type; stored values are used only
        // as IOObject.
        @SuppressWarnings("unchecked")
        IndexedIOObject<IOObject> indexedContainer = indexedIOObjectsInputPort.getData(IndexedIOObject.class);



        // Each entry is a pair: an encoded tuple of attribute name and type, and the value as
        // text.
        List<String[]> groupInfos = getParameterList(PARAMETER_GROUP_INFORMATION);


        LinkedList<String> selectedGroupAttributes = new LinkedList<String>();
        // These arrays are parallel and indexed like the list. Each slot holds a value only in the
        // array that matches its type, leaving null or 0.0 in the other.
        int[] selectedGroupAttributeType = new int[groupInfos.size()];
        String[] nominalValues = new String[groupInfos.size()];
        double[] numericalValues = new double[groupInfos.size()];


        if (groupInfos.isEmpty()) {
            throw new UserError(this, 205, PARAMETER_GROUP_INFORMATION, "Please provide the attribute names, types and values for each group.");
        } else {
            int i = 0;
            for (String[] currentGroupInfo : groupInfos) {
                String attributeInfo = currentGroupInfo[0];
                String currentGroupValue = currentGroupInfo[1];

                // Decodes the tuple into its name part and its type part.
                String[] attributeInfoPair = ParameterTypeTupel.transformString2Tupel(attributeInfo);
                String currentAttributeName = attributeInfoPair[0];
                String currentAttributeType = attributeInfoPair[1]; // [Nominal,Numerical}
                if (currentAttributeName == null) {
                    throw new UserError(this, 205, PARAMETER_GROUP_ATTRIBUTE_NAME, "Please provide a name for each group attribute name.");
                }
                // Any type other than the nominal name is treated as numerical, so its value must
                // parse as a double.
                if (currentAttributeType.equals(Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL])) {
                    nominalValues[i] = currentGroupValue;
                    selectedGroupAttributeType[i] = Ontology.NOMINAL;
                } else {
                    try {
                        // Entries (region, nominal, north) and (size, numerical, 3.5) give
                        // nominalValues [north, null], numericalValues [0.0, 3.5] and types
                        // [NOMINAL, NUMERICAL].
                        numericalValues[i] = Double.parseDouble(currentGroupValue);
                        selectedGroupAttributeType[i] = Ontology.NUMERICAL;
                    } catch (NumberFormatException e) {
                        // the value could not be parsed as a number
                        throw new UserError(this, 120, currentAttributeName, Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                                Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL]);
                    }
                }
                // Advancing only after a slot is filled keeps the arrays aligned with the names
                // list.
                i++;

                selectedGroupAttributes.add(currentAttributeName);
            }
        }

        // The selected names and types are passed in list order and checked against the
        // container's own index columns.
        boolean compatible = IndexedIOObjectsCollection.isCompatible(indexedContainer.getIndexColumnNames(), indexedContainer.getIndexColumnTypes(),
                selectedGroupAttributes.toArray(new String[0]), selectedGroupAttributeType);


        // The key is built from both arrays positionally; no stored object for it, or columns
        // other than the object's, is a user error.
        IOObject resultObject = indexedContainer.get(new IndexedIOObject.IndexedIOObjectKey(nominalValues, numericalValues));
        // Both an incompatible column set and a key with no stored object give the same error.
        if(!compatible || resultObject==null){
        	throw new UserError(this,"database_extension.indexed_ioobject_container.key_not_found");
        }
        
        // deliver to port
        ioobjectResultPort.deliver(resultObject);
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        // Declares one list parameter. Its key is a name/type tuple with the type defaulting to
        // nominal, and its value is the group value as text.
        List<ParameterType> types = super.getParameterTypes();

        ParameterType parameterAttributeName = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_NAME, "Please provide a name for each attribute that contains group information. If an indexedModel is provided, the selected Group attributes must be using matching names in the same order!",
                false);
        ParameterType parameterAttributeType = new ParameterTypeCategory(PARAMETER_GROUP_ATTRIBUTE_TYPE, "Please select if the group attribute is either nominal or numerical.",
                new String[] { Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL], Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL] }, 0, false);

        ParameterType parameterGroupAttribute = new ParameterTypeTupel(PARAMETER_GROUP_ATTRIBUTE_INFORMATION,
                "Please provide Information on the respective attribute- name and type.", new ParameterType[] { parameterAttributeName, parameterAttributeType });
        ParameterType parameterValue = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_VALUE,
                "Please provide a value for the provided Group Attribute.", false, false);

        ParameterType type = new ParameterTypeList(PARAMETER_GROUP_INFORMATION, "",
                parameterGroupAttribute, parameterValue, false);
        types.add(type);
        return types;


    }

    @Override
    public ProductInformation getProductInformation() {
        // Identifies the extension product this operator belongs to.
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
