/*
 * Tests the mail attachment operator end to end against an in-process GreenMail SMTP server that
 * is started on a free loopback port before each test and stopped after it. Each test builds
 * process XML through mailOperator and runs it with ProcessRunner.runOn, then reads the delivered
 * messages back from the server or checks the UserError identifier when nothing can be sent.
 * startServer registers the connection named local for the port just chosen, so every process that
 * uses the default connection depends on that setup having run first.
 */
package com.elnoza.operator.mail;

import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.mail.MailConnectionConfigurable;
import com.elnoza.test.Toolkit;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendMailWithAttachmentOperatorTest {

	@TempDir
	Path folder;

	private GreenMail server;

	@BeforeEach
	void startServer() {
		// Port 0 together with dynamicPort lets GreenMail pick a free port, so repeated or
		// parallel runs do not clash; the real port is read back from the running server
		// afterwards.
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		server.start();
		// The connection has to point at the port chosen a moment ago, which is why it is
		// registered after start and again for every test.
		connection("local", server.getSmtp().getPort());
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void sendsPlainAndHtmlMailsWithAttachments() throws Exception {
		// The three files have distinct contents, so each attachment can be told apart by its
		// bytes; the CSV text is compared byte for byte further down.
		File report = Files.writeString(folder.resolve("report.csv"), "a,b;1,2").toFile();
		File notes = Files.writeString(folder.resolve("notes.txt"), "notes").toFile();
		File extra = Files.writeString(folder.resolve("extra.txt"), "extra").toFile();
		// The "plain" operator gets input 1 as its only attachment, renamed by file_names, and
		// passes input 4 through to result 1. The "html" operator gets inputs 2 and 3 as
		// attachments, one extra recipient from toAdditional, a bcc address and a custom header.
		// The HTML body is escaped because it sits inside an XML attribute value.
		String process = "<process>"
				+ mailOperator("plain", "<parameter key='to' value='ann@test.example'/><parameter key='cc' value='bob@test.example'/>"
						+ "<parameter key='subject' value='Plain'/><parameter key='body_plain' value='Hello'/>"
						+ "<enumeration key='file_names'><parameter value='figures.csv'/></enumeration>")
				+ mailOperator("html", "<parameter key='to' value='cid@test.example'/><parameter key='bcc' value='dan@test.example'/>"
						+ "<enumeration key='toAdditional'><parameter value='eve@test.example'/></enumeration>"
						+ "<parameter key='subject' value='Html'/><parameter key='use_html' value='true'/>"
						+ "<parameter key='body_html' value='&lt;p&gt;Hi&lt;/p&gt;'/>"
						+ "<list key='headers'><parameter key='X-Report' value='monthly'/></list>")
				+ "<connect from_port='input 1' to_op='plain' to_port='attachments 1'/>"
				+ "<connect from_port='input 2' to_op='html' to_port='attachments 1'/>"
				+ "<connect from_port='input 3' to_op='html' to_port='attachments 2'/>"
				+ "<connect from_port='input 4' to_op='plain' to_port='through 1'/>"
				+ "<connect from_op='plain' from_port='through 1' to_port='result 1'/></process>";

		// notes is given twice, as input 2 (an html attachment) and as input 4 (the plain
		// operator's through port), so the same file both travels as an attachment and comes out
		// as a result.
		IOContainer results = runOn(process, new SimpleFileObject(report), new SimpleFileObject(notes), new SimpleFileObject(extra),
				new SimpleFileObject(notes));

		assertEquals(notes, ((SimpleFileObject) results.getElementAt(0)).getFile());
		// Five deliveries are expected because GreenMail keeps one copy per recipient: the plain
		// mail goes to its to and cc addresses (2), the html mail to its two to addresses and its
		// bcc (3).
		assertTrue(server.waitForIncomingEmail(5000, 5));
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(5, received.length);
		// All copies of one mail carry the same headers, so the first copy with the subject serves
		// for every check.
		MimeMessage plain = withSubject(received, "Plain");
		assertEquals("sender@test.example", plain.getFrom()[0].toString());
		assertEquals("bob@test.example", plain.getHeader("Cc")[0]);
		Multipart plainParts = (Multipart) plain.getContent();
		// The text body comes first and the single attachment second.
		assertEquals(2, plainParts.getCount());
		assertTrue(plainParts.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("Hello", plainParts.getBodyPart(0).getContent());
		// The name comes from the file_names entry, while the bytes are those of report.csv.
		assertEquals("figures.csv", plainParts.getBodyPart(1).getFileName());
		assertEquals("a,b;1,2", new String(plainParts.getBodyPart(1).getInputStream().readAllBytes()));

		MimeMessage html = withSubject(received, "Html");
		assertArrayEquals(new String[] { "monthly" }, html.getHeader("X-Report"));
		// The delimiter form of getHeader joins every To value; the address from the to parameter
		// comes before the one from toAdditional.
		assertEquals("cid@test.example, eve@test.example", html.getHeader("To", ", "));
		// The bcc recipient did receive a copy, counted in the five, but no Bcc header is left in
		// the delivered message.
		assertNull(html.getHeader("Bcc"));
		Multipart htmlParts = (Multipart) html.getContent();
		// The HTML body plus the two attachments, in the order of their input ports.
		assertEquals(3, htmlParts.getCount());
		BodyPart body = htmlParts.getBodyPart(0);
		assertTrue(body.isMimeType("text/html"));
		assertEquals("<p>Hi</p>", body.getContent());
		// Without file_names an attachment keeps the name of its source file.
		assertEquals("notes.txt", htmlParts.getBodyPart(1).getFileName());
		assertEquals("extra", new String(htmlParts.getBodyPart(2).getInputStream().readAllBytes()));
	}

	@Test
	void aStoredFileIsAttachedUnderItsName() throws Exception {
		Files.writeString(folder.resolve("minutes.txt"), "minutes");
		Toolkit.repository(folder);
		// The context input loads the stored minutes.txt into input 1; the attachment is expected
		// to carry that entry's name.
		runOn("<process>" + mailOperator("mail", "<parameter key='to' value='ann@test.example'/><parameter key='subject' value='Minutes'/>"
				+ "<parameter key='body_plain' value='x'/>") + "<connect from_port='input 1' to_op='mail' to_port='attachments 1'/>"
				+ "<context><input location='//Local/minutes.txt'/></context></process>");
		assertTrue(server.waitForIncomingEmail(5000, 1));
		// Part 0 is the text body, so the attachment is part 1.
		assertEquals("minutes.txt", ((Multipart) server.getReceivedMessages()[0].getContent()).getBodyPart(1).getFileName());
	}

	@Test
	void anUnreachableServerEndsInError() throws Exception {
		// Binding port 0 and closing the socket at once gives a port that was free and that this
		// test leaves without a listener, so the connection attempt fails.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		connection("closed", closedPort);
		String process = "<process>" + mailOperator("mail", "<parameter key='smtp_connection' value='closed'/>"
				+ "<parameter key='to' value='ann@test.example'/><parameter key='subject' value='x'/><parameter key='body_plain' value='x'/>") + "</process>";
		// A failed connection reaches the caller as a UserError with the sending identifier, not
		// as a raw mail exception.
		UserError error = assertThrows(UserError.class, () -> runOn(process));
		assertEquals("mail.sending_mail_to_address_error", error.getErrorIdentifier());
	}

	@Test
	void anUnknownConnectionEndsInError() throws Exception {
		// No connection named nowhere is ever registered, so the lookup fails before any sending
		// is tried.
		String process = "<process>" + mailOperator("mail", "<parameter key='smtp_connection' value='nowhere'/>"
				+ "<parameter key='to' value='ann@test.example'/><parameter key='subject' value='x'/><parameter key='body_plain' value='x'/>") + "</process>";
		UserError error = assertThrows(UserError.class, () -> runOn(process));
		// The error message is used as the failure text so a different identifier is easier to
		// diagnose.
		assertEquals("mail.configuration_exception", error.getErrorIdentifier(), error.getMessage());
	}

	/**
	 * Linear scan over the received copies; returns null when none has the subject.
	 */
	private static MimeMessage withSubject(MimeMessage[] messages, String subject) throws Exception {
		for (MimeMessage message : messages) {
			if (subject.equals(message.getSubject())) {
				return message;
			}
		}
		return null;
	}

	private static String mailOperator(String name, String parameters) {
		// Adds the local connection unless the caller set one; the check is a plain substring test
		// on the parameter XML.
		String connection = parameters.contains("smtp_connection") ? "" : "<parameter key='smtp_connection' value='local'/>";
		return "<operator name='" + name + "' class='com.elnoza.operator.mail.SendMailWithAttachmentOperator'>" + connection + parameters
				+ "</operator>";
	}

	@Test
	void aConnectionWithoutAPortSendsToTheSmtpPort() throws Exception {
		// Only smtp_server is set for the noport connection, with no port key at all.
		ParameterService.setParameterValue("connection.MailConnection.noport.smtp_server", "127.0.0.1");
		MailConnectionConfigurable connection = (MailConnectionConfigurable) ConfigurationManager.getInstance().lookup("MailConnection", "noport", null);
		// Without a port setting the session falls back to 25, the standard SMTP port.
		assertEquals("25", connection.createSession().getProperty("mail.smtp.port"));
	}

	/** Defines the mail connection in the settings, as a settings file does. */
	private static void connection(String name, int port) {
		// Keys take the form connection.MailConnection.name.field, the same form the lookup in
		// aConnectionWithoutAPortSendsToTheSmtpPort reads back.
		String prefix = "connection.MailConnection." + name + ".";
		ParameterService.setParameterValue(prefix + "smtp_server", "127.0.0.1");
		ParameterService.setParameterValue(prefix + "port", String.valueOf(port));
		ParameterService.setParameterValue(prefix + "from_email", "sender@test.example");
	}
}
