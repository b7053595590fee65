/*
 * Adds a grouped aggregation step to an XML query description. At design time it predicts the
 * output columns, and at run time it writes select, function and group_by elements under the query
 * object's root. Both methods read the same two parameters: the key column, and a list of
 * aggregations in which each entry pairs a source column with an inner tuple of function name and
 * generated column name. doWork nests the incoming query first, so every table reference it writes
 * points at that nested name. It then records the selected columns per table and refreshes the
 * query metadata before returning the same object.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.elnoza.parameter.conditions.DatabaseFilterCondition;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A operator class that groups a database table by a key column and computes aggregations of other columns.
 */
public class GroupByOperator extends AbstractQueryBuildingOperator {
	/**
	 * Function names offered in the parameter dropdown. The INDEX_ constants below point into this
	 * array, so reordering it changes which branch each name reaches in both
	 * modifyResultingMetaData and doWork.
	 */
	private final String[] aggregateFunctionsAll = {
			"AVERAGE",
			"SUM",
			"MINIMUM",
			"MAXIMUM",
			"COUNT"
	};
	private final int INDEX_AGGREGATION_AVERAGE = 0;
	private final int INDEX_AGGREGATION_SUM = 1;
	private final int INDEX_AGGREGATION_MINIMUM = 2;
	private final int INDEX_AGGREGATION_MAXIMUM = 3;
	private final int INDEX_AGGREGATION_COUNT = 4;
    
    private final String [ ] aggregateFunctionsNumerical = {
                "AVERAGE",
                "SUM",
                "MINIMUM",
                "MAXIMUM",
                "COUNT"  };
    
    private final String [ ] aggregateFunctionsNominal= {
            "MINIMUM",
            "MAXIMUM",
            "COUNT"  };

	
	public static final String PARAMETER_COLUMN_TO_AGGREGATE = "column";
    public static final String PARAMETER_AGGREGATE_FUNCTION_ALL = "aggregate_funktion_all";
    
    public static final String PARAMETER_AGGREGATE_FUNCTION_NUMERICAL = "aggregate_funktion_numerical";
    public static final String PARAMETER_AGGREGATE_FUNCTION_NOMINAL = "aggregate_funktion_nominal";

    public static final String PARAMETER_NEW_COLUMN_NAME = "new_column_name";
    /**
     * Used as the key of the inner tuple parameter. Its HTML text labels the function field and
     * the generated-name field side by side.
     */
    public static final String PARAMETER_TUPEL="<html><body width=\"100%\"><table border=\"1\" width=\"100%\"><tr><td align=\"left\" style=\"font-size: 8px;\">aggregation function</td><td align=\"right\" style=\"font-size: 8px;\">name of generated column</td></tr></table></body></html>";
    public static final String PARAMETER_LIST = "aggregations"; 
    public static final String PARAMETER_ATTRIBUTE_TO_GROUP_BY = "column_to_group_by"; 
    
    /**
     * Key of the source column field inside each aggregation entry, declared at index 0 of the
     * outer tuple.
     */
    private static final String PARAMETER_COLUMN_NAME = "aggregation_column";
    private static final String PARAMETER_COLUMNS_COLLECTION = "selected_columns";
	/**
	 * Create a {@link GroupByOperator} based on the given operator description. 
	 * 
	 * @param description
	 *            the operator description of this operator 
	 */
	public GroupByOperator(OperatorDescription description) {
		super(description);		
	}
	
	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, QueryMetaData resultingQueryMetaData) {
		if (metaData != null && metaData instanceof QueryMetaData) {
			QueryMetaData oldDatabaseTableMetaData = (QueryMetaData) metaData;
			// Starts from a copy without columns, so the predicted output holds only the key
			// column and the generated aggregation columns.
			QueryMetaData newDatabaseTableMetaData = oldDatabaseTableMetaData.cloneWithoutAttributes();
            newDatabaseTableMetaData.addToHistory(queryObjectOutput);
		    		    
		    try{
		        String groupBy = getParameter(GroupByOperator.PARAMETER_ATTRIBUTE_TO_GROUP_BY);
		        if (groupBy == null) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter",
                            new Object[] { GroupByOperator.PARAMETER_ATTRIBUTE_TO_GROUP_BY }));
                } else {
                    if (oldDatabaseTableMetaData.getAttribute(groupBy) == null) {
                        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                                "database_extension.selected_column.not_found", new Object[] { groupBy }));
                    } else {
                        // The key column keeps the value type it had in the input metadata.
                        newDatabaseTableMetaData.addAttribute(groupBy,oldDatabaseTableMetaData.getAttribute(groupBy).getValueType());
                    }
                }
            } catch (UndefinedParameterError e) {
                // A key parameter that cannot be read is recorded as a setup error instead of
                // aborting, so the aggregation columns below are still predicted.
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "database_extension.generated_columns.undefined_parameter",
                        new Object[] { GroupByOperator.PARAMETER_LIST }));
			}
		
			
		    String[] aggregatedList = null;
		      try {
		          aggregatedList = ParameterTypeEnumeration.transformString2Enumeration(getParameter(GroupByOperator.PARAMETER_LIST));
		    }catch (UndefinedParameterError e) {
		          // If the aggregation list is undefined, no metadata is propagated at all, unlike
		          // the key column case above.
		          return null;
		      }
		    for (String aggregationEntry : aggregatedList) {
		        // Decoding example: an entry for column price with SUM named total gives
		        // listString = {"price", inner tuple string} and then tupelArray = {"SUM",
		        // "total"}.
		        String[] listString = ParameterTypeTupel.transformString2Tupel(aggregationEntry);
		        String[] tupelArray = ParameterTypeTupel.transformString2Tupel(listString[1]);
		        // Every generated column first gets the generic value type, and only the COUNT,
		        // AVERAGE and SUM branches narrow it to numerical. MINIMUM, MAXIMUM and any
		        // unknown name keep the generic type.
		        newDatabaseTableMetaData.addAttribute(tupelArray[1],Ontology.ATTRIBUTE_VALUE);
		        
		        if (tupelArray[0] != null) {
                    if (tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_COUNT])){
                        newDatabaseTableMetaData.getAttribute(tupelArray[1]).setType(Ontology.NUMERICAL);
                    }
                    else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_AVERAGE])){
                        newDatabaseTableMetaData.getAttribute(tupelArray[1]).setType(Ontology.NUMERICAL);
                    }
                    else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_SUM])){
                        newDatabaseTableMetaData.getAttribute(tupelArray[1]).setType(Ontology.NUMERICAL);
                    }
                }
		    }
		      
		      return newDatabaseTableMetaData;
		}
		return null;
	}

	@Override	
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {
		
	    // The returned name is used as the table name in every table element written below, so all
	    // selected and grouped columns refer to the nested query.
	    String tableName = queryObject.createNest(null);		    
	    new LinkedHashMap<String, LinkedHashSet<String>>();
	    
	    // Maps a table name to its output column names in insertion order. It is handed to the
	    // query object at the end.
	    LinkedHashMap<String, LinkedHashSet<String>> mappedColumnsToTable = new LinkedHashMap<String, LinkedHashSet<String>>();
	    
	    String groupBy = getParameterAsString(GroupByOperator.PARAMETER_ATTRIBUTE_TO_GROUP_BY);
        if (groupBy == null) {
            throw new UserError(this, "database_extension.no_columns_selected");
        }
        Element groupByElement = null;
        Element selectElement = null;
        try {
            // Reuses an existing select element and clears its table and select_all contents, so
            // only the key and aggregation columns remain selected.
            selectElement = XMLTools.getChildElement(queryObject.getRoot(), "select", true);
            XMLToolsAdvanced.deleteTagContents(selectElement, "table");
            XMLToolsAdvanced.deleteTagContents(selectElement, "select_all");
        } catch(XMLException e) {
            // When the lookup fails, an existing select element means the structure cannot be
            // handled and the query is rejected. Only a query with no select element gets a new
            // one.
            Collection<Element> selectElements = XMLTools.getChildElements(queryObject.getRoot(), "select");
            if (selectElements.isEmpty() == false) {
                throw new UserError(this, "database_extension.invalid_query_object");
            }
            selectElement = XMLTools.addTag(queryObject.getRoot(), "select");
        }
	    Element currentElement = XMLTools.addTag(selectElement, "table");
	    currentElement.setAttribute("name", tableName);
	    // The key column is selected under its own name as alias, so it keeps that name in the
	    // grouped output.
	    currentElement = XMLTools.addTag(currentElement, "column");   
        currentElement.setAttribute("name", groupBy);
	    currentElement.setAttribute("as", groupBy);
        
        try {
            // Same lookup-or-create pattern as for select, applied to the group_by element.
            groupByElement = XMLTools.getChildElement(queryObject.getRoot(), "group_by", true);
        } catch (XMLException e) {
            Collection<Element> groupByElements = XMLTools.getChildElements(queryObject.getRoot(), "group_by");
            if (groupByElements.isEmpty() == false) {
                throw new UserError(this, "database_extension.invalid_query_object");
            }
            groupByElement = XMLTools.addTag(queryObject.getRoot(), "group_by");
        }
        
        //in any case: add the group by column to mappedColumnsToTable
        LinkedHashSet<String> currentColumns = mappedColumnsToTable.get(tableName);
        // The map was created empty just above, so this branch always creates a fresh set.
        if (currentColumns == null) {
            currentColumns = new LinkedHashSet<String>();
        }
        
        currentColumns.add(groupBy);
        // Stored under the query's current table name, which is the key the aggregation loop reads
        // back.
        mappedColumnsToTable.put(queryObject.getCurrentTableName(), currentColumns);	    
	    

	    // Unlike in modifyResultingMetaData, an undefined list is not caught here, so the error
	    // leaves doWork.
	    String[] aggregatedList = ParameterTypeEnumeration.transformString2Enumeration(getParameter(GroupByOperator.PARAMETER_LIST));
	    for (String aggregationEntry : aggregatedList) {
	      String[] listString = ParameterTypeTupel.transformString2Tupel(aggregationEntry);
	      String[] tupelArray = ParameterTypeTupel.transformString2Tupel(listString[1]);
	      // Each aggregation becomes a function element. A known name adds a dedicated child tag,
	      // for example SUM gives function/aggregation_sum. An unknown name stays on the function
	      // element as an aggregate_function attribute, and the alias and table are then nested
	      // directly under it.
	      currentElement = XMLTools.addTag(selectElement, "function");
          if (tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_AVERAGE])) {
              currentElement = XMLTools.addTag(currentElement, "aggregation_average");
          }
          else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_COUNT])) {
              currentElement = XMLTools.addTag(currentElement, "aggregation_count");
          }
          else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_MAXIMUM])) {
              currentElement = XMLTools.addTag(currentElement, "aggregation_maximum");
          }
          else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_MINIMUM])) {
              currentElement = XMLTools.addTag(currentElement, "aggregation_minimum");
          }
          else if(tupelArray[0].equals(aggregateFunctionsAll[INDEX_AGGREGATION_SUM])) {
              currentElement = XMLTools.addTag(currentElement, "aggregation_sum");
          } else {
              currentElement.setAttribute("aggregate_function", tupelArray[0]);
          }
	      // Continuing the example, the finished branch is aggregation_sum as="total", then table
	      // name=nested name, then column name="price".
	      currentElement.setAttribute("as", tupelArray[1]);
	      currentElement = XMLTools.addTag(currentElement, "table");
	      currentElement.setAttribute("name", tableName);
	      currentElement = XMLTools.addTag(currentElement, "column");
	      currentElement.setAttribute("name", listString[0]);
	      
          LinkedHashSet<String> currentSelectedColumns = mappedColumnsToTable.get(queryObject.getCurrentTableName());
          if (currentSelectedColumns == null){
              currentSelectedColumns = new LinkedHashSet<String>();
          }
          
          // The set ignores duplicates anyway. Two aggregations with the same generated name leave
          // one entry in the mapping, although both function elements are written.
          if (currentSelectedColumns.contains(tupelArray[1]) == false){
              currentSelectedColumns.add(tupelArray[1]);
          }
          mappedColumnsToTable.put(queryObject.getCurrentTableName(), currentSelectedColumns);
	    }

	    // The group_by element lists the key column once, under the nested table name.
	    currentElement = XMLTools.addTag(groupByElement, "table");
	    currentElement.setAttribute("name", tableName);
        Element columnElement = XMLTools.addTag(currentElement, "column");
	    columnElement.setAttribute("name", groupBy);
	    
        // The metadata is refreshed only after all XML edits are complete, and the column mapping
        // is attached afterwards.
        modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());
        queryObject.setMappedTablesWithColumns(mappedColumnsToTable);
        return queryObject;
	}
	
	/** @return a list of parameter types. Parameter type is {@link ParameterTypeEnumeration}
	 * list of tuples (tuple type = {@link ParameterTypeTupel}).
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// Base class parameters come first, and this operator's parameters are appended after
		// them.
		List<ParameterType> types = super.getParameterTypes();

		/* PARAMETER_LIST: array of
		 * 	PARAMETER_COLUMN_NAME: suggestion provider for the column to aggregate
		 * 	tuple of PARAMETER_AGGREGATE_FUNCTION_ALL (select string out of {AVERAGE, SUM, ...})
		 * 	and PARAMETER_NEW_COLUMN_NAME (user defined)
		 */
	    ParameterType type = new ParameterTypeSuggestion(GroupByOperator.PARAMETER_COLUMN_NAME, "Column that should be aggregated.", new DatabaseTableColumnSuggestionProvider(this, queryObjectInput), false);
		ParameterType generatedColumn = new ParameterTypeString(GroupByOperator.PARAMETER_NEW_COLUMN_NAME, "Name of the generated column", false);
        // Offers every name in aggregateFunctionsAll, so the numerical and nominal arrays play no
        // part in this choice.
        ParameterType aggregateFunctionAll = new ParameterTypeStringCategory(GroupByOperator.PARAMETER_AGGREGATE_FUNCTION_ALL, "Aggregate functions to choose from.", aggregateFunctionsAll, "", false);
        ParameterType [ ] tupelArrayAll = {aggregateFunctionAll,generatedColumn};
        
        //TODO: Average nur bei Numerical wahlbar, Minimum, Maximum, Count zusaetzlich auch bei nominal wahlbar.
        
        ParameterType tupelAll = new ParameterTypeTupel(PARAMETER_TUPEL,"Tupel of aggregate function and name of generated column", tupelArrayAll);
                        
        //add dependency condition
        tupelAll.registerDependencyCondition(new DatabaseFilterCondition(this, queryObjectInput, GroupByOperator.PARAMETER_COLUMN_NAME, true, true, 2, 1));
		// The nesting here is what both methods decode: index 0 of each entry is the source column
		// suggestion, and index 1 is the inner tuple of function name and generated column name.
		ParameterType typeAll = new ParameterTypeEnumeration(GroupByOperator.PARAMETER_LIST, "", new ParameterTypeTupel("aggregation column -- aggregation type -- aggregated column name", "", new ParameterType [] {type, tupelAll}));		
		typeAll.setExpert(false);
		types.add(typeAll);
        
		// The key column is suggested from the columns of the input query, using the same provider
		// as the source column field.
		type = new ParameterTypeSuggestion(GroupByOperator.PARAMETER_ATTRIBUTE_TO_GROUP_BY, "Key column to which the table will be grouped to.", new DatabaseTableColumnSuggestionProvider(this, queryObjectInput), false);	
		types.add(type);
		return types;
	}
}
