<?xml version="1.0" encoding="UTF-8"?>
<!-- The getExcelReport reply as CSV: a header line of the first row's column names, then a line per row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:for-each select="(//rowset/row)[1]/*">
			<xsl:value-of select="name()"/>
			<xsl:if test="position() != last()">,</xsl:if>
		</xsl:for-each>
		<xsl:text>&#10;</xsl:text>
		<xsl:for-each select="//rowset/row">
			<xsl:for-each select="*">
				<xsl:value-of select="."/>
				<xsl:if test="position() != last()">,</xsl:if>
			</xsl:for-each>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
