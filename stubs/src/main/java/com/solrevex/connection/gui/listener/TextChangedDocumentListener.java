/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import javafx.beans.property.StringProperty;

/**
 * Writes the text of a document into a property on every change.
 */
public class TextChangedDocumentListener implements DocumentListener {

	private final StringProperty property;

	public TextChangedDocumentListener(StringProperty property) {
		this.property = property;
	}

	private void changed(DocumentEvent e) {
		Document document = e.getDocument();
		try {
			property.set(document.getText(0, document.getLength()));
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		changed(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changed(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		changed(e);
	}
}
