<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns the query XML of a query object (vocabulary in com.elnoza.tools.database.SQLOntology)
	into PostgreSQL. Identifiers are double-quoted, text values single-quoted.
-->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:sql="urn:elnoza:sql" exclude-result-prefixes="xs sql">

	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:function name="sql:identifier" as="xs:string">
		<xsl:param name="name" as="xs:string"/>
		<xsl:sequence select="concat('&quot;', replace($name, '&quot;', '&quot;&quot;'), '&quot;')"/>
	</xsl:function>

	<xsl:function name="sql:text" as="xs:string">
		<xsl:param name="value" as="xs:string"/>
		<xsl:sequence select="concat('''', replace($value, '''', ''''''), '''')"/>
	</xsl:function>

	<!-- a number as it is, anything else as text -->
	<xsl:function name="sql:value" as="xs:string">
		<xsl:param name="value" as="xs:string"/>
		<xsl:sequence select="if ($value castable as xs:double and matches($value, '^\s*[-+]?[0-9.eE+-]+\s*$')) then normalize-space($value) else sql:text($value)"/>
	</xsl:function>

	<!-- "table"."column" of a <table name><column name/></table> element -->
	<xsl:function name="sql:column" as="xs:string">
		<xsl:param name="table" as="element(table)"/>
		<xsl:sequence select="concat(sql:identifier($table/@name), '.', sql:identifier($table/column[1]/@name))"/>
	</xsl:function>

	<xsl:template match="/">
		<xsl:apply-templates select="query"/>
	</xsl:template>

	<xsl:template match="query">
		<xsl:text>SELECT </xsl:text>
		<xsl:variable name="items" as="xs:string*">
			<xsl:apply-templates select="select/*" mode="select"/>
		</xsl:variable>
		<xsl:value-of select="if (empty($items)) then '*' else string-join($items, ', ')"/>
		<xsl:if test="from/*">
			<xsl:text> FROM </xsl:text>
			<xsl:value-of select="string-join(for $source in from/* return sql:source($source), ', ')"/>
		</xsl:if>
		<xsl:for-each select="joins/join">
			<xsl:value-of select="concat(' ', sql:join-type(join_type/*[1]), ' ', sql:source(query), ' ON ')"/>
			<xsl:apply-templates select="condition" mode="condition"/>
		</xsl:for-each>
		<xsl:if test="where/*">
			<xsl:text> WHERE </xsl:text>
			<xsl:variable name="conditions" as="xs:string*">
				<xsl:for-each select="where/*">
					<xsl:variable name="condition">
						<xsl:apply-templates select="." mode="condition"/>
					</xsl:variable>
					<xsl:sequence select="string($condition)"/>
				</xsl:for-each>
			</xsl:variable>
			<xsl:value-of select="string-join($conditions, ' AND ')"/>
		</xsl:if>
		<xsl:if test="group_by/table">
			<xsl:text> GROUP BY </xsl:text>
			<xsl:value-of select="string-join(for $table in group_by/table return sql:column($table), ', ')"/>
		</xsl:if>
		<xsl:for-each select="union/query">
			<xsl:text> UNION </xsl:text>
			<xsl:apply-templates select="."/>
		</xsl:for-each>
		<xsl:if test="order/column">
			<xsl:text> ORDER BY </xsl:text>
			<xsl:value-of select="string-join(for $column in order/column return concat(sql:identifier($column/@name), if ($column/descending) then ' DESC' else ' ASC'), ', ')"/>
		</xsl:if>
		<xsl:if test="limit/@value">
			<xsl:value-of select="concat(' LIMIT ', xs:integer(limit/@value))"/>
		</xsl:if>
	</xsl:template>

	<!-- a source of rows: a table or a query in brackets, each with its name -->
	<xsl:function name="sql:source" as="xs:string">
		<xsl:param name="source" as="element()"/>
		<xsl:choose>
			<xsl:when test="$source/self::query">
				<xsl:variable name="inner">
					<xsl:apply-templates select="$source"/>
				</xsl:variable>
				<xsl:sequence select="concat('(', $inner, ') AS ', sql:identifier($source/@name))"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:sequence select="concat(sql:identifier($source/@name), if ($source/@as) then concat(' AS ', sql:identifier($source/@as)) else '')"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:function>

	<xsl:function name="sql:join-type" as="xs:string">
		<xsl:param name="type" as="element()?"/>
		<xsl:sequence select="if ($type/self::left_join) then 'LEFT JOIN' else if ($type/self::right_join) then 'RIGHT JOIN'
			else if ($type/self::outer_join) then 'FULL OUTER JOIN' else 'INNER JOIN'"/>
	</xsl:function>

	<!-- select list -->
	<xsl:template match="select_all" mode="select">
		<xsl:sequence select="'*'"/>
	</xsl:template>

	<xsl:template match="table" mode="select">
		<xsl:variable name="table" select="@name"/>
		<xsl:for-each select="column">
			<xsl:sequence select="concat(sql:identifier($table), '.', sql:identifier(@name), if (@as) then concat(' AS ', sql:identifier(@as)) else '')"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="generated_column" mode="select">
		<xsl:sequence select="concat('(', string(.), ') AS ', sql:identifier(@as))"/>
	</xsl:template>

	<xsl:template match="function" mode="select">
		<xsl:variable name="aggregation" select="*[starts-with(local-name(), 'aggregation_')][1]"/>
		<xsl:variable name="holder" select="if ($aggregation) then $aggregation else ."/>
		<xsl:variable name="name" select="if ($aggregation) then map { 'aggregation_average': 'AVG', 'aggregation_sum': 'SUM', 'aggregation_minimum': 'MIN',
			'aggregation_maximum': 'MAX', 'aggregation_count': 'COUNT' }(local-name($aggregation)) else string(@aggregate_function)"/>
		<xsl:sequence select="concat($name, '(', sql:column($holder/table[1]), ') AS ', sql:identifier($holder/@as))"/>
	</xsl:template>

	<xsl:template match="*" mode="select"/>

	<!-- conditions -->
	<xsl:template match="condition" mode="condition">
		<xsl:variable name="parts" as="xs:string*">
			<xsl:for-each select="*">
				<xsl:variable name="part">
					<xsl:apply-templates select="." mode="condition"/>
				</xsl:variable>
				<xsl:sequence select="string($part)"/>
			</xsl:for-each>
		</xsl:variable>
		<xsl:value-of select="string-join($parts, ' AND ')"/>
	</xsl:template>

	<xsl:template match="and | or" mode="condition">
		<xsl:variable name="parts" as="xs:string*">
			<xsl:for-each select="*">
				<xsl:variable name="part">
					<xsl:apply-templates select="." mode="condition"/>
				</xsl:variable>
				<xsl:sequence select="string($part)"/>
			</xsl:for-each>
		</xsl:variable>
		<xsl:value-of select="concat('(', string-join($parts, if (self::and) then ' AND ' else ' OR '), ')')"/>
	</xsl:template>

	<xsl:template match="true" mode="condition">TRUE</xsl:template>
	<xsl:template match="false" mode="condition">FALSE</xsl:template>

	<xsl:template match="condition_expert" mode="condition">
		<xsl:value-of select="concat('(', @value, ')')"/>
	</xsl:template>

	<xsl:template match="join_condition" mode="condition">
		<xsl:value-of select="string-join(for $part in * return if ($part/self::table) then sql:column($part) else sql:sign($part), ' ')"/>
	</xsl:template>

	<xsl:function name="sql:sign" as="xs:string">
		<xsl:param name="condition" as="element()"/>
		<xsl:sequence select="map { 'numeric_equal': '=', 'numeric_not_equal': '&lt;&gt;', 'numeric_lesser': '&lt;', 'numeric_less_or_equal': '&lt;=',
			'numeric_greater_or_equal': '&gt;=', 'numeric_greater': '&gt;', 'nominal_equal': '=', 'nominal_not_equal': '&lt;&gt;' }(local-name($condition))"/>
	</xsl:function>

	<xsl:template match="numeric_equal | numeric_not_equal | numeric_lesser | numeric_less_or_equal | numeric_greater_or_equal | numeric_greater"
		mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), ' ', sql:sign(.), ' ', sql:value(@condition_value))"/>
	</xsl:template>

	<xsl:template match="nominal_equal | nominal_not_equal" mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), ' ', sql:sign(.), ' ', sql:text(@condition_value))"/>
	</xsl:template>

	<xsl:template match="nominal_is_in | nominal_is_not_in" mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), if (self::nominal_is_not_in) then ' NOT IN (' else ' IN (',
			string-join(for $value in condition_values/condition_expert/@value return sql:text($value), ', '), ')')"/>
	</xsl:template>

	<xsl:template match="nominal_contains | nominal_does_not_contain | nominal_starts_with | nominal_ends_with" mode="condition">
		<xsl:variable name="pattern" select="replace(@condition_value, '([\\%_])', '\\$1')"/>
		<xsl:value-of select="concat(sql:column(table[1]), if (self::nominal_does_not_contain) then ' NOT LIKE ' else ' LIKE ',
			sql:text(concat(if (self::nominal_starts_with) then '' else '%', $pattern, if (self::nominal_ends_with) then '' else '%')))"/>
	</xsl:template>

	<xsl:template match="nominal_matches" mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), ' ~ ', sql:text(@condition_value))"/>
	</xsl:template>

	<xsl:template match="missing" mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), ' IS NULL')"/>
	</xsl:template>

	<xsl:template match="not_missing" mode="condition">
		<xsl:value-of select="concat(sql:column(table[1]), ' IS NOT NULL')"/>
	</xsl:template>
</xsl:stylesheet>
