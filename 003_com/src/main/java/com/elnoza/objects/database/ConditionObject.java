/*
 * Holds an XML document created with one root element of the caller's tag. Callers use the
 * document to create nodes and the root to attach them.
 */
package com.elnoza.objects.database;

import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.ResultObjectAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A condition of a query in XML form (vocabulary in
 * {@link com.elnoza.tools.database.SQLOntology}), passed from the condition operators to the
 * operator that puts it into the query's where clause or join.
 */
public class ConditionObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final Document document;
	private final Element root;

	/** A new condition of a single root element of the given tag. */
	public ConditionObject(String rootTag) {
		this.document = XMLTools.createDocument();
		this.root = document.createElement(rootTag);
		// The root is appended at once, so it is the document element for the object's whole life.
		document.appendChild(root);
	}

	public Document getDocument() {
		return document;
	}

	public Element getRoot() {
		return root;
	}
}
