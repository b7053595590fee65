/*
 * Parses the json_text parameter with Jackson and requires the top-level node to be a JSON object.
 * The object is turned into a complex setting value and delivered on the settings port, wrapped as
 * a web app component object.
 */
package com.elnoza.operator.webapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.SettingValueParser;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import java.io.IOException;
import java.util.List;

/**
 * Operator to create a component setting from JSON text.
 *
 */
public class CreateComponentSettingOperator extends LicensedOperator {

    public static final String PARAMETER_JSON = "json_text";

    private OutputPort outputPort = getOutputPorts().createPort("settings");

    public CreateComponentSettingOperator(OperatorDescription description) {
        super(description);
        // Declares the output type up front, so metadata propagation knows the port yields a
        // component object before the operator runs.
        getTransformer().addGenerationRule(outputPort, WebAppComponentObject.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        String jsonString = getParameterAsString(PARAMETER_JSON);
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode node = mapper.readTree(jsonString);
            // Only objects get through: text such as 42 or [1, 2] is rejected, while {"title":
            // "x"} continues to the parser.
            if (node.isValueNode() || node.isArray()) {
                throw new UserError(this, "rmx_webapp_builder.validation.json_only_containers");
            }
            // The cast relies on the check above, because only an object node reaches this point.
            ComplexSettingValue settings = (ComplexSettingValue) SettingValueParser.parse(node);
            outputPort.deliver(new WebAppComponentObject(settings));

        } catch (IOException e) {
            // Malformed JSON comes out of Jackson as an IOException and is reported as a format
            // error carrying the parser's message.
            throw new UserError(this, e, "rmx_webapp_builder.validation.json_format", e.getMessage());
        }

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeText(PARAMETER_JSON, "The json text to parse into a component settings", TextType.JAVA, false));
        return types;

    }
    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }
}
