/*
 * Meta data for query objects: a table or query name, the connection configurable's name and a
 * list of columns. The list can be filled by callers or replaced by reading the database catalogue
 * in updateAttributes, which also sets the updated flag. Cloning copies each column, so a clone's
 * list can be changed without touching the original.
 */
package com.elnoza.objects.database;

import com.elnoza.database.ConnectionPoolManager;
import com.elnoza.database.DatabaseManager;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.Ontology;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The meta data of a {@link QueryObject}, or of a table of a database: the table (or query) name,
 * the name of the SQL connection configurable and the columns with their value types.
 */
public class QueryMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private String tableName;
	private String configurableName;
	/**
	 * Kept in insertion order; duplicate names are not rejected, and getAttribute returns the
	 * first match.
	 */
	private List<AttributeMetaData> attributes = new ArrayList<>();
	/** Whether the columns were read from the database. */
	private boolean updated;

	public QueryMetaData(String tableName, String configurableName) {
		super(QueryObject.class);
		this.tableName = tableName;
		this.configurableName = configurableName;
	}

	public QueryMetaData(String tableName, String configurableName, Collection<AttributeMetaData> attributes) {
		this(tableName, configurableName);
		this.attributes.addAll(attributes);
	}

	public String getTableName() {
		return tableName;
	}

	public String getConfigurableName() {
		return configurableName;
	}

	/**
	 * Returns the live list, so callers that add to it change this meta data.
	 */
	public Collection<AttributeMetaData> getAttributes() {
		return attributes;
	}

	/** @return the column of that name, or null */
	public AttributeMetaData getAttribute(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	/** Adds a column; a null value type stands for an unknown one. */
	public void addAttribute(String name, Integer valueType) {
		attributes.add(new AttributeMetaData(name, valueType == null ? Ontology.ATTRIBUTE_VALUE : valueType));
	}

	public void addAttributes(Collection<AttributeMetaData> attributes) {
		this.attributes.addAll(attributes);
	}

	public boolean containsAttribute(String name) {
		return getAttribute(name) != null;
	}

	/** @return the meta data of the example set a query of this table gives: its columns */
	public ExampleSetMetaData getTableMetaDataAsExampleSetMetaData() {
		ExampleSetMetaData metaData = new ExampleSetMetaData();
		for (AttributeMetaData attribute : attributes) {
			metaData.addAttribute(attribute.clone());
		}
		return metaData;
	}

	public void removeAllAttributes() {
		attributes.clear();
	}

	public boolean attributesUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * Reads the columns of the table and their types from the database into this meta data.
	 *
	 * @throws UserError
	 *             where the database cannot be reached
	 */
	public void updateAttributes(Operator op) throws UserError {
		// Columns are gathered in a new list and only put in place after the read succeeds, so a
		// failure leaves the old columns and the updated flag as they were.
		List<AttributeMetaData> columns = new ArrayList<>();
		// Try-with-resources closes the result set and then the connection, also when the read
		// fails; a null operator passes no repository accessor.
		try (Connection connection = ConnectionPoolManager.reserveConnection(configurableName,
				op == null ? null : op.getProcess().getRepositoryAccessor());
				// the name is a pattern to the driver: its wildcards are escaped, and rows of other tables skipped
				ResultSet result = connection.getMetaData().getColumns(null, null, escapePattern(tableName, connection.getMetaData().getSearchStringEscape()), null)) {
			while (result.next()) {
				if (tableName.equals(result.getString(3))) {
					// In the getColumns result, column 4 is the column name and column 5 its
					// java.sql.Types code, which DatabaseManager maps to a value type.
					columns.add(new AttributeMetaData(result.getString(4), DatabaseManager.getSqlTypeAsSolrevexType(result.getInt(5))));
				}
			}
		} catch (SQLException e) {
			// An SQLException from the resources or the catalogue read becomes a UserError
			// carrying the driver's message.
			throw new UserError(op, e, "database_extension.sql_meta_data.failed_update", e.getMessage());
		}
		attributes = columns;
		updated = true;
	}

	/** @return the name with the pattern's wildcards _ and % (and the escape itself) escaped */
	private static String escapePattern(String name, String escape) {
		// The escape is doubled first, so the escapes added for _ and % are not doubled again;
		// e.g. with escape "\" the name "a_b%" becomes "a\_b\%".
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	@Override
	public QueryMetaData clone() {
		// Built on cloneWithoutAttributes; each column is then cloned, so clone and original never
		// share AttributeMetaData objects.
		QueryMetaData clone = cloneWithoutAttributes();
		for (AttributeMetaData attribute : attributes) {
			clone.attributes.add(attribute.clone());
		}
		return clone;
	}

	/** @return a copy with the same names and no columns */
	public QueryMetaData cloneWithoutAttributes() {
		// super.clone is a shallow copy, so without a new list the clone would share the column
		// list; the names and the updated flag carry over.
		QueryMetaData clone = (QueryMetaData) super.clone();
		clone.attributes = new ArrayList<>();
		return clone;
	}

	@Override
	public String toString() {
		return "Query " + tableName + " " + attributes;
	}
}
