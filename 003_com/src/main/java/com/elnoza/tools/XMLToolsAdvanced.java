package com.elnoza.tools;

import com.solrevex.tools.XMLException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of some small helper methods that might be useful for encoding and decoding XML
 * structures with the {@link org.w3c.dom.Document} classes.
 */
public class XMLToolsAdvanced {

    /**
     * Deletes all childs from the form: <em>father</em><br/>
     * <table>
     * <tr>
     * <td></td>
     * <td>...</td>
     * </tr>
     * <tr>
     * <td>&lt;xxxx&gt;</td>
     * <td>...</td>
     * </tr>
     * <tr>
     * <td>&lt;<em>toRemove</em>&gt;</td>
     * <td>
     * <table>
     * <tr>
     * <td>...</td>
     * </tr>
     * <tr>
     * <td>&lt;/<em>toRemove</em>&gt;</td>
     * </tr>
     * </table>
     * </td>
     * </tr>
     * <tr>
     * <td>&lt;yyyy&gt;</td>
     * <td>...</td>
     * </tr>
     * <tr>
     * <td>&lt;<em>toRemove</em>&gt;</td>
     * <td>...</td>
     * </tr>
     * <tr>
     * <td>&lt;xxxx&gt;</td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>...</td>
     * <td></td>
     * </tr>
     * </table>
     */
    public static void deleteTagContents(Element father, String toRemove) {
        // Removes any child node whose node name equals toRemove, not only elements, and only
        // direct children.
        Node child = father.getFirstChild();
        while (child != null) {
            // tag found?
            Node current = child;
            // Take the next sibling before removing. A removed node no longer has siblings, so
            // reading it afterwards would end the loop after the first removal.
            child = current.getNextSibling();
            if (current.getNodeName().equals(toRemove)) {
                father.removeChild(current);
            }
        }
    }

    /**
     * Get only the child {@link Element}s that have a specific element name.
     */
    public static Collection<Element> getChildElements(Element father, String name) {

        List<Element> result = new LinkedList<Element>();
        for (Node currentNode = father.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            // The instanceof check keeps only elements. Non-element nodes such as text also have
            // node names and could otherwise match.
            if (currentNode.getNodeName().equals(name) && currentNode instanceof Element) {
                result.add((Element) currentNode);
            }
        }

        return result;
    }

    /**
     * This returns a collection of all child elements of the provided element.
     */
    public static Collection<Element> getAllChildElements(Element father) {

        List<Element> result = new LinkedList<Element>();
        // Only direct children in document order. Text, comment and other non-element nodes are
        // skipped.
        for (Node currentNode = father.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode instanceof Element) {
                result.add((Element) currentNode);
            }
        }
        return result;
    }

    /**
     * Get only the child {@link Element}s that have a specific element name. If the current
     * position has no child element with matching name <code>null</code> is returned. If the
     * position has more than one child element with the same tag name, an exception is thrown.
     */
    public static Element getUniqueChildElement(Element father, String tagName) throws XMLException {

        List<Element> foundTags = new LinkedList<Element>();
        for (Node currentNode = father.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeName().equals(tagName) && currentNode instanceof Element) {
                foundTags.add((Element) currentNode);
            }
        }
        // No matching child is not an error: callers get null and must check for it.
        if (foundTags.isEmpty()) {
            return null;
        }
        // Duplicates are rejected rather than resolved by taking the first, so ambiguous XML fails
        // loudly.
        if (foundTags.size() > 1) {
            throw new XMLException("Expected a unique tag with the name <" + tagName + ">, but found " + foundTags.size()
                    + " tags with the same name in the tag <" + father.getTagName() + ">.");
        }
        return foundTags.iterator().next();
    }

    /**
     * Removes direct child elements whose attribute equals attributeValue. A null attributeValue
     * never matches, so nothing is removed.
     */
    public static void deleteTagContents(Element father, String attributeName, String attributeValue) {
        Node child = father.getFirstChild();
        while (child != null) {
            // tag found?
            Node current = child;
            // Advance before removing, for the same reason as in the name-based overload.
            child = current.getNextSibling();
            if (current instanceof Element) {
                Element childElement = (Element) current;
                if (childElement.getAttribute(attributeName).equals(attributeValue)) {
                    father.removeChild(current);
                }
            }
        }
    }

    /**
     * This method updates XML-strings, e.g. for backward compatibility issues. In the xml-tag with
     * the name <code>wrapperTagName</code> all tags with the attribute <code>attributeName</code> of
     * value=<code>oldValue</code> are updated to <code>newValue</code>.
     */
    public static void updateAttributeInTagWithAttributeCondition(Element father, String wrapperTagName, String attributeName, String oldValue, String newValue) {
        Node wrapperNode = null;
        if (wrapperTagName != null) {
            // Only the first direct child with the wrapper name is used. Later ones with the same
            // name stay untouched.
            for (Node currentNode = father.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
                if (currentNode.getNodeName().equals(wrapperTagName)) {
                    wrapperNode = currentNode;
                    break;
                }
            }
            // Without a matching wrapper the call does nothing.
            if (wrapperNode == null)
                return;
        } else {
            // A null wrapper name means father itself is the wrapper; the recursion below relies
            // on this.
            wrapperNode = father;
        }

        NodeList children = wrapperNode.getChildNodes();

        // Changing attributes leaves the live child list unchanged, so indexing over it stays
        // valid.
        for (int i = 0; i < children.getLength(); i++) {
            Node currentChild = children.item(i);
            if (currentChild instanceof Element) {
                Element childElement = (Element) currentChild;
                if (childElement.getAttribute(attributeName).equals(oldValue)) {
                    childElement.setAttribute(attributeName, newValue);
                }
                if (currentChild.hasChildNodes()) {
                    // The recursion passes a null wrapper, so the update reaches every descendant
                    // element at any depth. The wrapper's own attribute is never changed.
                    updateAttributeInTagWithAttributeCondition(childElement, null, attributeName, oldValue, newValue);
                }
            }
        }
    }
}
