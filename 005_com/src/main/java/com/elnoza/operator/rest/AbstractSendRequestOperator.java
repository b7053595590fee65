/*
 * Builds one HTTP request from the operator's parameters and its optional input ports, sends it
 * through a REST connection configuration, and turns the reply into example sets. The body comes
 * from the "request body" file port if that port is connected; otherwise it comes from the form
 * list or the body text. Headers come from the parameter list and then from the "header set" port,
 * and cookies from the "cookie set" port go into a fresh jar. After the call, the status, the
 * final URL and the response headers become the header set, and whatever the jar holds becomes the
 * cookie set. Subclasses read the response body in processResponseBody, which runs before any
 * output is delivered.
 */
package com.elnoza.operator.rest;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.io.http.SimpleCookieJar;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.rest.RestConnectionConfigurable;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Base class for operators that send an http request to a REST connection and deliver the
 * response headers and cookies.
 */
public abstract class AbstractSendRequestOperator extends OrderedPortOperator {

    /**
     * Its single entry is referenced by index 0 in doWork and in the parameter conditions, so the
     * form editor only applies to exactly this content type.
     */
    public static final String[] MIME_TYPES = new String[] { "application/x-www-form-urlencoded" };
    /**
     * These attribute names are used both to validate the input header and cookie sets and to
     * build the output sets, so the output of one operator can feed the input of another.
     */
    public static final String ATTRIBUTE_VALUE = "Value";
    public static final String ATTRIBUTE_HEADER = "Name";
    public static final String ATTRIBUTE_COOKIE = "Cookie";
    public static final String ATTRIBUTE_URL = "URL";

    public static final String PARAMETER_METHOD = "method";
    public static final String PARAMETER_BODY = "body";
    public static final String PARAMETER_ENABLE_COMPRESSION = "enable_compression";
    public static final String PARAMETER_BODY_CONTENT_TYPE = "body_content_type";
    public static final String PARAMETER_CONNECTION = "connection";
    public static final String PARAMETER_ENDPOINT = "endpoint";
    public static final String PARAMETER_HEADERS = "headers";
    public static final String PARAMETER_USE_FORM_EDITOR = "use_form_editor";
    public static final String PARAMETER_FORM_EDITOR = "form_editor";
    /**
     * This field initializer runs before the constructor body, so the pass-through port pairs are
     * created before the body, cookie and header ports. doWork passes the through data on only
     * after a successful call.
     */
    protected OneToOneExtender throughPort = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();
    protected InputPort bodyInputPort;
    protected InputPort cookieSetInputPort;
    protected OutputPort cookieSetOutputPort;
    protected InputPort headerSetInputPort;
    protected OutputPort headerSetOutputPort;

    /**
     * This static template supplies the fixed output metadata at design time, and doWork takes a
     * per-run instance from it through getInstance before adding rows.
     */
    protected static final ExampleSetCreator HEADER_SET_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_HEADER, ATTRIBUTE_VALUE },
            new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL });

    protected static final ExampleSetCreator COOKIE_SET_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_URL, ATTRIBUTE_COOKIE },
            new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL });

    /**
     * Every input port created here is optional at run time, because doWork reads them with
     * isConnected or getDataOrNull. The output metadata rules are fixed, so the header and cookie
     * sets always advertise two nominal columns, whatever the inputs are.
     */
    public AbstractSendRequestOperator(OperatorDescription description) {
        super(description);
        bodyInputPort = getInputPorts().createPort("request body");
        cookieSetInputPort = getInputPorts().createPort("cookie set");
        cookieSetOutputPort = getOutputPorts().createPort("cookie set");
        headerSetInputPort = getInputPorts().createPort("header set");
        headerSetOutputPort = getOutputPorts().createPort("header set");

        bodyInputPort.addPrecondition(new SimplePrecondition(bodyInputPort, new MetaData(FileObject.class), false));
        headerSetInputPort.addPrecondition(new SimplePrecondition(headerSetInputPort, new ExampleSetMetaData(), false));
        cookieSetInputPort.addPrecondition(new SimplePrecondition(cookieSetInputPort, new ExampleSetMetaData(), false));

        getTransformer().addRule(new GenerateFixedExampleSetMDRule(headerSetOutputPort, HEADER_SET_CREATOR.getMetaData()));
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(cookieSetOutputPort, COOKIE_SET_CREATOR.getMetaData()));

        getTransformer().addRule(throughPort.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // The licence is checked first, so no connection lookup or network traffic happens when
        // the functionality is not licensed.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // The connection is resolved once and reused for the URL, for the call itself and for the
        // error message.
        final RestConnectionConfigurable connectionConfig = getConnectionConfig();
        final Request.Builder builder = new Request.Builder();

        // set base url and endpoint
        if (isParameterSet(PARAMETER_ENDPOINT)) {
            builder.url(connectionConfig.getBaseURL() + getParameterAsString(PARAMETER_ENDPOINT));
        } else {
            builder.url(connectionConfig.getBaseURL());
        }

        // create the body of the http request
        RequestBody body = null;
        // A body is built only for methods that OkHttp says require one. For every other method
        // the body stays null, which builder.method accepts for methods without a body.
        if (HttpMethod.requiresRequestBody(getParameterAsString(PARAMETER_METHOD))) {
            final String contentType = getParameterAsString(PARAMETER_BODY_CONTENT_TYPE);
            // A connected body port takes precedence over the form editor and the body text
            // parameters.
            if (bodyInputPort.isConnected()) { // if the body input port is connected,
                                               // its file is taken for the body
                final FileObject bodyFileObject = bodyInputPort.getData(FileObject.class);
                // The file is streamed lazily: a new stream is opened each time OkHttp writes the
                // body, so nothing is loaded into memory up front. writeTo may only throw
                // IOException, so an OperatorException from opening the file is wrapped into one.
                body = new RequestBody() {

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        try (Source source = Okio.source(bodyFileObject.openStream())) {
                            sink.writeAll(source);
                        } catch (OperatorException e) {
                            throw new IOException("Reading from File Object cause error.", e);
                        }
                    }

                    @Override
                    public MediaType contentType() {
                        // The content type parameter is parsed on each call, so the request
                        // carries whatever media type the user selected or typed.
                        return MediaType.parse(contentType);
                    }
                };
            } else { // otherwise the body of the mask is taken
                // The form editor is used only when both hold: the content type equals
                // form-urlencoded and the flag is set. FormBody then encodes the id/value pairs
                // and supplies its own content type.
                if (MIME_TYPES[0].equals(contentType) && getParameterAsBoolean(PARAMETER_USE_FORM_EDITOR)) {
                    // it the content type is form urlencoded and the form editor is used, then the
                    // form form parameters will be used for the body
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    for (String[] pair : getParameterList(PARAMETER_FORM_EDITOR)) {
                        bodyBuilder.add(pair[0], pair[1]);
                    }
                    body = bodyBuilder.build();
                } else {
                    // If the body text is unset, the body is empty.
                    if (isParameterSet(PARAMETER_BODY)) {
                        // if a body is set in the parameters, then it is set for the body
                        body = RequestBody.create(MediaType.parse(contentType), getParameterAsString(PARAMETER_BODY));
                    } else {
                        // An empty body without a media type is still needed, because a method
                        // that requires a body cannot be given null at builder.method.
                        body = RequestBody.create(null, new byte[0]);
                    }
                }
            }

        }
        // The method string is the same parameter that decided above whether a body was built, so
        // the two stay consistent.
        builder.method(getParameterAsString(PARAMETER_METHOD), body);

        // set headers
        List<String[]> headers = getParameterList(PARAMETER_HEADERS);
        // addHeader appends rather than replaces, so a name that appears both here and in the
        // input set is sent as several header lines.
        for (String[] headerValue : headers) {
            builder.addHeader(headerValue[0], headerValue[1]);
        }
        // set headers from input
        ExampleSet header = headerSetInputPort.getDataOrNull(ExampleSet.class);
        // The checks run in a fixed order: Name missing, Name not nominal, Value missing, Value
        // not nominal. The first failing check determines the error reported.
        if (header != null) {
            Attribute headerAttribute = header.getAttributes().get(ATTRIBUTE_HEADER);
            if (headerAttribute == null) {
                throw new UserError(this, "web_automation.rest.name_attribute_missing");
            }
            if (!headerAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.name_attribute_must_be_nominal");
            }
            Attribute valueAttribute = header.getAttributes().get(ATTRIBUTE_VALUE);
            if (valueAttribute == null) {
                throw new UserError(this, "web_automation.rest.value_attribute_missing");
            }
            if (!valueAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.value_attribute_must_be_nominal");
            }

            for (Example example : header) {
                // A row with a missing value in either column is skipped silently instead of
                // raising an error.
                if (!Double.isNaN(example.getValue(headerAttribute)) && !Double.isNaN(example.getValue(valueAttribute))) {
                    builder.addHeader(example.getNominalValue(headerAttribute), example.getNominalValue(valueAttribute));
                }
            }
        }

        // A new jar is created on each run, so cookies never carry over between executions except
        // through the cookie set ports.
        SimpleCookieJar cookieJar = new SimpleCookieJar();
        // set cookies from input
        ExampleSet cookies = cookieSetInputPort.getDataOrNull(ExampleSet.class);
        if (cookies != null) {
            Attribute urlAttribute = cookies.getAttributes().get(ATTRIBUTE_URL);
            if (urlAttribute == null) {
                throw new UserError(this, "web_automation.rest.url_attribute_missing");
            }
            if (!urlAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.url_attribute_must_be_nominal");
            }
            Attribute cookieAttribute = cookies.getAttributes().get(ATTRIBUTE_COOKIE);
            if (cookieAttribute == null) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_missing");
            }
            if (!cookieAttribute.isNominal()) {
                throw new UserError(this, "web_automation.rest.cookie_attribute_must_be_nominal");
            }

            for (Example example : cookies) {
                // Unlike header rows, cookie rows are not checked for missing values. Any row
                // whose URL does not parse stops execution with the offending URL in the message.
                HttpUrl url = HttpUrl.parse(example.getNominalValue(urlAttribute));
                if (url == null) {
                    throw new UserError(this, "web_automation.rest.cookie_url_illegal", example.getNominalValue(urlAttribute));
                }
                // Cookie.parse interprets the text as a Set-Cookie value for that URL and returns
                // null if it cannot accept it; that case raises an error that names both strings.
                Cookie cookie = Cookie.parse(url, example.getNominalValue(cookieAttribute));
                if (cookie == null) {
                    throw new UserError(this, "web_automation.rest.cookie_illegal", example.getNominalValue(urlAttribute),
                            example.getNominalValue(cookieAttribute));
                }
                cookieJar.storeCookie(url, cookie);
            }
        }

        Response response = null;
        try {
            // The jar filled from the input is handed to the call, and the compression flag is
            // passed along with the built request.
            response = HttpConnectionManager.makeCall(connectionConfig, builder.build(), getParameterAsBoolean(PARAMETER_ENABLE_COMPRESSION), cookieJar);
            {
                // The first two rows are synthetic. For example, a reply with status 200 gives the
                // row ("http-status", "200"). The second row holds the URL of the request that
                // produced the response, which is read from the response rather than from the
                // builder.
                ExampleSetCreator headerCreator = HEADER_SET_CREATOR.getInstance();

                // get status from response
                headerCreator.setValue(ATTRIBUTE_HEADER, "http-status");
                headerCreator.setValue(ATTRIBUTE_VALUE, response.code() + "");
                headerCreator.commit();
                // get url from response
                headerCreator.setValue(ATTRIBUTE_HEADER, "http-url");
                headerCreator.setValue(ATTRIBUTE_VALUE, response.request().url().toString());
                headerCreator.commit();

                // get headers from response
                Map<String, List<String>> headerMap = response.headers().toMultimap();
                // Each value of a multi-valued header becomes its own row, so a header sent twice
                // yields two rows with the same name.
                for (Map.Entry<String, List<String>> headerEntry : headerMap.entrySet()) {
                    for (String headerValue : headerEntry.getValue()) {
                        headerCreator.setValue(ATTRIBUTE_HEADER, headerEntry.getKey());
                        headerCreator.setValue(ATTRIBUTE_VALUE, headerValue);
                        headerCreator.commit();
                    }
                }
                // The jar is read after the call, so the cookie set includes the cookies supplied
                // on the input port.
                ExampleSetCreator cookieCreator = COOKIE_SET_CREATOR.getInstance();
                // get cookies from cookie jar
                Map<HttpUrl, List<Cookie>> cookieMap = cookieJar.getStoredCookies();
                for (Map.Entry<HttpUrl, List<Cookie>> cookieEntry : cookieMap.entrySet()) {
                    for (Cookie cookie : cookieEntry.getValue()) {
                        cookieCreator.setValue(ATTRIBUTE_URL, cookieEntry.getKey().toString());
                        cookieCreator.setValue(ATTRIBUTE_COOKIE, cookie.toString());
                        cookieCreator.commit();
                    }
                }

                // The subclass handles the body before anything is delivered, so if it throws,
                // none of the cookie, header or through outputs are delivered.
                processResponseBody(response);

                cookieSetOutputPort.deliver(cookieCreator.finish());
                headerSetOutputPort.deliver(headerCreator.finish());
                throughPort.passDataThrough();
            }
        } catch (IOException e) {
            // The reported URL is rebuilt from the base URL and the endpoint parameter in the same
            // way as the request URL was.
            throw new UserError(this, e, "web_automation.io_error", connectionConfig.getBaseURL() + getParameterAsString(PARAMETER_ENDPOINT), e.getMessage());
        }


    }

    /**
     * Process the body returned by the server. This method is implemented by the children of this
     * class.
     * 
     * @param response
     *            the http response of the server
     * @throws IOException
     *             any error occurred while reading the response
     * @throws UserError
     *             any other error of the user
     * @throws OperatorException
     */
    protected abstract void processResponseBody(Response response) throws IOException, UserError, OperatorException;

    /**
     * Looks up the configurable of type "RESTConnection" by the name in the connection parameter,
     * using the process's repository accessor. A lookup failure is turned into a UserError that
     * carries the connection name and the cause message.
     */
    protected RestConnectionConfigurable getConnectionConfig() throws UserError {
        RestConnectionConfigurable config;
        try {
            config = (RestConnectionConfigurable) ConfigurationManager.getInstance().lookup("RESTConnection", getParameterAsString(PARAMETER_CONNECTION),
                    getProcess().getRepositoryAccessor());
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "web_automation.retrieve_configurable_failed", getParameterAsString(PARAMETER_CONNECTION), e.getMessage());
        }
        return config;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The provider returns the body port field at the time the condition is evaluated. The one
        // instance is registered on the form-editor flag, the body text and the form list
        // parameters.
        PortConnectedCondition bodyPortNotConnectedCondition = new PortConnectedCondition(this, new PortProvider() {

            @Override
            public Port getPort() {
                return bodyInputPort;
            }

        }, false, false);

        List<ParameterType> types = super.getParameterTypes();

        // The connection parameter is marked as not optional because doWork always needs a
        // configuration to obtain the base URL.
        ParameterTypeConfigurable connectionParameterType = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Select the connection.", "RESTConnection");
        connectionParameterType.setOptional(false);
        types.add(connectionParameterType);

        types.add(new ParameterTypeString(PARAMETER_ENDPOINT, "The endpoint of the RESTful Webservice. Will be added to the base url of the connection.", true));

        types.add(new ParameterTypeList(PARAMETER_HEADERS, "Sets the headers of the http request.", new ParameterTypeString("name", "The name of the header"),
                new ParameterTypeString("value", "The value of the header")));

        // The method is chosen from HttpConnectionManager.METHODS, and its name string is what
        // doWork passes to the request builder.
        types.add(new ParameterTypeCategory(PARAMETER_METHOD, "Select the method for the http call.", HttpConnectionManager.METHODS, 1));

        // The MIME_TYPES entry is offered as the category for this parameter, and doWork compares
        // the chosen value against it and parses it as the media type.
        ParameterType type = new ParameterTypeStringCategory(PARAMETER_BODY_CONTENT_TYPE, "The content type of the body according to RFC 2045.", MIME_TYPES);
        type.setOptional(true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false, 0, 3, 4, 5, 6, 7, 8));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, HttpConnectionManager.METHOD_PUT,
                HttpConnectionManager.METHOD_POST, HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH, HttpConnectionManager.METHOD_REPORT));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_USE_FORM_EDITOR,
                "If checked, you can enter the single values of the form instead writing the body manually.", true);
        // The form-editor flag depends on the content type being exactly the form-urlencoded
        // entry, which matches the test doWork applies.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));
        type.registerDependencyCondition(bodyPortNotConnectedCondition);
        types.add(type);

        type = new ParameterTypeText(PARAMETER_BODY, "If your method allows a body, you can enter it here.", TextType.PLAIN, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, false, 0, 3, 4, 5, 6, 7, 8));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_METHOD, HttpConnectionManager.METHODS, true, HttpConnectionManager.METHOD_PUT,
                HttpConnectionManager.METHOD_POST, HttpConnectionManager.METHOD_PATCH, HttpConnectionManager.METHOD_PROPPATCH, HttpConnectionManager.METHOD_REPORT));
        type.registerDependencyCondition(bodyPortNotConnectedCondition);
        // The body text applies when the form-editor flag is off or the content type is not
        // form-urlencoded, which mirrors the branch in doWork that reads the body parameter.
        type.registerDependencyCondition(new OrParameterCondition(this, false, new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, false),
                new NonEqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0])));
        types.add(type);

        type = new ParameterTypeList(PARAMETER_FORM_EDITOR, "You can enter the form data here.", new ParameterTypeString("id", "The id of the form element."),
                new ParameterTypeString("value", "The value"));
        // The form list depends on the same content type, a set flag and the body port condition,
        // so it matches the form branch in doWork.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_BODY_CONTENT_TYPE, false, MIME_TYPES[0]));
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_FORM_EDITOR, false, true));
        type.registerDependencyCondition(bodyPortNotConnectedCondition);
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_COMPRESSION, "If checked, the body will be gziped to send data in a compressed way.", false));

        // Every parameter, including those inherited from the superclass, is marked non-expert.
        for (ParameterType t : types) {
            t.setExpert(false);
        }
        return types;

    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;

    }

}
