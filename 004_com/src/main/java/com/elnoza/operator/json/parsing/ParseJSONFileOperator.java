/*
 * Operator that parses a single JSON document and delivers one example set for each connected
 * parser specification. The document comes from the file object port when it is connected,
 * otherwise from the file parameter. A metadata rule gives each specification's example set
 * definition to its paired output before execution. Parse and I/O failures become operator
 * exceptions, and user errors from parse actions are attributed to this operator.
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

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ParseJSONFileOperator extends LicensedOperator {

    private static final String PARAMETER_FILE = "file";

    private static JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Created without a type, so the precondition below supplies the expected file object
     * metadata.
     */
    private InputPort fileObjectInputPort = getInputPorts().createPort("file object");
    private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set",
            getInputPorts(), getOutputPorts());

    public ParseJSONFileOperator(OperatorDescription description) {
        super(description);

        // doWork handles an unconnected port, so the precondition is registered with its flag set
        // to false.
        fileObjectInputPort.addPrecondition(new SimplePrecondition(fileObjectInputPort, new MetaData(FileObject.class), false));
        parseSpecificationExtender.start();

        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    // Unconnected pairs get nothing; a connected input without specification
                    // metadata yields empty example set metadata.
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData != null && metaData instanceof JSONParserSpecificationMetaData) {
                            JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) metaData.clone();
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
        List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);

        FileObject fileObject;
        // A connected port takes priority; the file parameter is read only as a fallback.
        if (fileObjectInputPort.isConnected()) {
            fileObject = fileObjectInputPort.getData(FileObject.class);
        } else {
            fileObject = new SimpleFileObject(getParameterAsFile(PARAMETER_FILE));
        }

        // try-with-resources closes the parser, and with Jackson's default AUTO_CLOSE_SOURCE
        // setting that also closes the opened stream.
        try (JsonParser jsonParser = JSON_FACTORY.createParser(fileObject.openStream())) {
            // Unlike the data operator, no creators are passed in, and the whole file is parsed as
            // one document.
            LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
            // Sets are delivered in the map's iteration order to the paired outputs.
            parseSpecificationExtender.deliver(new LinkedList<ExampleSet>(sets.values()));
        } catch (JsonParseException e) {
            throw new OperatorException("web_automation.illegal_json", e, new Object[0]);
        } catch (IOException e) {
            throw new OperatorException("web_automation.json.io_error", e, new Object[0]);
        } catch (UserError e) {
            // Attaches this operator to errors raised inside parse actions before rethrowing.
            e.setOperator(this);
            throw e;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The parameter is optional and limited to json files, because the port can supply the
        // file instead.
        ParameterTypeFile type = new ParameterTypeFile(PARAMETER_FILE,
                "The file containing the JSON encoded data. Alternatively you can use the file object input port.", true,
                new String[] { "json" });
        type.setExpert(false);
        // Makes the parameter depend on whether the file object port is connected, matching the
        // fallback order in doWork.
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
