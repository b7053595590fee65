/*
 * Renders a web app into one HTML page by filling a Freemarker template and delivers it, with its
 * settings, variables and secrets, as a WebAppRMObject. doWork runs in a fixed order: it checks
 * the license and optional authentication, loads the translation tables, and picks the bundled
 * template or a custom blob entry. It then builds the client settings, gathers variables and extra
 * header files, and runs the subprocesses. Last it serializes variables and components to JSON for
 * the template. Variables and extra HTML sit in instance maps that are cleared at the start of
 * each run, and defineVariable and defineAdditionalHTML add to them. The class also serves as a
 * Translator: it looks a key up in the current language, then the fallback language, and otherwise
 * returns the key itself.
 */
package com.elnoza.operator.webapp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnoza.gui.parameter.ParameterTypeButton;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.WebAppRMObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.layout.LayoutOperator;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.tools.Base64Tools;
import com.elnoza.tools.Translator;
import com.elnoza.tools.URLTools;
import com.elnoza.webapp.Variable;
import com.solrevex.ProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.io.Encoding;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.tika.io.IOUtils;

/**
 * The operator that takes Components and renders a WebApp from them.
 */
public class CreateWebAppOperator extends LayoutOperator implements Translator {

	/**
	 * Joins the encoded hash of the app id to DEFAULT_CONTAINER_ID to form the id of the HTML
	 * container element.
	 */
	private static final String ID_SEPARATOR = "_";

	public static final String PARAMETER_TITLE = "title";
	public static final String PARAMETER_USE_DEFAULT_TEMPLATE = "use_default_template";
	public static final String PARAMETER_REQUIRE_AUTHENTICATION = "require_authentication";
	public static final String PARAMETER_DEBUG_MODE = "debug";
	public static final String PARAMETER_TEMPLATE = "template";
	public static final String PARAMETER_INIT_PROCESS = "init_process";
	public static final String PARAMETER_ADDITIONAL_FILES = "additional_files";
	public static final String PARAMETER_FILE = "file";
	public static final String PARAMETER_VARIABLES = "variables";
	public static final String PARAMETER_VARIABLE = "variable";
	public static final String PARAMETER_INITIAL_VALUE = "initial_value";
	public static final String PARAMETER_LANGUAGE = "language";
	public static final String PARAMETER_LANGUAGE_FALL_BACK = "language_fallback";
	public static final String DEFAULT_CONTAINER_ID = "container";
	public static final String PARAMETER_DATE_FORMAT = "date_format";

	public static final String PORT_VARIABLES_DEFINITION = "variables definition";
	public static final String PARAMETER_VARIABLES_KEY_ATTRIBUTE = "variables_key_attribute";
	public static final String PARAMETER_VARIABLES_VALUE_ATTRIBUTE = "variables_value_attribute";

	/**
	 * Column names the translation table must contain; readTranslationTable throws a UserError
	 * naming the first one that is missing.
	 */
	private static final String ATTRIBUTE_TEXT = "Text";
	private static final String ATTRIBUTE_KEY = "Key";
	private static final String ATTRIBUTE_LANGUAGE = "Language";

	/**
	 * This is the Freemarker Template for the HTML page, loaded from the extension's resources. It
	 * is cached locally for reuse by the operator.
	 */
	private static Template DEFAULT_TEMPLATE = null;

	/**
	 * Optional example set with one row per variable; the key and value attribute parameters
	 * choose which columns hold the name and the default value.
	 */
	private final InputPort variablesDefInputPort = getInputPorts().createPort(PORT_VARIABLES_DEFINITION);

	/**
	 * Optional example set with Language, Key and Text columns; it is read only when data is
	 * present on this port.
	 */
	private final InputPort languageTranslationInputPort = getInputPorts().createPort("language translation");

	/**
	 * A map from variable to its default value.
	 */
	private final Map<Variable, String> variablesMap = new HashMap<>();

	/**
	 * A map from page section to the extra HTML added to it.
	 */
	private final Map<String, StringBuilder> additionalHTML = new HashMap<>();
	/**
	 * Loads the bundled template from the classpath under /com/elnoza/webapp/, relative to the
	 * extension class, and also parses any custom template, so both use UTF-8 and the US locale.
	 */
	private final Configuration templateConfig;
	/**
	 * Stays null until initTranslation or setLocale assigns it; while it is null, getLocale uses
	 * the language parameter or the fallback locale.
	 */
	private String currentLocale = null;
	/**
	 * Starts as "en" and is replaced only when the language_fallback parameter is set and
	 * translation data is present.
	 */
	private String fallbackLocale = "en";

	/**
	 * Created fresh by initTranslation and emptied in the finally block of doWork, so translate
	 * only finds entries while a run is in progress.
	 */
	private Map<String, String> languageTranslationMap;

	private Map<String, String> languageTranslationFallbackMap;

	public CreateWebAppOperator(OperatorDescription description) {
		super(description, WebAppRMObject.class);

		// Declares example-set metadata as what the variables definition port expects.
		variablesDefInputPort.addPrecondition(new SimplePrecondition(variablesDefInputPort, new ExampleSetMetaData(), false));

		// Runs Freemarker with 2.3.20 compatibility, so template behaviour follows that version's
		// rules.
		templateConfig = new Configuration(new Version(2, 3, 20));
		templateConfig.setClassForTemplateLoading(PluginInitWebAppBuilderExtension.class, "/com/elnoza/webapp/");
		templateConfig.setDefaultEncoding("UTF-8");
		templateConfig.setLocale(Locale.US);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		// The license check comes before any other work, so an unlicensed run fails before
		// anything is computed or delivered.
		if (!isLicensed) {
			throw new UserError(this, "rmx_webapp_builder.license_exceeded_functionality");
		}

		// An app whose process has no location gets the id "default"; otherwise the menu string of
		// the process location is used, so every app saved at the same place gets the same id.
		String webappID = "default";
		ProcessLocation processLocation = getProcess().getProcessLocation();
		if (processLocation != null) {
			webappID = processLocation.toMenuString();
		}

		// String.hashCode is deterministic, so the same webappID always yields the same container
		// id, made of the encoded hash followed by "_container".
		String containerID = Base64Tools.encode(webappID.hashCode()) + ID_SEPARATOR + DEFAULT_CONTAINER_ID;

		// Testing if we are on the AppServer and if yes, are we authenticated.
		if (getParameterAsBoolean(PARAMETER_REQUIRE_AUTHENTICATION) && SolreVex.getExecutionMode() == SolreVex.ExecutionMode.APPSERVER) {
			if (getProcess().getContext() instanceof ServerProcessContext) {
				ServerProcessContext context = (ServerProcessContext) getProcess().getContext();
				WebAuthenticationObject authenticationObject = context.getAuthenticationObject();
				// A session that is not authenticated, or whose user name is "anonymousUser",
				// fails the run.
				if (!authenticationObject.isAuthenticated() || "anonymousUser".equals(authenticationObject.getUserName())) {
					throw new OperatorException("Web App requires authenticated, but user is not authenticated.");
				}
			} else {
				// In any other process context, the _ra_user macro stands in for the login: if it
				// is absent or equals "anonymous", the run fails.
				if (getProcess().getMacroHandler().getMacro("_ra_user") == null || getProcess().getMacroHandler().getMacro("_ra_user").equals("anonymous")) {
					throw new OperatorException("Web App requires authenticated, but user is not authenticated.");
				}
			}
		}

		// Translation tables are loaded before the template and subprocesses, so translate has
		// data for every later step of this run.
		initTranslation();

		// The bundled template is the starting value and is replaced only when
		// use_default_template is off.
		Template template = getDefaultTemplate();
		if (!getParameterAsBoolean(PARAMETER_USE_DEFAULT_TEMPLATE)) {
			// The custom template must be a blob entry. Its bytes are decoded with the charset
			// from the Encoding parameters, which are shown only when the default template is off.
			RepositoryLocation location = new RepositoryLocation(getParameterAsString(PARAMETER_TEMPLATE));
			// TODO: there should be a proper routine to get a blob object from a located repository
			// entry
			try {
				Entry entry = location.locateEntry();
				if (!(entry instanceof BlobEntry)) {
					throw new UserError(this, "rmx_webapp_builder.backend.needs_to_be_blob_entry", location.toString());
				}
				BlobEntry blobEntry = ((BlobEntry) entry);
				// The custom template is parsed with the same configuration as the bundled one and
				// is named "custom".
				template = new Template("custom", new StringReader(
						IOUtils.toString(blobEntry.openInputStream(), Encoding.getEncoding(this).name())), templateConfig);
			} catch (RepositoryException e) {
				// Repository lookup and read failures are both wrapped in OperatorExceptions, so
				// the run stops before any settings are built.
				throw new OperatorException("Could not load repository entry.", e);
			} catch (IOException e) {
				throw new OperatorException("Could not read from repository", e);
			}
		}

		// The client settings use the relative endpoints "get", "action" and "auth". An unset
		// title becomes an empty string, and the date format parameter is converted to the
		// client's date format syntax.
		ComplexSettingValue clientApplicationSettings = new ComplexSettingValue();
		clientApplicationSettings.set("webapp_id", webappID)
				.set("application_title", isParameterSet(PARAMETER_TITLE) ? getParameterAsString(PARAMETER_TITLE) : "").set("html_container_id", containerID)
				.set("data_server_url", "get").set("action_server_url", "action").set("authentication_url", "auth")
				.set("date_format", WebixResources.toWebixDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT)))
				.set("debug", getParameterAsBoolean(PARAMETER_DEBUG_MODE));

		// Clearing the map first means each run starts with only the port and parameter variables;
		// anything added during the subprocess run is then added on top.
		variablesMap.clear();
		getVariablesWithDefaults().forEach(this::defineVariable);

		StringBuilder additionalScripts = new StringBuilder();
		// Each entry becomes one tag. Absolute repository paths are rejected. Entries starting
		// with "http" are used as they are. Any other entry is resolved against the process
		// location and prefixed with "static?path=". For example, "styles/app.css" becomes a
		// stylesheet link to static?path= followed by the resolved absolute path.
		if (isParameterSet(PARAMETER_ADDITIONAL_FILES)) {
			String[] additionalFilesPaths = ParameterTypeEnumeration
					.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_FILES));
			for (String url : additionalFilesPaths) {
				// check if url is repository entry URL

				boolean isRepositoryEntry = true;
				if (RepositoryLocation.isAbsolute(url)) {
					throw new UserError(this, "rmx_webapp_builder.validation.absolute_path", url);
				}

				if (url.startsWith("http")) {
					isRepositoryEntry = false;
				} else {
					url = getProcess().resolveRepositoryLocation(url).getAbsoluteLocation();
				}

				if (isRepositoryEntry) {
					url = "static?path=" + url;
				}

				// The tag type is chosen by substring, checked in order: ".css" gives a stylesheet
				// link, then ".js" gives a script tag, and anything else gives a bare link
				// element.
				if (url.contains(".css")) {
					additionalScripts.append(MessageFormat.format("<link rel=\"stylesheet\" href=\"{0}\" type=\"text/css\">\n", url));
				} else if (url.contains(".js")) {
					additionalScripts.append(MessageFormat.format("<script src=\"{0}\"></script>\n", url));
				} else {
					additionalScripts.append(MessageFormat.format("<link href=\"{0}\">\n", url));
				}
			}
		}
		// The header snippet from the additional files is stored first, so header HTML defined
		// later during this run is appended after it.
		additionalHTML.clear();
		defineAdditionalHTML(additionalScripts, "header");

		// Called on the inherited inputExtender before any subprocess executes.
		inputExtender.passDataThrough();

		// Subprocesses run in their listed order, after the variable and HTML maps were reset and
		// seeded above.
		for (ExecutionUnit subprocess : getSubprocesses()) {
			subprocess.execute();
		}

		// write the model + html fragment to json

		// first build the variables object from the variable map

		ComplexSettingValue variablesDefaults = new ComplexSettingValue();
		/**
		 * TODO: I am not 100% sure if synchronization should actually go here, as we have not
		 * discussed a policy for synchronizing the variable map. However, as we implemented sync
		 * for the variable map, I added syn here to make sure we don't get
		 * ConcurrentModificationException if some condition parameter changes the variable map
		 * while we fetch the default values from all variables.
		 */
		synchronized (variablesMap) {
			// Values matching an optional minus sign, digits and an optional decimal part go out
			// as raw JSON numbers. For example, "42" and "-3.5" become numbers, while "1e3", "3."
			// and "" stay quoted strings.
			variablesMap.forEach((variable, value) -> {
				if (value.matches("-?\\d+(\\.\\d+)?")) { // Try to keep ints and doubles without the
															// quotes in the webapp vars
					variablesDefaults.set(variable.getName(), new RawSettingValue(value));
				} else {
					variablesDefaults.set(variable.getName(), value);
				}
			});
		}
		clientApplicationSettings.set("variables_defaults", variablesDefaults);

		// gather all the input components and render them
		WebAppComponentObject components = generateComponent();

		// Extracting the init process and storing the secrets (parameters, datastores)
		String initProcessLocation = isParameterSet(PARAMETER_INIT_PROCESS) ? components.getComponentSettings()
				.keepSecret(getParameterAsString(PARAMETER_INIT_PROCESS)).toString() : null;
		// Collected after keepSecret is called on the init process path, so the map includes that
		// entry when the parameter is set.
		Map<String, String> secretsMap = components.getComponentSettings().getAllSecrets();

		// Write the template
		try {
			/**
			 * write the correct content to the freemarker template and generate the whole HTML and
			 * deliver it finally
			 */
			HashMap<String, Object> model = new HashMap<>();
			// The template reads these five keys; additionalHtml maps each page section to its
			// accumulated HTML builder.
			model.put("additionalHtml", additionalHTML);
			model.put("webappTitle", clientApplicationSettings.getSettings().get("application_title"));
			model.put("containerID", clientApplicationSettings.getSettings().get("html_container_id"));
			model.put("webappSettings", clientApplicationSettings.asJSON());
			model.put("components", components.asJSON());
			StringWriter stringWriter = new StringWriter();

			// Rendering writes into memory first, and the output is delivered only after the whole
			// template has processed successfully.
			template.process(model, stringWriter);
			// deliver the HTML
			componentOutputPort.deliver(new WebAppRMObject(getParameterAsString(PARAMETER_TITLE), stringWriter.toString(), initProcessLocation,
					variablesMap, secretsMap, getParameterAsBoolean(PARAMETER_DEBUG_MODE)));
		} catch (JsonProcessingException e1) {
			throw new OperatorException("Unable to create JSON", e1);
		} catch (TemplateException e) {
			throw new OperatorException("Unable to create template", e);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Emptying both maps means translate returns the key unchanged once the run has ended,
			// and no text carries over into the next run.
			languageTranslationMap.clear();
			languageTranslationFallbackMap.clear();
		}

	}



	/**
	 * The open_webapp button is added only when the extension's API URL setting differs from the
	 * empty string. Every parameter, including the inherited ones, is then marked non-expert.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		String apiUrl = PluginInitWebAppBuilderExtension.getParameterValue("rmx_webapp_builder.webapp_api_url");
		if (!Objects.equals(apiUrl, "")) {
			types.add(new ParameterTypeButton("open_webapp", "", new ResourceAction("owc.browse_webapp") {

				private static final long serialVersionUID = -5213452401790623270L;

				@Override
				public void actionPerformed(ActionEvent e) {
					try {

						String api = PluginInitWebAppBuilderExtension
								.getParameterValue("rmx_webapp_builder.webapp_api_url");

						Map<String, String> requestParams = new HashMap<>();
						// The repository path is sent by default; the absolute location is used
						// instead when the API URL contains "api/execute/". The URL is then built
						// with path and format=html and opened in the browser, and errors are only
						// printed.
						String path = getProcess().getRepositoryLocation().getPath();
						if (api.contains("api/execute/")) {
							path = getProcess().getRepositoryLocation().getAbsoluteLocation();
						}

						requestParams.put("path", path);
						requestParams.put("format", "html");

						String encodedURL = URLTools.getDefault().encodeURL(api, requestParams);
						URL appUrl = new URL(encodedURL);
						RMUrlHandler.openInBrowser(appUrl);
					} catch (IOException | URISyntaxException uriSyntaxException) {
						uriSyntaxException.printStackTrace();
					}
				}
			}));
		}

		types.add(new ParameterTypeString(PARAMETER_TITLE,
				"Title of the Web App. This title will be shown on the web browser tab."));
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_INIT_PROCESS,
				"The processes optionally run to set initial app objects and variable values.", true));
		// Both attribute parameters depend on this condition, so they apply only while the
		// variables definition port is connected.
		PortConnectedCondition dynamicVarsPortConnectedCond = new PortConnectedCondition(getParameterHandler(), () -> variablesDefInputPort, true, true);
		ParameterTypeAttribute variableKeyParam = new ParameterTypeAttribute(PARAMETER_VARIABLES_KEY_ATTRIBUTE,
				"The Attribute which contains the variable key. This parameter is required when providing the variables definition port with an Example Set.",
				variablesDefInputPort, true, true);
		variableKeyParam.registerDependencyCondition(dynamicVarsPortConnectedCond);
		types.add(variableKeyParam);

		ParameterTypeAttribute variableValueParam = new ParameterTypeAttribute(PARAMETER_VARIABLES_VALUE_ATTRIBUTE,
				"The Attribute which contains the variable default value. This parameter is required when providing the variables definition port with an Example Set.",
				variablesDefInputPort, true, true);
		variableValueParam.registerDependencyCondition(dynamicVarsPortConnectedCond);
		types.add(variableValueParam);

		// Entries are tuples of name and initial value. getVariablesWithDefaults reads them after
		// the port rows, so a parameter entry replaces a port row with an equal variable key.
		var staticVariablesParam = new ParameterTypeEnumeration(PARAMETER_VARIABLES,
				"The list of variables defined in this WebApp with their initial values which can be overridden in the init process.",
				new ParameterTypeTupel("variable_key_and_value", "The name of the variable followed by the default value", new ParameterType[] {
						new ParameterTypeString(PARAMETER_VARIABLE, "The name of the variable."),
						new ParameterTypeString(PARAMETER_INITIAL_VALUE, "Initial value of the variable.") }));
		types.add(staticVariablesParam);

		types.add(new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_TEMPLATE,
				"Use the default template or specify your own html file as binary entry in the repository.", true));
		types.add(new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_FILES,
				"a list of any additional files (css/js/fonts) in order to add them to the main page.",
				new ParameterTypeRepositoryLocation(PARAMETER_FILE, "The relative path to a File entry. (path can also be a URL)", true, false, false, false,
						false)));

		types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT,
				"Choose the default date format that should be used for parsing dates across the WebApp. WebApp Variables that get assigned using a DatePicker will store values in this format.",
				"MM/dd/yyyy h:mm a", true));
		types.add(new ParameterTypeBoolean(PARAMETER_REQUIRE_AUTHENTICATION,
				"Require the WebApp to ask for username and a password (Basic Authorization).", false));
		types.add(new ParameterTypeBoolean(PARAMETER_DEBUG_MODE,
				"In debug mode, the caching of web apps is disabled, so that every reload reflects changes in the webapp. It also will log events, variable changes and actions to the console on client side. Turn off for deployment.",
				true));
		// Shown only when use_default_template is false; the Encoding parameters below share the
		// same condition because they only affect reading the custom template.
		ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_TEMPLATE,
				"The blob entry containing your own template html file.", true);
		type.registerDependencyCondition(
				new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_DEFAULT_TEMPLATE, true, false));
		types.add(type);



		types.add(new ParameterTypeString(PARAMETER_LANGUAGE,
				"The identifier for the language used as in the translation table's Language attribute.", true));
		types.add(new ParameterTypeString(PARAMETER_LANGUAGE_FALL_BACK,
				"The identifier for the fall-back language used when no value is defined in the translation table for the current language. Can be used for incomplete translations to avoid showing the keys.",
				true));
		Encoding.getParameterTypes(this).forEach(encodingType -> {
			encodingType.registerDependencyCondition(
					new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_DEFAULT_TEMPLATE, true, false));
			types.add(encodingType);
		});
		types.addAll(super.getParameterTypes());
		for (ParameterType parameterType : types) {
			parameterType.setExpert(false);
		}
		return types;
	}

	/**
	 * Caches the template in a static field shared by every instance. If loading fails, the error
	 * is printed and null is returned, and the next call tries again.
	 */
	private Template getDefaultTemplate() {
		if (DEFAULT_TEMPLATE != null) {
			return DEFAULT_TEMPLATE;
		}
		try {
			DEFAULT_TEMPLATE = templateConfig.getTemplate("template.ftl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DEFAULT_TEMPLATE;
	}

	/**
	 * @return the names of all system wide variables available for this app
	 */
	public List<String> getVariablesNames() {
		// Any OperatorException, such as an empty definition set, yields an empty list instead of
		// an error.
		try {
			return getVariablesWithDefaults().keySet().stream().map(Variable::getName).collect(Collectors.toList());
		} catch (OperatorException e) {
			return Collections.emptyList();
		}

	}

	/**
	 * Builds a fresh map, reading the port rows first and the variables parameter second. If the
	 * definition port is connected but has no data or no rows, it throws UserError 117.
	 */
	public Map<Variable, String> getVariablesWithDefaults() throws OperatorException {
		Map<Variable, String> variables = new HashMap<>();

		if (variablesDefInputPort.isConnected()) {
			String keyAttributeName = getParameterAsString(PARAMETER_VARIABLES_KEY_ATTRIBUTE);
			String valueAttributeName = getParameterAsString(PARAMETER_VARIABLES_VALUE_ATTRIBUTE);

			ExampleSet variablesDefinition = variablesDefInputPort.getData(ExampleSet.class);
			if (variablesDefinition == null || variablesDefinition.size() == 0) {
				throw new UserError(this, 117);
			}

			Attribute keyAttribute = variablesDefinition.getAttributes().get(keyAttributeName);
			Attribute valueAttribute = variablesDefinition.getAttributes().get(valueAttributeName);

			for (Example example : variablesDefinition) {
				variables.put(new Variable(example.getValueAsString(keyAttribute)), example.getValueAsString(valueAttribute));
			}
		}

		if (isParameterSet(PARAMETER_VARIABLES)) {
			String[] variablesPairs = ParameterTypeEnumeration
					.transformString2Enumeration(getParameterAsString(PARAMETER_VARIABLES));
			for (String variable : variablesPairs) {
				String[] pair = ParameterTypeTupel.transformString2Tupel(variable);
				// Tuple element 0 is the variable name and element 1 its initial value.
				variables.put(new Variable(pair[0]), pair[1]);
			}
		}

		return variables;

	}

	/**
	 * Classifies a string value. Null or "" gives POLYNOMINAL, as does a quoted value such as
	 * "\"5\"". "true" and "false" give BINOMINAL. Anything Double.parseDouble accepts, such as
	 * "3.2" or "1e3", gives NUMERICAL. Everything else, such as "abc", gives POLYNOMINAL.
	 */
	private int figureOutType(String value) {
		if (value == null || value.isEmpty()) {
			return Ontology.POLYNOMINAL;
		} else if (value.startsWith("\"") && value.endsWith("\"")) {
			return Ontology.POLYNOMINAL;
		} else if (value.equals("true") || value.equals("false")) {
			return Ontology.BINOMINAL;
		} else {
			try {
				Double.parseDouble(value);
				return Ontology.NUMERICAL;
			} catch (NumberFormatException ex) {
				return Ontology.POLYNOMINAL;
			}
		}
	}

	/**
	 * A null default is stored as "", so doWork's numeric pattern never receives null. A later
	 * call with an equal key overwrites the earlier value.
	 */
	public synchronized void defineVariable(Variable variable, String defaultValue) {
		variablesMap.put(variable, defaultValue == null ? "" : defaultValue);
	}

	/**
	 * Adds additional HTML to the internal map.
	 *
	 * @param html
	 *            the html snippet
	 * @param section
	 *            the section of the page
	 */
	public void defineAdditionalHTML(StringBuilder html, String section) {
		// The first builder given for a section is stored itself, and builders given later for
		// that section are appended into it.
		if (!additionalHTML.containsKey(section)) {
			additionalHTML.put(section, html);
		} else {
			additionalHTML.get(section).append(html);
		}
	}

	/**
	 * Initialize Language Translation Table
	 *
	 * @throws UserError
	 *             any error reading the table
	 */
	private void initTranslation() throws UserError {
		// New maps are created on every run, and the tables are read only when the translation
		// port has data. The fallback is read first and sets both locales; a set language then
		// overrides currentLocale. For example, language "de" with fallback "en" leaves
		// currentLocale "de" and fallbackLocale "en".
		languageTranslationMap = new HashMap<>();
		languageTranslationFallbackMap = new HashMap<>();

		if (languageTranslationInputPort.getDataOrNull(ExampleSet.class) != null) {
			if (isParameterSet(PARAMETER_LANGUAGE_FALL_BACK)) {
				String language = getParameterAsString(PARAMETER_LANGUAGE_FALL_BACK);
				fallbackLocale = language;
				currentLocale = language;

				readTranslationTable(languageTranslationFallbackMap, language);
			}
			if (isParameterSet(PARAMETER_LANGUAGE)) {
				String language = getParameterAsString(PARAMETER_LANGUAGE);
				currentLocale = language;
				readTranslationTable(languageTranslationMap, language);
			}
		}
	}

	/**
	 * Checks that all three required columns exist before reading any rows.
	 */
	private void readTranslationTable(Map<String, String> map, String language) throws UserError {
		var exampleSet = languageTranslationInputPort.getData(ExampleSet.class);

		Attribute languageAttribute = exampleSet.getAttributes().get(ATTRIBUTE_LANGUAGE);
		if (languageAttribute == null) {
			throw new UserError(this, "rmx_webapp_builder.translation_table_misses_attribute", ATTRIBUTE_LANGUAGE);
		}
		Attribute keyAttribute = exampleSet.getAttributes().get(ATTRIBUTE_KEY);
		if (keyAttribute == null) {
			throw new UserError(this, "rmx_webapp_builder.translation_table_misses_attribute", ATTRIBUTE_KEY);
		}
		Attribute textAttribute = exampleSet.getAttributes().get(ATTRIBUTE_TEXT);
		if (textAttribute == null) {
			throw new UserError(this, "rmx_webapp_builder.translation_table_misses_attribute", ATTRIBUTE_TEXT);
		}

		readTranslationTable(exampleSet, map, language, languageAttribute, keyAttribute, textAttribute);
	}

	/**
	 * Scans the rows in order and keeps those whose Language string equals the requested language.
	 * Rows whose key or text is missing (NaN) are skipped. A later row with the same key
	 * overwrites an earlier one.
	 */
	public static void readTranslationTable(ExampleSet source, Map<String, String> map, String language,
			Attribute languageAttribute, Attribute keyAttribute, Attribute textAttribute) {
		IntStream.range(0, source.size()).sequential().mapToObj(source::getExample)
				.filter(e -> e.getValueAsString(languageAttribute).equals(language)).forEach(e -> {
					// skip rows with a missing key or text
					if (!Double.isNaN(e.getValue(keyAttribute)) && !Double.isNaN(e.getValue(textAttribute))) {
						map.put(e.getValueAsString(keyAttribute), e.getValueAsString(textAttribute));
					}
				});
	}

	/**
	 * Uses currentLocale when set, then the language parameter, and falls back to fallbackLocale
	 * when that parameter is undefined.
	 */
	@Override
	public String getLocale() {
		if (currentLocale != null) {
			return currentLocale;
		}
		try {
			return getParameterAsString(PARAMETER_LANGUAGE);
		} catch (UndefinedParameterError undefinedParameterError) {
			return getFallbackLocale();
		}
	}

	@Override
	public String getFallbackLocale() {
		return fallbackLocale;
	}

	/**
	 * Switches the current language and adds its rows to the existing current-language map without
	 * clearing it, so keys present only in the previous language remain. Read errors are printed
	 * and do not stop the caller.
	 */
	@Override
	public void setLocale(String key) {

		currentLocale = key;
		try {
			if (languageTranslationInputPort.getDataOrNull(ExampleSet.class) != null) {
				readTranslationTable(languageTranslationMap, key);
			}
		} catch (UserError userError) {
			userError.printStackTrace();
		}
	}

	/**
	 * Lookup order is the current language, then the fallback language, then the key itself; for
	 * example, a key such as "greeting" found in neither table is returned as "greeting".
	 */
	@Override
	public String translate(String key) {
		String translation = languageTranslationMap.get(key);
		if (translation == null) {
			translation = languageTranslationFallbackMap.get(key);
			if (translation == null) {
				return key;
			}
		}
		return translation;
	}

}
