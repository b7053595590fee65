/*
 * Operator that parses JSON text stored in a nominal attribute of an input example set, one
 * document per example, into one output example set for each connected parser specification.
 * Creators for all specifications are made once and reused for every row, each row being parsed
 * and then reset. With keep_example_set on, the first creator gets the input's other attributes as
 * extra columns and is filled from the current example before its JSON is parsed. A metadata rule
 * gives each specification's example set definition to its paired output so later steps see the
 * columns before execution.
 */
package com.elnoza.operator.json.parsing;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParseJSONDataOperator extends LicensedOperator {

    private static final String PARAMETER_ATTRIBUTE = "attribute";
    private static final String PARAMETER_KEEP_EXAMPLE_SET = "keep_example_set";

    /**
     * One factory shared by all instances; a new parser is made from it for each JSON string.
     */
    private static JsonFactory JSON_FACTORY = new JsonFactory();

    private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    /**
     * Each connected specification input gets a matching example set output, and outputs are
     * delivered in that pairing.
     */
    private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set",
            getInputPorts(), getOutputPorts());

    public ParseJSONDataOperator(OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();



        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                // Unconnected pairs are skipped; a connected input without specification metadata
                // yields empty example set metadata.
                for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData != null && metaData instanceof JSONParserSpecificationMetaData) {
                            // Cloned so that later changes to the delivered definition can't alter
                            // the upstream metadata.
                            JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData)metaData.clone();
                            pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
                        } else {
                            pair.getOutputPort().deliverMD(new ExampleSetMetaData());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        ExampleSet dataSet = exampleSetInputPort.getData(ExampleSet.class);
        List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);
        String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE);
        boolean keepExampleSet = getParameterAsBoolean(PARAMETER_KEEP_EXAMPLE_SET);

        // Checked before any parsing so a missing or non-nominal source attribute stops the run
        // with a user error.
        Attribute jsonAttribute = dataSet.getAttributes().get(attributeName);
        if (jsonAttribute == null) {
            throw new UserError(this, "web_automation.json.attribute_missing", attributeName);
        }
        if (!jsonAttribute.isNominal()) {
            throw new UserError(this, "web_automation.json.source_attribute_must_be_nominal", attributeName);
        }

        // The first entry in this map's iteration order is the creator that gets extended below.
        LinkedHashMap<Integer, ExampleSetCreator> creators = JSONTools.createCreators(parserSpecifications);
        ExampleSetCreator firstCreator = null;
        // extend first creator
        if (keepExampleSet && !creators.isEmpty()) {
            // Counts every attribute, special ones included, minus the JSON attribute; an input
            // with 4 attributes including the JSON one gives 3 extra columns.
            final int allSize = dataSet.getAttributes().allSize() - 1;
            String[] additionalNames = new String[allSize];
            int[] additionalTypes = new int[allSize];
            int i = 0;
            for (Iterator<Attribute> additionalAttributes = dataSet.getAttributes().allAttributes(); additionalAttributes.hasNext();) {

                Attribute additionalAttribute = additionalAttributes.next();
                // Compared by reference, so only the JSON attribute object itself is skipped,
                // matching the minus one above.
                if (additionalAttribute == jsonAttribute) {
                    continue;
                }
                additionalNames[i] = additionalAttribute.getName();
                additionalTypes[i] = additionalAttribute.getValueType();
                i++;
            }
            Map.Entry<Integer, ExampleSetCreator> firstEntry = creators.entrySet().iterator().next();
            Integer key = firstEntry.getKey();
            // The extended creator replaces the original under the same key, so its place in
            // iteration order stays the same.
            firstCreator = firstEntry.getValue().getExtendedInstance(additionalNames, additionalTypes);
            creators.replace(key, firstCreator);
        }

        LinkedHashMap<Integer, ExampleSet> sets = null;
        for (Example dataExample : dataSet) {
            if (firstCreator != null) {
                // Fills the current row of the first creator before parsing, so the copied columns
                // share a row with the values parsed from this example.
                for (Iterator<Attribute> attributesIterator = dataExample.getAttributes().allAttributes(); attributesIterator.hasNext();) {
                    Attribute copyAttribute = attributesIterator.next();
                    if (copyAttribute == jsonAttribute) {
                        continue;
                    }

                    double exampleValue = dataExample.getValue(copyAttribute);
                    // Missing values stay missing, nominal values are copied as their strings, and
                    // everything else as its raw double.
                    if (Double.isNaN(exampleValue)) {
                        firstCreator.setValue(copyAttribute.getName(), Double.NaN);
                    } else if (copyAttribute.isNominal()) {
                        firstCreator.setValue(copyAttribute.getName(), dataExample.getValueAsString(copyAttribute));
                    } else {
                        firstCreator.setValue(copyAttribute.getName(), exampleValue);
                    }
                }
            }

            String jsonString = dataExample.getNominalValue(jsonAttribute);
            try (JsonParser jsonParser = JSON_FACTORY.createParser(jsonString)) {
                // The creators persist across rows, so the parse adds to the same sets; sets is
                // reassigned on each row and the map from the last call is delivered.
                sets = JSONTools.parseJSON(parserSpecifications, jsonParser, creators);

                for (Map.Entry<Integer, ExampleSetCreator> entry : creators.entrySet()) {
                    // Every creator is reset after each example so the next document starts a new
                    // row.
                    entry.getValue().resetRow();
                }
            } catch (JsonParseException e) {
                throw new OperatorException("web_automation.illegal_json", null, new Object[0]);
            } catch (IOException e) {
                throw new OperatorException("web_automation.json.io_error", null, new Object[0]);
            } catch (UserError e) {
                // User errors raised by parse actions, such as a bad date format, are linked to
                // this operator before being rethrown.
                e.setOperator(this);
                throw e;
            }
        }

        // sets stays null when the input has no examples, and then nothing is delivered.
        if (sets != null) {
            parseSpecificationExtender.deliver(new LinkedList<ExampleSet>(sets.values()));
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Only nominal attributes from the example set port can be chosen as the JSON source.
        ParameterTypeAttribute type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE,
                "The attribute containing the JSON fragments that shall be imported.", exampleSetInputPort, false, Ontology.NOMINAL);
        type.setExpert(false);
        types.add(type);
        // Defaults to true, so the input columns are kept unless the user unchecks it.
        types.add(new ParameterTypeBoolean(PARAMETER_KEEP_EXAMPLE_SET,
                "If checked the first delivered example set will contain the original, data set, with the exception of the JSON attribute..", true,
                false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
