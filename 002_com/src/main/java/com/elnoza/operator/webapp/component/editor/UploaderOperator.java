/*
 * Produces a file upload component whose upload URL targets a web app process location, either
 * entered explicitly or taken from the process the operator belongs to. generateComponent resolves
 * that location first and throws a UserError when the process cannot be loaded or holds no
 * CreateWebAppOperator, then fills in the uploader settings. With progress display on, it puts a
 * linked list and the uploader into a rows layout and returns that in place of the parent's
 * component. Variable binding, placeholder and read-only support are switched off, and the default
 * action event is upload completion.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.parameter.ParameterTypeIcon;
import com.solrevex.ProcessLocation;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The component implementation of a file upload
 *
 */
public class UploaderOperator extends AbstractEditorComponentOperator {

    // accepted file types (all if not set)
    public static final String PARAMETER_ACCEPT_TYPES = "accepted_types";

    // the name under which this object will be published (saved)
    public static final String PARAMETER_OBJECT_NAME = "publish_as";

    /**
     * Repository location read only when the define-location flag is true; its string goes
     * straight into the upload URL.
     */
    public static final String PARAMETER_WEBAPP_LOCATION = "app_process_location";

    // accept multiple files
    public static final String PARAMETER_MULTIPLE = "multiple";
    /**
     * When true, generateComponent wraps the uploader in a layout together with a list of uploaded
     * files.
     */
    public static final String PARAMETER_SHOW_PROGRESS = "show_progress";

    // webix specific parameters
    private static final String WEBIX_UPLOADER_AUTOSEND = "autosend";
    /**
     * Setting keys for the allowed file types and the upload target URL.
     */
    private static final String WEBIX_ACCEPT = "accept";
    private static final String WEBIX_UPLOAD = "upload";

    // define location for the upload
    private static final String PARAMETER_DEFINE_WEB_APP_LOCATION = "define_webapp_location";

    /**
     * When set, the uploader gets this icon and its type becomes "icon".
     */
    public static final String PARAMETER_ICON = "icon";

    public UploaderOperator(final OperatorDescription description) {
        super(description);
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {

        EditorComponentObject component = super.generateComponent();
        ComplexSettingValue settings = component.getComponentSettings();

        // Becomes the path query value of the upload URL: e.g. path /apps/shop and name invoice
        // give upload?path=/apps/shop&name=invoice, joined as they are.
        String webAppPath;
        // if location is defined by the user
        if (getParameterAsBoolean(PARAMETER_DEFINE_WEB_APP_LOCATION)) {
            webAppPath = getParameterAsString(PARAMETER_WEBAPP_LOCATION);
        } else {
            // get the proc location
            ProcessLocation location = getProcess().getProcessLocation();
            try {
                // Loads the process stored at this location so its operators can be checked.
                com.solrevex.Process process = location.load(null);

                // The containing process must hold a CreateWebAppOperator; otherwise the uploader
                // has no web app to upload into.
                if (process.getAllOperators().stream().noneMatch(operator -> operator instanceof CreateWebAppOperator)) {
                    throw new UserError(this, "rmx_webapp_builder.backend.illegal_webapp");
                }
                // The location's string form is used as the upload path.
                webAppPath = location.toString();

            } catch (IOException | XMLException e) {
                // I/O and XML failures while loading are reported as the same user error, with the
                // cause attached.
                throw new UserError(this, e, "rmx_webapp_builder.backend.illegal_webapp");
            }

        }

        // Set the view to uploader, should always be 'uploader'.
        settings.set("view", "uploader")
                // Upload the file immediately only when the uploader is not inside a form.
                .set(WEBIX_UPLOADER_AUTOSEND, !isInForm())
                // accept one or multiple files
                .set("multiple", getParameterAsBoolean(PARAMETER_MULTIPLE))
                // set the icon if present
                .setIf(isParameterSet(PARAMETER_ICON), "icon", getParameterAsString(PARAMETER_ICON))
                .setIf(isParameterSet(PARAMETER_ICON), "type", "icon")
                // Instruct the client where to upload the file - with name and proc from params.
                .set(WEBIX_UPLOAD, "upload?path=" + webAppPath + "&name=" + getParameterAsString(PARAMETER_OBJECT_NAME));

        // The enumeration string is split into entries and joined with ", ", e.g. image/png and
        // text/csv give "image/png, text/csv"; with no entries the accept setting is left out
        // entirely.
        String[] acceptedTypes = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ACCEPT_TYPES));
        if (acceptedTypes.length > 0) {
            settings.set(WEBIX_ACCEPT, String.join(", ", acceptedTypes));
        }

        // if progress menu should be displayed
        if (getParameterAsBoolean(PARAMETER_SHOW_PROGRESS)) {

            // get the uploader ID
            String id = getComponentID() != null ? getComponentID() : ComponentOperator.generateID();
            // id of the list
            String linkID = "$" + id + "_progress_list";

            // list of uploads
            ComplexSettingValue list = new ComplexSettingValue().set("view", "list").set("id", linkID).set("type", "uploader").set("autoheight", true)
                    .set("borderless", true);
            // The list id is "$" + id + "_progress_list"; a generated id only names the list and
            // is not written into the uploader settings.
            settings.set("link", linkID);
            // rows layout
            ComplexSettingValue layout = new ComplexSettingValue();
            // contains the file upload and the list of uploads
            layout.set("rows", new ListSettingValue().add(list).add(settings));
            // A new EditorComponentObject around the layout, list first and uploader second,
            // replaces the one built by super.
            component = new EditorComponentObject(new WebAppComponentObject(layout));

        }

        return component;

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Parameters are declared in display order, with the parent's appended last.
        List<ParameterType> types = new ArrayList<>();
        ParameterType paramUploadName = new ParameterTypeString(PARAMETER_OBJECT_NAME, "publish the file as a WebApp Object with this given name.");
        types.add(paramUploadName);

        ParameterType icon = new ParameterTypeIcon(PARAMETER_ICON, "defines which icon to be displayed on the button");
        icon.setOptional(true);
        types.add(icon);

        ParameterType paramDefineUploadLocation = new ParameterTypeBoolean(PARAMETER_DEFINE_WEB_APP_LOCATION,
                "explicitly define the WebApp Process location, otherwise the operator will figure out the path of his containing WebApp.", false);
        types.add(paramDefineUploadLocation);

        ParameterType paramUploadLocation = new ParameterTypeRepositoryLocation(PARAMETER_WEBAPP_LOCATION,
                "WebApp absolute repository location, in which the uploaded file will be published.", true);
        // The explicit location is tied by a condition to the define-location flag.
        paramUploadLocation.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_DEFINE_WEB_APP_LOCATION, true,
                true));
        types.add(paramUploadLocation);

        // define if single/multiple files can be uploaded
        ParameterType multipleFiles = new ParameterTypeBoolean(PARAMETER_MULTIPLE, "accept multiple files from the uploader", false);
        types.add(multipleFiles);

        // show progress parameter - if the files should be displayed as list
        ParameterType isShowProgress = new ParameterTypeBoolean(PARAMETER_SHOW_PROGRESS, "Whether to show properties of uploaded files in a list.", false);
        types.add(isShowProgress);

        // what types are allowed
        ParameterType typesParam = new ParameterTypeEnumeration(PARAMETER_ACCEPT_TYPES,
                "Uploader can be customized to accept only particular file types during the uploading. "
                        + "Types of files allowed for uploading. \n"
                        + "See a list of common examples https://en.wikipedia.org/wiki/Media_type#Common_examples",
                new ParameterTypeString("type", ""),
                false);
        types.add(typesParam);

        types.addAll(super.getParameterTypes());
        return types;
    }

    /**
     * Uploads publish a file under a name instead of binding a variable, so binding is switched
     * off.
     */
    @Override
    protected boolean isSupportingVariableBinding() {
        return false;
    }

    /**
     * No placeholder text is offered for the uploader.
     */
    @Override
    protected boolean isSupportingPlaceholder() {
        return false;
    }

    /**
     * No read-only mode is offered for the uploader.
     */
    @Override
    protected boolean isSupportingReadOnly() {
        return false;
    }

    /**
     * @see com.elnoza.operator.webapp.component.editor.AbstractEditorComponentOperator#getActionsDefaultEvent()
     */
    @Override
    protected String getActionsDefaultEvent() {
        // Actions attached to this component fire by default when an upload completes.
        return WebixResources.WebixEvents.FileUploadComplete.toString();
    }

}
