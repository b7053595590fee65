/*
 * Reads JSON from a connected file object, or from the file parameter when that port is
 * unconnected, and runs it through every connected parser specification, producing one example set
 * per specification. A port extender pairs each specification input with an example set output.
 * The metadata rule derives each output's metadata from its specification, and doWork delivers the
 * parsed sets in the order JSONTools returns them. Parsing and IO failures become operator errors,
 * and the operator refuses to run without a license.
 */
package com.elnoza.operator.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ParseJSONFileOperator extends LicensedOperator {

    /**
     * Path to a file
     */
    private final static String PARAMETER_FILE = "file";

    /**
     * A single factory is shared by all instances of this operator.
     */
    private static JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Optional source of the JSON; when it is not connected, the file parameter is used instead.
     */
    private InputPort fileObjectInputPort = getInputPorts().createPort("file object");

    /**
     * Each input of this extender takes a parser specification and its paired output emits the
     * example set parsed for it.
     */
    private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(), getOutputPorts());

    public ParseJSONFileOperator(OperatorDescription description) {
        super(description);

        fileObjectInputPort.addPrecondition(new SimplePrecondition(fileObjectInputPort, new MetaData(FileObject.class), false));

        parseSpecificationExtender.start();
        // For each connected pair, the output gets the example set definition from the
        // specification metadata, or empty example set metadata when the input metadata is missing
        // or of another type.
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData == null || !(metaData instanceof JSONParserSpecificationMetaData)) {
                            pair.getOutputPort().deliverMD(new ExampleSetMetaData());
                        } else {
                            JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) metaData.clone();

                            pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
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
        // All specifications are handed to JSONTools together, so one pass over the stream fills
        // every example set.
        List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);

        FileObject data;
        // A connected port takes precedence over the file parameter.
        if (fileObjectInputPort.isConnected()) {
            data = fileObjectInputPort.getData(FileObject.class);
        } else {
            File file = getParameterAsFile(PARAMETER_FILE);
            data = new SimpleFileObject(file);
        }
        // The try-with-resources closes the parser, and Jackson's default auto-close also closes
        // the underlying stream.
        try (JsonParser jsonParser = JSON_FACTORY.createParser(data.openStream())) {
            LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
            // The map is a LinkedHashMap, so its values keep insertion order when handed to the
            // extender for delivery to the outputs.
            parseSpecificationExtender.deliver(new LinkedList<>(sets.values()));
        } catch (JsonParseException e) {
            // The cause is not attached, so only the message key identifies the failure.
            throw new OperatorException("web_automation.illegal_json", null, new Object[0]);
        } catch (IOException e) {
            throw new OperatorException("web_automation.io_error", null, new Object[0]);
        } catch (UserError e) {
            // A UserError raised while parsing is tied to this operator before it is rethrown.
            e.setOperator(this);
            throw e;
        }

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterTypeFile type = new ParameterTypeFile(PARAMETER_FILE,
                "The file containing the JSON encoded data. Alternatively you can use the file object input port.", true, new String[] { "json" });
        type.setExpert(false);
        // Makes the file parameter depend on whether the file object port is connected.
        type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

            @Override
            public Port getPort() {
                return fileObjectInputPort;
            }
        }, true, false));
        types.add(type);

        return types;
    }


    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }
}
