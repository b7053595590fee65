/*
 * Sends one SMTP message built from the operator's parameters and passes the through-port data on
 * once sending has succeeded. doWork reads the recipients, subject, body, headers and attachment
 * names, then opens a mail session from the selected mail connection through createSession. It
 * builds a multipart message whose first part is the text body and whose further parts are the
 * files from the attachment ports. getParameterTypes declares every parameter doWork reads, and
 * withAdditionalRecipients merges each single recipient field with its enumeration of extra
 * recipients. A messaging or I/O failure while building or sending ends as a UserError, so nothing
 * is passed through.
 */
package com.elnoza.operator.mail;

import com.elnoza.license.ProductInformation;
import com.elnoza.mail.MailConnectionConfigurable;
import com.elnoza.operator.OrderedPortOperator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Operator that sends an email with file attachments via an SMTP connection. The attachments are
 * received as {@link FileObject}s from the attachment ports, and the data at the through ports is
 * passed on after the mail has been sent.
 */
public class SendMailWithAttachmentOperator extends OrderedPortOperator implements ConnectionSelectionProvider {

	/**
	 * Attachment ports: each port this extender adds expects FileObject metadata, and doWork reads
	 * the files from all of them in one call.
	 */
	private final InputPortExtender inputPort = new InputPortExtender("attachments", getInputPorts()) {

		@Override
		protected Precondition makePrecondition(InputPort port) {
			return new SimplePrecondition(port, new MetaData(FileObject.class), false);
		}
	};

	/**
	 * Paired input and output ports whose data is forwarded unchanged at the end of doWork, after
	 * the mail has gone out.
	 */
	private final PortPairExtender throughExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

	public static final String PARAMETER_CONNECTION = "smtp_connection";

	/**
	 * Each recipient kind has a single-address field and an enumeration of extra addresses under
	 * the matching Additional key; withAdditionalRecipients joins the two into one comma-separated
	 * list.
	 */
	public static final String PARAMETER_RECIPIENT = "to";
	public static final String PARAMETER_RECIPIENT_OPTIONAL = "toAdditional";
	public static final String PARAMETER_RECIPIENT_BCC = "bcc";
	public static final String PARAMETER_RECIPIENT_BCC_OPTIONAL = "bccAdditional";
	public static final String PARAMETER_RECIPIENT_CC = "cc";
	public static final String PARAMETER_RECIPIENT_CC_OPTIONAL = "ccAdditional";

	public static final String PARAMETER_SUBJECT = "subject";
	public static final String PARAMETER_CONTENT_PLAIN = "body_plain";
	public static final String PARAMETER_CONTENT_HTML = "body_html";
	public static final String PARAMETER_USE_HTML = "use_html";
	public static final String PARAMETER_HEADERS = "headers";
	public static final String PARAMETER_FILE_NAMES = "file_names";
	public static final String PARAMETER_FILE_NAME = "file_name";

	/**
	 * Only stored here; it is set and read through the ConnectionSelectionProvider methods at the
	 * end of the class.
	 */
	private ConnectionInformationSelector connectionInformationSelector;

	public SendMailWithAttachmentOperator(final OperatorDescription description) {
		super(description);
		throughExtender.start();
		inputPort.start();
		// The pass-through rule gives each through output the metadata of its paired input.
		getTransformer().addRule(throughExtender.makePassThroughRule());

		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		// Names are matched to attachments by position. With two names and three attached files,
		// the first two files are sent under those names and the third keeps the name it was given
		// by attachFile.
		String[] fileNames = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_FILE_NAMES));

		// TO is a required parameter, so its list is never empty. BCC and CC may be empty, and
		// then come back as null.
		String recipient = withAdditionalRecipients(getParameterAsString(PARAMETER_RECIPIENT), PARAMETER_RECIPIENT_OPTIONAL);
		String recipientBcc = withAdditionalRecipients(getParameterAsString(PARAMETER_RECIPIENT_BCC), PARAMETER_RECIPIENT_BCC_OPTIONAL);
		String recipientCc = withAdditionalRecipients(getParameterAsString(PARAMETER_RECIPIENT_CC), PARAMETER_RECIPIENT_CC_OPTIONAL);
		String subject = getParameterAsString(PARAMETER_SUBJECT);

		Map<String, String> headers = new HashMap<>();
		for (String[] entry : getParameterList(PARAMETER_HEADERS)) {
			// Each list entry is a name and value pair. A name given twice keeps only its last
			// value, and headers are later set in HashMap iteration order, not list order.
			headers.put(entry[0], entry[1]);
		}

		String content;
		// The body part is text/plain or text/html; the message itself stays multipart, so the
		// attachments remain attachments.
		String textSubtype = "plain";

		if (getParameterAsBoolean(PARAMETER_USE_HTML)) {
			content = getParameterAsString(PARAMETER_CONTENT_HTML);
			textSubtype = "html";
		} else {
			content = getParameterAsString(PARAMETER_CONTENT_PLAIN);
		}

		List<FileObject> attachments = inputPort.getData(FileObject.class, true);

		// The session comes from the selected connection, so an unusable connection fails here
		// before any part of the message is built.
		Session mailSession = createSession();

		MimeMessage message = new MimeMessage(mailSession);

		MimeBodyPart textPart = new MimeBodyPart();

		try {
			// The sender is the one of the mail connection, which the session holds.
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, recipient);
			// Null means neither the single field nor the enumeration named an address, so no
			// header of that kind is set.
			if (recipientBcc != null) {
				message.setRecipients(Message.RecipientType.BCC, recipientBcc);
			}
			if (recipientCc != null) {
				message.setRecipients(Message.RecipientType.CC, recipientCc);
			}
			// UTF-8 is given explicitly so that a subject with non-ASCII characters is encoded for
			// the header.
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());

			textPart.setText(content, "UTF-8", textSubtype);

			Multipart multipart = new MimeMultipart();
			// The text part is added first, so it is the body and every file follows it.
			multipart.addBodyPart(textPart);

			int i = 0;
			for (FileObject attachment : attachments) {
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				// attachFile names the part after the file; setFileName replaces that name only
				// when a name exists at the same position.
				messageBodyPart.attachFile(attachment.getFile());
				if (i < fileNames.length) {
					messageBodyPart.setFileName(fileNames[i]);
				}
				multipart.addBodyPart(messageBodyPart);
				i++;
			}

			message.setContent(multipart);
			// Custom headers are set after the content, so one whose name matches a header set
			// above, such as Subject, replaces it.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				message.setHeader(header.getKey(), header.getValue());
			}
			// A send failure leaves doWork through the catch below, so the through data is passed
			// on only when Transport.send returns normally.
			Transport.send(message);
		} catch (MessagingException | IOException e) {
			throw new UserError(this, e.getCause(), "mail.sending_mail_to_address_error");
		}

		// pass through
		throughExtender.passDataThrough();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Not optional, because the mail cannot be sent without a connection; createSession looks
		// it up under this key with the same type id.
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The connection to use for sending the mail.",
				"MailConnection");
		configurable.setOptional(false);
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "MailConnection", configurable));

		// The third argument marks optionality: TO is required, while CC and BCC below are
		// optional and may stay empty.
		ParameterType type = new ParameterTypeString(PARAMETER_RECIPIENT, "Recipient of this mail", false, false);
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_RECIPIENT_OPTIONAL, "Additional Recipients of this mail",
				new ParameterTypeString("additional_Recipions", "Additional Recipient for this mail"));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_RECIPIENT_CC, "Recipients that recieve a copy of this mail", true, false);
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_RECIPIENT_CC_OPTIONAL, "Additional Recipients that recieve a copy of this mail",
				new ParameterTypeString("additional_Recipions", "Additional Recipient for this mail"));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_RECIPIENT_BCC, "Recipient that recieve a blind copy of this mail", true, false);
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_RECIPIENT_BCC_OPTIONAL, "Additional Recipients that recieve a blind copy of this mail",
				new ParameterTypeString("additional_Recipions", "Additional Recipient for this mail"));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_SUBJECT, "Subject of the mail", false, false);
		types.add(type);

		// Defaults to plain text.
		type = new ParameterTypeBoolean(PARAMETER_USE_HTML, "Format Content as HTML?", false, false);
		types.add(type);

		type = new ParameterTypeText(PARAMETER_CONTENT_PLAIN, "Main Content of the email", TextType.PLAIN, false);
		// The plain body is shown only while use_html is false, and the HTML body below only while
		// it is true; doWork reads just the one that matches the flag.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_HTML, false, false));
		type.setExpert(false);
		types.add(type);

		// The default is an empty HTML page skeleton for the user to fill in.
		type = new ParameterTypeText(PARAMETER_CONTENT_HTML, "Main Content of the email in HTML format", TextType.HTML, "<html>" + "\n\t<head>"
				+ "\n\t\t<title>SolreVex Email</title>" + "\n\t</head>" + "\n\t<body>" + "\n\t\t<p>" + "\n\t\t</p>" + "\n\t</body>" + "\n</html>\n");
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_HTML, false, true));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeList(PARAMETER_HEADERS, "Additional mail headers", new ParameterTypeString("header", "Name of the header"),
				new ParameterTypeString("value", "value of the header"));
		// Extra headers are an expert setting, hidden from the basic view.
		type.setExpert(true);
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_FILE_NAMES, "Names of provided attachments",
				new ParameterTypeString(PARAMETER_FILE_NAME, "File Name for the provided attachment"));
		type.setExpert(false);
		types.add(type);

		return types;
	}

	/**
	 * @return the recipients joined by commas with those of the enumeration, null if there are none
	 */
	private String withAdditionalRecipients(String recipients, String additionalKey) throws UndefinedParameterError {
		List<String> all = new ArrayList<>();
		if (recipients != null) {
			all.add(recipients);
		}
		all.addAll(Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(additionalKey))));
		return all.isEmpty() ? null : String.join(",", all);
	}

	private Session createSession() throws UserError {
		try {
			// Without a process there is no repository accessor, and null is passed instead. A
			// ConfigurationException from the lookup or from building the session becomes a
			// UserError.
			MailConnectionConfigurable config = (MailConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION,
					"MailConnection", getProcess() == null ? null : getProcess().getRepositoryAccessor());
			return config.createSession();
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "mail.configuration_exception");
		}
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.connectionInformationSelector = selector;
	}

}
