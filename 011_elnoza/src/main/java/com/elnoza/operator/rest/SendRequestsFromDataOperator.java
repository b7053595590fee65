/*
 * Sends one HTTP request per row of an input example set and writes each response's status code
 * and body into two new columns of that same set, which is then delivered. Optional cookie and
 * header example sets are checked first; the cookies are parsed into one jar, and the header rows
 * are added to every request. Each request URL is a connection's base URL followed by the row's
 * URL value. That connection is either the default one or is looked up per row by the name in a
 * chosen column. The method, body, form fields, static headers and compression come from
 * parameters, and their visibility rules in getParameterTypes match how doWork chooses the body.
 */
package com.elnoza.operator.rest;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.io.http.SimpleCookieJar;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.AddFixedAttributeSetMDRule;
import com.elnoza.process.ports.metadata.AttributeParameterPrecondition;
import com.elnoza.process.ports.metadata.ParameterBasedAttributeMetaDataSupplier;
import com.elnoza.rest.RestConnectionConfigurable;
import com.elnoza.tools.ExampleSetModifier;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * Licensed operator whose three input ports and one output port are fields, so they exist before
 * the constructor body attaches preconditions and the metadata rule to them.
 */
public class SendRequestsFromDataOperator extends LicensedOperator {

    /**
     * Only one entry; index 0 serves as the form-encoded type in both doWork and the parameter
     * conditions, so adding entries must keep that type first.
     */
    public static final String[] MIME_TYPES = new String[] { "application/x-www-form-urlencoded" };

    /**
     * Fixed column names that doWork expects: Name and Value in the header set, URL and Cookie in
     * the cookie set.
     */
    public static final String ATTRIBUTE_VALUE = "Value";
    public static final String ATTRIBUTE_HEADER = "Name";
    public static final String ATTRIBUTE_COOKIE = "Cookie";
    public static final String ATTRIBUTE_URL = "URL";

    // Parameter
    public static final String PARAMETER_METHOD = "method";
    public static final String PARAMETER_BODY = "body";
    public static final String PARAMETER_ENABLE_COMPRESSION = "enable_compression";
    public static final String PARAMETER_BODY_CONTENT_TYPE = "body_content_type";
    public static final String PARAMETER_HEADERS = "headers";
    public static final String PARAMETER_USE_FORM_EDITOR = "use_form_editor";
    public static final String PARAMETER_FORM_EDITOR = "form_editor";
    public static final String PARAMETER_URL_ATTRIBUTE = "url_attribute";
    public static final String PARAMETER_CONNECTION_ATTRIBUTE = "connection_attribute";
    public static final String PARAMETER_URL_ATTRIBUTE_IS_ABSOLUTE = "is_absolute";
    public static final String PARAMETER_CODE_ATTRIBUTE = "code_attribute";
    public static final String PARAMETER_RESPONSE_BODY_ATTRIBUTE = "response_body_attribute";

    /**
     * The cookie and header ports are read with getDataOrNull in doWork, so leaving them
     * unconnected just skips cookies or extra headers.
     */
    protected final InputPort exampleSetInputPort = getInputPorts().createPort("example set");
    protected final InputPort cookieSetInputPort = getInputPorts().createPort("cookie set");
    protected final InputPort headerSetInputPort = getInputPorts().createPort("header set");

    protected final OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

    /**
     * This constructor just creates the infrastructure for the operator.
     */
    public SendRequestsFromDataOperator(OperatorDescription description) {
        super(description);

        // Checks at design time that the attributes chosen in the URL and connection parameters
        // are nominal, matching the checks doWork repeats at run time.
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this, PARAMETER_URL_ATTRIBUTE, Ontology.NOMINAL));
        exampleSetInputPort.addPrecondition(new AttributeParameterPrecondition(exampleSetInputPort, this, PARAMETER_CONNECTION_ATTRIBUTE, Ontology.NOMINAL));

        headerSetInputPort.addPrecondition(new SimplePrecondition(headerSetInputPort, new ExampleSetMetaData(), false));
        cookieSetInputPort.addPrecondition(new SimplePrecondition(cookieSetInputPort, new ExampleSetMetaData(), false));

        // Suppliers build the metadata of the two output columns from the current values of the
        // code and response-body parameters, so the declared output follows renames of those
        // columns.
        List<Supplier<AttributeMetaData>> suppliers = new LinkedList<>();
        suppliers.add(new ParameterBasedAttributeMetaDataSupplier(this, PARAMETER_CODE_ATTRIBUTE, Ontology.INTEGER));
        suppliers.add(new ParameterBasedAttributeMetaDataSupplier(this, PARAMETER_RESPONSE_BODY_ATTRIBUTE, Ontology.STRING));

        // Declares the output as the input metadata plus the two supplied columns, matching the
        // attributes that doWork creates before sending.
        getTransformer().addRule(new AddFixedAttributeSetMDRule(exampleSetInputPort, exampleSetOutputPort, suppliers));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Stops before any input is read or any request is sent when the license does not cover
        // this operator.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // read all cookies from cookie set
        SimpleCookieJar cookieJar = new SimpleCookieJar();
        ExampleSet cookieSet = cookieSetInputPort.getDataOrNull(ExampleSet.class);
        if (cookieSet != null) {

            Attribute urlAttribute = cookieSet.getAttributes().get(ATTRIBUTE_URL);
            if (urlAttribute == null) {
                throw new UserError(this, "web_automation.rest.url_attribute_missing");
            }
            if (!urlAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.url_attribute_must_be_nominal");
            }

            Attribute cookieAttribute = cookieSet.getAttributes().get(ATTRIBUTE_COOKIE);
            if (cookieAttribute == null) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_missing");
            }
            if (!cookieAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_must_be_nominal");
            }

            for (Example example : cookieSet) {
                // OkHttp's HttpUrl.parse returns null for text that is not a valid http or https
                // URL, which is turned into a user error naming the bad value.
                HttpUrl url = HttpUrl.parse(example.getNominalValue(urlAttribute));
                if (url == null) {
                    throw new UserError(this, "web_automation.rest.cookie_url_illegal", example.getNominalValue(urlAttribute));
                }
                // The cookie is parsed against its row's URL, and Cookie.parse returns null for an
                // unparsable cookie string, so a single bad row aborts the whole run.
                Cookie cookie = Cookie.parse(url, example.getNominalValue(cookieAttribute));
                if (cookie == null) {
                    throw new UserError(this, "web_automation.rest.cookie_illegal", example.getNominalValue(urlAttribute), example.getNominalValue(cookieAttribute));
                }
                cookieJar.storeCookie(url, cookie);
            }
        }

        // read all headers from the header set
        ExampleSet headerSet = headerSetInputPort.getDataOrNull(ExampleSet.class);
        // Kept outside the if block because the request loop reads header rows again for every
        // request; when no header set is connected, both stay null and are never used.
        Attribute nameAttribute = null;
        Attribute valueAttribute = null;
        if (headerSet != null) {

            nameAttribute = headerSet.getAttributes().get(ATTRIBUTE_HEADER);
            if (nameAttribute == null) {
                throw new UserError(this, "web_automation.rest.name_attribute_missing");
            }
            if (!nameAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.name_attribute_must_be_nominal");
            }

            valueAttribute = headerSet.getAttributes().get(ATTRIBUTE_VALUE);
            if (valueAttribute == null) {
                throw new UserError(this, "web_automation.rest.value_attribute_missing");
            }
            if (!valueAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.value_attribute_must_be_nominal");
            }
        }

        // get url
        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        // The URL column is required; a missing or non-nominal column is reported with the
        // configured column name.
        Attribute urlAttribute = exampleSet.getAttributes().get(getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        if (urlAttribute == null) {
            throw new UserError(this, "web_automation.rest.url_request_attribute_missing", getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        }
        if (!urlAttribute.isNominal()) {
            throw new UserError(this, "web_automation.rest.url_request_attribute_must_be_nominal", getParameterAsString(PARAMETER_URL_ATTRIBUTE));
        }

        Attribute connectionAttribute = null;
        RestConnectionConfigurable connection = null;
        // either we have a connection attribute or the default connection is used
        if (isParameterSet(PARAMETER_CONNECTION_ATTRIBUTE) && !getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE).isEmpty()) {
            connectionAttribute = exampleSet.getAttributes().get(getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            if (connectionAttribute == null) {
                throw new UserError(this, "web_automation.rest.connection_attribute_unknown", getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            }
            if (!connectionAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.connection_attribute_must_be_nominal", getParameterAsString(PARAMETER_CONNECTION_ATTRIBUTE));
            }
        } else {
            connection = RestConnectionConfigurable.getDefaultConfigurable();
        }

        // Both result columns are added to the input example set itself, so the delivered set is
        // the input plus these two columns.
        Attribute responseAttribute = ExampleSetModifier.createAttribute(exampleSet, getParameterAsString(PARAMETER_RESPONSE_BODY_ATTRIBUTE), Ontology.STRING, false);
        Attribute codeAttribute = ExampleSetModifier.createAttribute(exampleSet, getParameterAsString(PARAMETER_CODE_ATTRIBUTE), Ontology.INTEGER, false);

        // Total equals the row count, and row is reported after each successful request, so
        // progress reaches the total only when every row has been sent.
        getProgress().setTotal(exampleSet.size());
        getProgress().setCheckForStop(true);
        int row = 0;
        for (Example example : exampleSet) {
            if (connectionAttribute != null) {
                try {
                    // Looked up again for each row by the name in the connection column, so
                    // different rows can use different configurables. A failed lookup aborts the
                    // run and reports the row's name.
                    connection = (RestConnectionConfigurable) ConfigurationManager.getInstance().lookup("RESTConnection", example.getNominalValue(connectionAttribute),
                            getProcess().getRepositoryAccessor());
                } catch (ConfigurationException e) {
                    throw new UserError(this, e, "web_automation.retrieve_configurable_failed", example.getNominalValue(connectionAttribute), e.getMessage());
                }
            }

            Request.Builder builder = new Request.Builder();
            // prepare Request
            builder.url(connection.getBaseURL() + example.getValueAsString(urlAttribute));
            RequestBody requestBody = null;
            // A body is only built for methods OkHttp says require one, which reject none; the
            // others (GET, HEAD, ...) reject any body.
            if (HttpMethod.requiresRequestBody(getParameterAsString(PARAMETER_METHOD))) {
            // The form body is used only when the content type is the form MIME type and the form
            // editor is on; this matches the visibility rules for body and form_editor in
            // getParameterTypes. Otherwise the free text body is used if set, else an empty body.
            if (MIME_TYPES[0].equals(getParameterAsString(PARAMETER_BODY_CONTENT_TYPE)) && getParameterAsBoolean(PARAMETER_USE_FORM_EDITOR)) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                // Each list entry is a pair of form field id and value. The pairs are added in
                // list order and encoded by FormBody.
                List<String[]> formList = getParameterList(PARAMETER_FORM_EDITOR);
                for (String[] p : formList) {
                    formBodyBuilder.add(p[0], p[1]);
                }

                requestBody = formBodyBuilder.build();
            } else if (isParameterSet(PARAMETER_BODY)) {
                // The body text is sent as-is, with the content type parameter parsed as its media
                // type; the same text goes out for every row.
                requestBody = RequestBody.create(MediaType.parse(getParameterAsString(PARAMETER_BODY_CONTENT_TYPE)), getParameterAsString(PARAMETER_BODY));
            } else {
                // Methods that need a body still receive a zero-length one when neither the form
                // editor nor a body text is set.
                requestBody = RequestBody.create(null, new byte[0]);
            }
            }
            // For methods that take no body, requestBody is still null here, which OkHttp's
            // builder accepts for those methods.
            builder.method(getParameterAsString(PARAMETER_METHOD), requestBody);

            // add headers
            List<String[]> headerList = getParameterList(PARAMETER_HEADERS);
            for (String[] p : headerList) {
                builder.addHeader(p[0], p[1]);
            }
            if (headerSet != null) {
                for (Example header : headerSet) {
                    // NaN marks a missing value, so a header row is skipped whenever its name or
                    // value is missing instead of sending an empty header.
                    if (Double.isNaN(header.getValue(nameAttribute)) || Double.isNaN(header.getValue(valueAttribute))) {
                        continue;
                    }
                    builder.addHeader(header.getNominalValue(nameAttribute), header.getNominalValue(valueAttribute));
                }
            }

            // build and send request
            try {
                Request request = builder.build();
                // Compression and the cloned cookie jar are passed with the row's connection; what
                // makeCall does with them is defined in HttpConnectionManager.
                Response response = HttpConnectionManager.makeCall(connection, request, getParameterAsBoolean(PARAMETER_ENABLE_COMPRESSION), cookieJar.clone());

                // The status code is stored for any response that arrives, including error codes.
                // Only an IOException stops the run.
                example.setValue(codeAttribute, response.code());
                // The whole response body is read into memory as a string and stored in the row's
                // response column.
                example.setValue(responseAttribute, response.body().string());
            } catch (IOException e) {
                // Any I/O failure aborts the operator, naming the full URL built for that row.
                // Rows already processed keep the values written to them.
                throw new UserError(this, e, "web_automation.io_error", connection.getBaseURL() + example.getValueAsString(urlAttribute), e.getMessage());
            }

            row++;
            getProgress().setCompleted(row);
        }

        // deliver example set
        exampleSetOutputPort.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Starts from the parameters of the parent class, which the loop at the end also marks as
        // non-expert.
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeAttribute(PARAMETER_URL_ATTRIBUTE, "The attribute containing the url to make a call to.", exampleSetInputPort, false,
                Ontology.NOMINAL));
        types.add(new ParameterTypeAttribute(PARAMETER_CONNECTION_ATTRIBUTE,
                "If this optional attribute is selected, then the attribute needs to contain a name of a REST configurable. This is used for the respective call. The base URL and all rates, authentication is hence used from there. If not, the url attributes is interpreted as absolute URL.",
                exampleSetInputPort, true, Ontology.NOMINAL));
        types.add(new ParameterTypeString(PARAMETER_RESPONSE_BODY_ATTRIBUTE, "The attribute name of the newly created attribute that will contain the response body.",
                "Response"));
        types.add(new ParameterTypeString(PARAMETER_CODE_ATTRIBUTE, "The attribute name of the newly created attribute that will contain the response code.",
                "ResponseCode"));

        // http headers
        types.add(new ParameterTypeList(PARAMETER_HEADERS, "Sets the headers of the http request.", new ParameterTypeString("name", "The name of the header"),
                new ParameterTypeString("value", "The value of the header")));

        // add the method selection parameter
        types.add(new ParameterTypeCategory(PARAMETER_METHOD, "Select the method for the http call.", HttpConnectionManager.METHODS, 1));

        ParameterType type = null;
        // select the body type
        types.add(type = new ParameterTypeStringCategory(PARAMETER_BODY_CONTENT_TYPE, "The content type of the body according to RFC 2045.", MIME_TYPES));
        type.setOptional(true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false, new int[] { 0, 3, 4, 5, 6, 7, 8 }));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, HttpConnectionManager.METHOD_PUT,
                HttpConnectionManager.METHOD_POST, HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH, HttpConnectionManager.METHOD_REPORT));

        // let the user choose between the form editor and a manually written body
        types.add(type = new ParameterTypeBoolean(PARAMETER_USE_FORM_EDITOR, "If checked, you can enter the single values of the form instead writing the body manually.",
                true));
        // The form editor switch only matters for the form content type, so it is shown only when
        // that type is selected.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));

        // input for the body
        types.add(type = new ParameterTypeText(PARAMETER_BODY, "If your method allows a body, you can enter it here.", TextType.PLAIN, true));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false, new int[] { 0, 3, 4, 5, 6, 7, 8 }));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, HttpConnectionManager.METHOD_PUT,
                HttpConnectionManager.METHOD_POST, HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH, HttpConnectionManager.METHOD_REPORT));
        // The free text body is shown when the form editor is off or the content type is not the
        // form type. This is the exact complement of form_editor's two conditions below, so at
        // most one of the two body inputs is visible.
        type.registerDependencyCondition(new OrParameterCondition(this, false, new ParameterCondition[] { new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, false),
                new NonEqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]) }));

        types.add(type = new ParameterTypeList(PARAMETER_FORM_EDITOR, "You can enter the form data here.", new ParameterTypeString("id", "The id of the form element."),
                new ParameterTypeString("value", "The value")));
        // The form field list is shown only for the form content type with the editor switched on,
        // the same case in which doWork builds a FormBody.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, true));

        // Passed on to HttpConnectionManager.makeCall for every request, whether or not the
        // request carries a body.
        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_COMPRESSION, "If checked, the body will be gziped to send data in a compressed way.", false));

        // Clears the expert flag on every parameter, including those inherited from the parent
        // class, so all of them are shown in the normal view.
        for (ParameterType pt : types) {
            pt.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Returns the product information of the web automation extension, tying this operator to
        // that extension's license.
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }
}
