/*
 * Holds a SQL query as an XML DOM tree and turns that tree into SQL text. The tree's root is a
 * query element named after a generated table alias. Each nesting step wraps the current document
 * as the from part of a new query element, so queries grow outward as subqueries, and a static
 * counter keeps the generated names unique across all instances. Alongside the DOM it keeps a
 * table-to-columns map and optional metadata, both copied by clone. asStatement applies the
 * driver's XSL stylesheet through Saxon to get dialect-specific SQL, and getXMLString renders the
 * tree as indented XML for display.
 */
package com.elnoza.objects.database;

import com.elnoza.database.DatabaseDriverManager;
import com.elnoza.database.tools.container.DriverDescription;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.Tools;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * This class represent a query in xml form and will be passed between the Operators when Sql
 * Operation are performed. The most basic xml structure in the root document will have the form
 * for example::
 * <query>
 * 
 * <select>
 * <select_all />
 * </select>
 * <from>
 * <table-xxx name="table"/>
 * </from>
 * </query>
 * 
 *
 */
public class QueryObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and incremented atomically, so concurrent queries never receive the
	 * same table number.
	 */
	private static AtomicInteger numberOfJoinedQueries = new AtomicInteger();
	/**
	 * Alias of the outermost query element; the constructor replaces this initial value with a
	 * numbered one such as table1.
	 */
	private String currentTableName = "table";
	/**
	 * Insertion-ordered map from table name to its ordered columns; it is kept apart from the XML
	 * tree and is not touched by the nesting methods.
	 */
	private LinkedHashMap<String, LinkedHashSet<String>> mappedTableToColumns = new LinkedHashMap<String, LinkedHashSet<String>>();
	private Document document;
	private Element root;
	private MetaData queryMetaData = null;
	/**
	 * The name of the SQL connection configurable the query runs on.
	 */
	private String configurableName;

	/**
	 * Starts an empty query whose root gets a fresh numbered name and becomes the document
	 * element, e.g. table3 if two numbers were drawn before.
	 */
	public QueryObject(String configurableName) {
		this.document = XMLTools.createDocument();
		this.root = document.createElement("query");
		setNewTableName();
		root.setAttribute("name", getCurrentTableName());

		document.appendChild(root);
		this.configurableName = configurableName;
	}

	/**
	 * configurableName stays null here. clone sets it right after calling this constructor.
	 */
	public QueryObject(Document document, Element root) {
		this.document = document;
		this.root = root;

	}

	public String getConfigurableName() {
		return configurableName;
	}

	public Document getDocument() {
		synchronized (this) {
			return document;
		}
	}

	public void setQuery(Document query) {
		synchronized (this) {
			this.document = query;
		}
	}

	public Element getRoot() {
		synchronized (this) {
			return root;
		}
	}

	public void setRoot(Element root) {
		synchronized (this) {
			this.root = root;
			document.appendChild(root);
		}
	}

	/**
	 * Wraps the current query as a subquery and returns the previous table name so callers can
	 * refer to the inner query. The new query element selects the given columns, grouped under one
	 * table element per table and aliased by the map's values, or selects everything when the map
	 * is null or empty. Example: nesting table1 with {table1: {id: key}} yields query table2 (if
	 * no other number was drawn) selecting table/column name=id as=key from a copy of query
	 * table1, and returns table1.
	 */
	public String createNest(LinkedHashMap<String, LinkedHashMap<String, String>> selectedUniqueNames) {

		String LastTableName;
		synchronized (this) {
			Document newDocument = XMLTools.createDocument();
			// root already points into the new document while the field document still holds the
			// old tree, which is read below before document is replaced at the end.
			this.root = newDocument.createElement("query");
			newDocument.appendChild(root);
			// Captured before setNewTableName overwrites it, so the caller receives the inner
			// query's alias.
			LastTableName = this.getCurrentTableName();
			setNewTableName();
			root.setAttribute("name", getCurrentTableName());
			Element element = XMLTools.addTag(root, "select");

			if (selectedUniqueNames != null && !selectedUniqueNames.isEmpty()) {
				for (String currentSelectedTableName : selectedUniqueNames.keySet()) {
					for (String columnName : selectedUniqueNames.get(currentSelectedTableName).keySet()) {
						String currentTableName = currentSelectedTableName;

						String currentColumn = columnName;
						String currentColumnNewName = selectedUniqueNames.get(currentSelectedTableName).get(columnName);

						// Looks for a table element made in an earlier iteration, so all columns
						// of one table share a single element instead of repeating it.
						Collection<Element> tables = XMLTools.getChildElements(element, "table");
						Element selectedTableElement = null;
						for (Iterator<Element> tablesIterator = tables.iterator(); tablesIterator.hasNext();) {
							Element currentTableElement = tablesIterator.next();
							if (currentTableElement.hasAttribute("name") && currentTableElement.getAttribute("name").equals(currentTableName)) {
								selectedTableElement = currentTableElement;
								break;
							}
						}
						if (selectedTableElement == null) {
							selectedTableElement = XMLTools.addTag(element, "table");
							selectedTableElement.setAttribute("name", currentTableName);
						}


						Element currentColumnEelement = XMLTools.addTag(selectedTableElement, "column");
						currentColumnEelement.setAttribute("name", currentColumn);
						currentColumnEelement.setAttribute("as", currentColumnNewName);

					}
				}



			} else {
				XMLTools.addTag(element, "select_all");
			}
			element = XMLTools.addTag(root, "from");
			// importNode with deep=true copies the whole old query tree into the new document,
			// since a node of one Document cannot be appended to another.
			Node oldRoot = newDocument.importNode(document.getDocumentElement(), true);
			element.appendChild(oldRoot);
			this.document = newDocument;
		}
		return LastTableName;
	}


	/**
	 * Same wrapping as createNest, but takes plain column sets and writes each column's own name
	 * as its alias, so the outer query keeps the inner column names.
	 */
	public String createNestWithoutRenaming(LinkedHashMap<String, LinkedHashSet<String>> selectedUniqueNames) {

		String LastTableName;
		synchronized (this) {
			Document newDocument = XMLTools.createDocument();
			this.root = newDocument.createElement("query");
			newDocument.appendChild(root);
			LastTableName = this.getCurrentTableName();
			setNewTableName();
			root.setAttribute("name", getCurrentTableName());
			Element element = XMLTools.addTag(root, "select");

			if (selectedUniqueNames != null && !selectedUniqueNames.isEmpty()) {
				for (String currentSelectedTableName : selectedUniqueNames.keySet()) {
					for (String columnName : selectedUniqueNames.get(currentSelectedTableName)) {
						String currentTableName = currentSelectedTableName;

						String currentColumn = columnName;
						String currentColumnNewName = columnName;

						Collection<Element> tables = XMLTools.getChildElements(element, "table");
						Element selectedTableElement = null;
						for (Iterator<Element> tablesIterator = tables.iterator(); tablesIterator.hasNext();) {
							Element currentTableElement = tablesIterator.next();
							if (currentTableElement.hasAttribute("name") && currentTableElement.getAttribute("name").equals(currentTableName)) {
								selectedTableElement = currentTableElement;
								break;
							}
						}
						if (selectedTableElement == null) {
							selectedTableElement = XMLTools.addTag(element, "table");
							selectedTableElement.setAttribute("name", currentTableName);
						}


						Element currentColumnEelement = XMLTools.addTag(selectedTableElement, "column");
						currentColumnEelement.setAttribute("name", currentColumn);
						currentColumnEelement.setAttribute("as", currentColumnNewName);

					}
				}



			} else {
				XMLTools.addTag(element, "select_all");
			}
			element = XMLTools.addTag(root, "from");
			Node oldRoot = newDocument.importNode(document.getDocumentElement(), true);
			element.appendChild(oldRoot);
			this.document = newDocument;
		}
		return LastTableName;
	}

	public String setNewTableName() {
		synchronized (this) {
			// Each call draws a new number, so even repeated calls on one object give distinct
			// names, e.g. table4 then table5.
			this.currentTableName = "table" + getUniqueQueryNumber();
			return this.currentTableName;
		}
	}

	/**
	 * Sets the name without drawing a number and without changing the root's name attribute.
	 */
	public void setTableName(String tableName) {
		synchronized (this) {
			this.currentTableName = tableName;
		}
	}

	public String getCurrentTableName() {
		synchronized (this) {
			return currentTableName;
		}
	}

	/**
	 * Serializes the tree in stages: an identity transform without XML declaration, then a line
	 * break after every closing bracket and a reparse, and finally an LSSerializer with
	 * pretty-printing that re-indents the elements.
	 */
	public String getXMLString() {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {

		}
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		StringWriter writer = new StringWriter();
		try {
			transformer.transform(new DOMSource(getDocument()), new StreamResult(writer));
		} catch (TransformerException e) {

		}
		// Puts each tag on its own line before the reparse, so the pretty-printer starts from one
		// tag per line.
		String xml = writer.getBuffer().toString().replaceAll(">", ">\n");
		try {
			InputSource src = new InputSource(new StringReader(xml));
			Node document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement();
			// The first pass omitted the declaration, so this is normally false and the output
			// carries none.
			Boolean keepDeclaration = xml.startsWith("<?xml");

			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
			LSSerializer serializer = impl.createLSSerializer();
			serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
			serializer.getDomConfig().setParameter("xml-declaration", keepDeclaration);

			return serializer.writeToString(document);
		} catch (Exception e) {
			// Parse, registry and serializer failures surface as unchecked exceptions, so callers
			// such as the renderer need no checked handling.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deep copy: the DOM tree is imported into a new document, metadata is cloned, and each column
	 * set is copied into a new map, so later changes to the clone's tables or columns leave this
	 * object alone. The table name is copied, not redrawn, so the clone keeps this query's alias.
	 * Returns null when there is no document.
	 */
	@Override
	public QueryObject clone() {

		if (this.document == null) {
			return null;
		}

		Document newDocument = XMLTools.createDocument();
		Node newRoot = newDocument.importNode(this.document.getDocumentElement(), true);
		newDocument.appendChild(newRoot);
		QueryObject clone = new QueryObject(newDocument, newDocument.getDocumentElement());
		clone.setTableName(this.getCurrentTableName());
		if (queryMetaData != null) {
			clone.setQueryMetaData(queryMetaData.clone());
		}

		LinkedHashMap<String, LinkedHashSet<String>> clonedMappedTableToColumns = new LinkedHashMap<String, LinkedHashSet<String>>();

		for (Map.Entry<String, LinkedHashSet<String>> currentEntry : mappedTableToColumns.entrySet()) {
			LinkedHashSet<String> clonedHashSet = new LinkedHashSet<>(currentEntry.getValue());
			clonedMappedTableToColumns.put(currentEntry.getKey(), clonedHashSet);
		}
		clone.setMappedTablesWithColumns(clonedMappedTableToColumns);

		clone.configurableName = configurableName;
		return clone;
	}

	/**
	 * incrementAndGet returns the new value, so the first number handed out is 1.
	 */
	public static int getUniqueQueryNumber() {
		return numberOfJoinedQueries.incrementAndGet();
	}

	public MetaData getQueryMetaData() {
		return queryMetaData;
	}

	public void setQueryMetaData(MetaData queryMetaData) {
		this.queryMetaData = queryMetaData;
	}

	/**
	 * Returns the live map itself, so changes made by callers show up in this object.
	 */
	public LinkedHashMap<String, LinkedHashSet<String>> getMappedTablesWithColumns() {
		return mappedTableToColumns;
	}

	public void setMappedTablesWithColumns(LinkedHashMap<String, LinkedHashSet<String>> mappedTableToColumns) {
		this.mappedTableToColumns = mappedTableToColumns;
	}

	/**
	 * Replaces any column set already stored for the table; the given set is stored as passed, not
	 * copied.
	 */
	public boolean addTableWithColumns(String table, LinkedHashSet<String> columns) {
		if (table == null || columns == null) {
			return false;
		} else {
			mappedTableToColumns.put(table, columns);
			return true;
		}
	}

	/**
	 * The table must have been added first through addTable or addTableWithColumns. The result is
	 * true when the column is present afterward, whether it was added now or was already there.
	 */
	public boolean addColumn(String table, String column) {
		if (table == null) {
			return false;
		} else {
			
			
			HashSet<String> currentColumns = mappedTableToColumns.get(table);
			if (!currentColumns.contains(column)) {
				return currentColumns.add(column);
			} else
				return true;
		}
	}

	/**
	 * Adds an empty insertion-ordered column set for a new table; an existing table keeps its
	 * columns and the call still returns true.
	 */
	public boolean addTable(String table) {
		if (table == null) {
			return false;
		} else if (!mappedTableToColumns.containsKey(table)) {
			HashSet<String> mappedValue = mappedTableToColumns.put(table, new LinkedHashSet<>());
			// put returns null for a key not yet present, which the branch above ensures, so this
			// yields true.
			return mappedValue == null;
		} else
			return true;
	}

	/**
	 * This method converts the query described by this query object into a SQL statement according
	 * in the dialect of the database system of this query's configurable and returns this statement.
	 * 
	 * @return a String describing the given QueryObject as an sql statement
	 * @throws OperatorException
	 */
	public String asStatement(Connection connection, Operator operator, RepositoryAccessor accessor) throws OperatorException {
		// The configurable name selects the driver, and the driver supplies the XSL file that maps
		// the XML query to its SQL dialect; a driver without one is reported as an unsupported
		// database system.
		DriverDescription driverDescription = DatabaseDriverManager.getInstance().getDriverDescription(configurableName, accessor);
		String xslLocation = driverDescription.getXSLLocation();
		if (xslLocation == null) {
			throw new UserError(null, "database_extension.database_system.not_supported", driverDescription.getDriverName());
		}
		try {
			// Saxon's factory is created directly instead of through
			// TransformerFactory.newInstance, so the stylesheet always runs on Saxon whatever the
			// JAXP default is.
			TransformerFactory transformerFactory = new TransformerFactoryImpl();
			Transformer transformer = transformerFactory.newTransformer(new StreamSource(Tools.getResourceInputStream(xslLocation)));



			DOMSource source = new DOMSource(getDocument());
			StringWriter outWriter = new StringWriter();
			StreamResult result = new StreamResult(outWriter);

			transformer.transform(source, result);

			String unformattedQuery = outWriter.toString();

			// Formatting is cosmetic: if Hibernate's SQL formatter throws, the raw transformer
			// output is returned unchanged.
			try {
				return new BasicFormatterImpl().format(unformattedQuery);
			} catch (Exception e) {
				return unformattedQuery;
			}
		} catch (TransformerConfigurationException e) {
			throw new OperatorException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new OperatorException(e.getMessage(), e);
		} catch (IOException e) {
			// Failures reading the stylesheet, and a missing resource below, become user errors
			// that name the XSL location.
			throw new UserError(operator, "database_extension.ioerror", xslLocation, e.getMessage());
		} catch (RepositoryException e) {
			throw new UserError(operator, "database_extension.repository_error.missing_resource", xslLocation);
		}

	}
}
