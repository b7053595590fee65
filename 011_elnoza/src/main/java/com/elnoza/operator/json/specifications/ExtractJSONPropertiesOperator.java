/*
 * Adds extraction rules to JSON parser specifications passing through. For each configured
 * property, it registers an attribute on the specification's example set builder and a parse
 * action that fills that attribute from the property's value below the specification's current
 * path. At metadata time the same attributes are added to cloned specification metadata. At run
 * time the date format and time zone are resolved first; then every specification object is
 * extended in place and forwarded through the one-to-one extender.
 */
package com.elnoza.operator.json.specifications;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.json.actions.ResetScopeParseAction;
import com.elnoza.json.actions.SetDateValueParseAction;
import com.elnoza.json.actions.SetNominalValueParseAction;
import com.elnoza.json.actions.SetNumericValueParseAction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreatorBuilder;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ExtractJSONPropertiesOperator extends LicensedOperator {

    /**
     * Each list entry pairs a JSON property name with a tupel string holding the attribute name
     * and value type name.
     */
    private static final String PARAMETER_PROPERTIES = "extract_properties";

    public static final String PARAMETER_DATE_FORMAT = "date_format";

    private static final String PARAMETER_TIME_ZONE = "time zone";


    /**
     * Each specification input is paired with an output that forwards the same object after
     * actions are added.
     */
    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getInputPorts(), getOutputPorts());

    public ExtractJSONPropertiesOperator(OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();

        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                // Unconnected pairs get no metadata; connected pairs with non-specification
                // metadata get a warning on the input port instead.
                for (PortPairExtender.PortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData instanceof JSONParserSpecificationMetaData) {
                            JSONParserSpecificationMetaData specMD = (JSONParserSpecificationMetaData) metaData.clone();

                            try {
                                // If the list parameter is undefined, the cloned metadata is
                                // delivered without added attributes.
                                for (String[] propertyTupel : getParameterList(PARAMETER_PROPERTIES)) {
                                    // propertyTupel[0] is the property name and propertyTupel[1]
                                    // the tupel string; splitting it yields the attribute name and
                                    // type name.
                                    String[] attributeTupel = ParameterTypeTupel.transformString2Tupel(propertyTupel[1]);

                                    String attributeName = attributeTupel[0];
                                    // Converts the type name chosen in the category parameter into
                                    // its Ontology value type index.
                                    int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(attributeTupel[1]);
                                    specMD.addAttribute(attributeName, attributeValueType);
                                }
                            } catch (UndefinedParameterError e) {
                                // noop
                            }

                            pair.getOutputPort().deliverMD(specMD);
                        } else {
                            pair.getInputPort()
                                    .addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, pair.getInputPort(), "wrong_type"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Unconnected inputs yield null entries, which the loop below skips.
        List<JSONParserSpecificationObject> parserObjects = parseSpecificationExtender.getDataOrNull(JSONParserSpecificationObject.class);

        DateFormat dateFormat;
        try {
            // SimpleDateFormat throws IllegalArgumentException for a malformed pattern, turned
            // here into a user error naming the pattern.
            dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
        } catch (IllegalArgumentException e) {
            throw new UserError(this, "invalid_date_format", getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage());
        }
        int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
        // The time zone is stored as an index into Tools.getAllTimeZones, so anything outside 0 to
        // length minus one is rejected.
        if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
            throw new UserError(this, 205, new Object[] { PARAMETER_TIME_ZONE });
        }
        // One DateFormat instance is shared by every date action created below.
        dateFormat.setTimeZone(Tools.getTimeZone(timeZone));

        for (JSONParserSpecificationObject parserObject : parserObjects) {
            if (parserObject == null) {
                continue;
            }

            ExampleSetCreatorBuilder setBuilder = parserObject.getExampleSetCreatorBuilder();
            for (String[] propertyTupel : getParameterList(PARAMETER_PROPERTIES)) {
                String propertyName = propertyTupel[0];
                String[] attributeTupel = ParameterTypeTupel.transformString2Tupel(propertyTupel[1]);

                String attributeName = attributeTupel[0];
                int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(attributeTupel[1]);
                setBuilder.addAttribute(attributeName, attributeValueType);

                // The property name and a value element are appended to the specification's
                // current path to locate the value to read.
                PathElement[] path = parserObject.getPath(new PathElement(propertyName), PathElement.VALUE_ELEMENT);

                ParseAction setValueAction = null;
                // Nominal is checked first; integer and other numerical types both get a numeric
                // action, and date-time types get the shared date format.
                if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.NOMINAL)) {
                    setValueAction = new SetNominalValueParseAction(attributeName, path);
                } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.INTEGER)) {
                    setValueAction = new SetNumericValueParseAction(attributeName, path);
                } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.NUMERICAL)) {
                    setValueAction = new SetNumericValueParseAction(attributeName, path);
                } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.DATE_TIME)) {
                    setValueAction = new SetDateValueParseAction(attributeName, dateFormat, path);
                }

                parserObject.addAction(setValueAction);
                PathElement[] currentPath = parserObject.getCurrentPath();
                // Registers a reset of the new action for every prefix of the current path.
                // Example: current path [a, b, c] yields hooks [a], [a, b] and [a, b, c], each
                // resetting the action when parsing leaves that scope.
                for (int i = 0; i < currentPath.length; i++) {
                    PathElement[] hookPath = new PathElement[i + 1];
                    System.arraycopy(currentPath, 0, hookPath, 0, i + 1);

                    parserObject.addLeaveAction(new ResetScopeParseAction(hookPath, setValueAction));
                }
            }
        }

        // The same specification objects, now carrying the added attributes and actions, are
        // passed to the outputs.
        parseSpecificationExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeList(PARAMETER_PROPERTIES,
                "The list of properties that are read from json and then put into the attribute with the specified name and type.", new ParameterTypeString("property", "The property to extract"),  new ParameterTypeTupel("attribute_name_and_type", "The name and type of the attribute.",
                new ParameterType[] { new ParameterTypeString("attribute_name", "The name of the attribute"), new ParameterTypeCategory("attribute_type",
                    "The attribute value type", Ontology.VALUE_TYPE_NAMES, Ontology.POLYNOMINAL) }), 
                false));

        // The default pattern gives values such as 2000-01-31 13:45:00.
        types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));

        // Defaults to the index returned by Tools.getPreferredTimeZoneIndex.
        types.add(new ParameterTypeCategory(PARAMETER_TIME_ZONE,
                "The time zone used for the date objects if not specified in the date string itself.", Tools.getAllTimeZones(),
                Tools.getPreferredTimeZoneIndex()));

        // Every parameter, including those from the superclass, is shown in the non-expert view.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
