/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.io.process;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.solrevex.tools.XMLException;

/**
 * Builds and reads DOM documents.
 */
public class XMLTools {

	public static Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return a new element of the tag, appended to the parent */
	public static Element addTag(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/** @return the direct children of the parent with the tag, in order */
	public static Collection<Element> getChildElements(Element parent, String tagName) {
		Collection<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ((Element) child).getTagName().equals(tagName)) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * @return the one direct child of the parent with the tag, or null if there is none and it is
	 *         not mandatory
	 * @throws XMLException
	 *             where there are several, or none though mandatory
	 */
	public static Element getChildElement(Element parent, String tagName, boolean mandatory) throws XMLException {
		Collection<Element> children = getChildElements(parent, tagName);
		if (children.size() > 1) {
			throw new XMLException("More than one <" + tagName + "> in <" + parent.getTagName() + ">");
		}
		if (children.isEmpty()) {
			if (mandatory) {
				throw new XMLException("No <" + tagName + "> in <" + parent.getTagName() + ">");
			}
			return null;
		}
		return children.iterator().next();
	}
}
