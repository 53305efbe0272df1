/*
 * Serializes a crosstab view model as one JSON object and trims large tables so the client gets a
 * leading block plus the trailing totals. toCrosstabModel computes three numbers once: the span of
 * the last top header, the span of the last row group, and a column limit aligned to whole
 * top-level header groups. The header writer and the detail row writer both cut at that aligned
 * limit and then append a capped tail taken from the end. This keeps headers and cells lined up.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.commons.dimengine.ColumnBasedDimensionImpl;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.CrosstabViewModel;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Serializes a {@link CrosstabViewModel} into a {@link JsonGenerator}.
 * Large crosstabs are cut to the row and column limits, keeping the trailing totals.
 */
public class AdhocCrosstabToJsonStreamingConverter extends AdhocCrosstabBaseToJsonStreamingConverter<CrosstabViewModel> {

    @Override
    public void write(JsonGenerator writer, CrosstabViewModel source, String params) throws IOException {
        writer.writeStartObject();
        super.write(writer, source, params);

        writer.writeBooleanField("hasConcreteRowGroups",source.getHasConcreteRowGroups());
        writer.writeBooleanField("hasConcreteColumnGroups",source.getHasConcreteColumnGroups());
        writer.writeBooleanField("hasMeasures",source.getHasMeasures());

        writer.writeNumberField("numberOfRowGroups",source.getNumberOfRowGroups());
        writer.writeNumberField("numberOfColumnGroups",source.getNumberOfColumnGroups());

        Integer dataRows = (Integer) source.getPropertyMap().get("dataRows");
        // A missing dataRows entry counts as no data, the same as zero; the map value must be an
        // Integer for the cast to succeed.
        boolean hasNoData = dataRows == null || dataRows.intValue() == 0;
        writer.writeBooleanField("hasNoData",hasNoData);

        writer.writeFieldName("crosstab");
        toCrosstabModel(source, writer);

        writer.writeFieldName("rowNodeList");
        toTreeNodeSet(source.getRowNodeSet(),writer);

        writer.writeFieldName("columnNodeList");
        toTreeNodeSet(source.getColumnNodeSet(),writer);
        writer.writeEndObject();

    }


    private void toTreeNodeSet(Set<TreeNode> treeNodes, JsonGenerator writer) throws IOException {
        writer.writeStartArray();
        for (TreeNode treeNode : treeNodes) {
            // Only each node's path is written, as its toString() text, in the set's own iteration
            // order.
            writer.writeString(treeNode.getPath().toString());
        }
        writer.writeEndArray();
    }

    private void toCrosstabModel(CrosstabViewModel source, JsonGenerator writer) throws IOException {
        int columnSpan = 0, rowSpan = 0, firstHeaderLimit, firstHeaderSpan;

        writer.writeStartObject();

        writer.writeNumberField("firstMeasureIndex",source.getFirstMeasureIndex());

        writer.writeBooleanField("measureDimensionInColumns",source.getMeasureDimensionInColumns());

        writer.writeBooleanField("hasConcreteColumnGroups",source.getHasConcreteColumnGroups());

        writer.writeBooleanField("hasConcreteRowGroups",source.getHasConcreteRowGroups());

        writer.writeNumberField("numberOfMeasures",source.getNumberOfMeasures());

        writer.writeNumberField("safeMemberCount",source.getSafeMemberCount());

        writer.writeBooleanField("safeColumnMode",source.isSafeColumnMode());

        writer.writeBooleanField("safeRowMode",source.isSafeRowMode());

        writer.writeBooleanField("hasParentChildDimension",source.getHasParentChildDimension());

        writer.writeStringField("queryStatusMessagePrefix",source.getQueryStatusMessagePrefix());

        writer.writeStringField("queryStatus",source.getQueryStatus());

        writer.writeNumberField("numberOfColumnHeaderCells",source.getNumberOfColumnHeaderCells());

        writer.writeNumberField("totalNumberOfDetailRows",source.getDetailRowCount());

	    // columnSpan is the span of the last header in the top header row, and it is used as the
	    // width of the trailing totals block. It stays 0 when there are no header rows or the top
	    // row is empty.
	    if (source.getHeaderRowCount() > 0){
		    List<CrosstabViewModel.CrosstabHeader> headerRow = source.getHeaderRows().get(0);
		    if (headerRow.size() > 0)
			    columnSpan = headerRow.get(headerRow.size()-1).getSpan();
	    }

	    // Find row totals span
	    if (!source.getIsOlapMode()){
	        // In OLAP mode rowSpan stays 0, so nothing is appended after the row limit.
	        rowSpan = findRowTotalsSpan(source.getDetailRows());
		}

	    writer.writeNumberField("rowTotalsSpan",rowSpan);

	    // Find column limit
    	firstHeaderLimit = 1000 - source.getRowLevels().size();
	    firstHeaderSpan = columnSpan;
	    // Safe column mode replaces the default limit set just above (1000 minus the row level
	    // count, for example 997 with three row levels) with the safe member count.
	    if (source.isSafeColumnMode()){
	        firstHeaderLimit = source.getSafeMemberCount();
	    }

        // Find aligned column limit
	    firstHeaderLimit = findAlignedColumnLimit(source.getHeaderRows(),firstHeaderLimit,source.getNumberOfColumnHeaderCells());


        writer.writeFieldName("headerRows");
	    toHeaderRows(source.getHeaderRows(),firstHeaderLimit,firstHeaderSpan,source.getFirstMeasureIndex(),writer);

        writer.writeFieldName("detailRows");
	    // Rows are limited only in safe row mode; -1 means no limit, which findAlignedRowLimit
	    // turns into the full row count. Cells use the same column limit and totals span as the
	    // headers.
	    toDetailRows(source.getDetailRows(),source.isSafeRowMode()?source.getSafeMemberCount():-1,firstHeaderLimit,rowSpan,firstHeaderSpan,writer);

	    writer.writeEndObject();
    }


    /**
     * Scans detail rows from the bottom for the first one with row headers and returns the span of
     * its first header; it returns 0 if no row has headers. For example, if the last two rows have
     * empty header lists and the third from the end starts with a span-3 header, the result is 3.
     */
    private int findRowTotalsSpan(List<CrosstabViewModel.CrosstabRow> crosstabRows) {
	    int rowSpan = 0;
	    List<CrosstabViewModel.CrosstabHeader> lowestTotalsRowHeaders;
	    // Find last row totals
	    for (int i = crosstabRows.size() - 1; i >=0 ; i--) {
	        lowestTotalsRowHeaders = crosstabRows.get(i).getRowHeaders();
		    CrosstabViewModel.CrosstabHeader header = lowestTotalsRowHeaders.isEmpty()? null : lowestTotalsRowHeaders.get(0);
		    if (header != null) {
			    rowSpan = header.getSpan();
			    break;
		    }
	    }
	    return rowSpan;
	}

	/**
	 * Rounds the column limit up to the end of a top-level header group. With top spans [3, 3, 3,
	 * 2] and 11 columns, a limit of 5 becomes 6, because the running sum goes 3, then 6. A limit
	 * of 0, or of 11 or more, becomes 11. If the spans never reach the limit, their total is
	 * returned. With no header rows, the limit comes back unchanged.
	 */
	private int findAlignedColumnLimit(List<List<CrosstabViewModel.CrosstabHeader>> allHeaderRows, int firstHeaderLimit, int numberOfColumns) {
	    if (allHeaderRows.isEmpty())
	        return firstHeaderLimit;
        // Find actual min column limit
	    // A limit that is not positive, or that is not below the number of columns, becomes that
	    // number. (The last header row can be narrower: a collapsed column member shows its
	    // measures, or is itself a column, in a higher row.)
	    firstHeaderLimit = (firstHeaderLimit > 0 && firstHeaderLimit < numberOfColumns)? firstHeaderLimit : numberOfColumns;

	    int span = 0;
	    for (CrosstabViewModel.CrosstabHeader header: allHeaderRows.get(0)){
	        span += header.getSpan();
		    if (span >= firstHeaderLimit) {
			    break;
		    }
	    }
	    return span;
    }

	/**
	 * Writes the rows up to the aligned limit and then, if rows were cut, the last rowSpan rows as
	 * totals. For example, 10 rows with a limit of 4 and rowSpan 2 write rows 0 to 3 and then rows
	 * 8 and 9.
	 */
	private void toDetailRows(List<CrosstabViewModel.CrosstabRow> source, int rowLimit, int columnLimit, int rowSpan, int totalsSpan, JsonGenerator writer) throws IOException {
        writer.writeStartArray();
        CrosstabViewModel.CrosstabRow crosstabRow;
		int rowsNumber = source.size();
		rowLimit = findAlignedRowLimit(source,rowLimit);
		for (int i = 0; i < rowLimit; i++) {
			crosstabRow = source.get(i);
			toCrosstabRow(crosstabRow,columnLimit, totalsSpan, writer);
		}
		if (rowsNumber > rowLimit) {
			// The tail is capped at the number of skipped rows, so no row is written twice.
			rowSpan = ((rowsNumber - rowLimit < rowSpan)? rowsNumber - rowLimit : rowSpan);
			for (int i = rowsNumber - rowSpan; i < rowsNumber; i++) {
				crosstabRow = source.get(i);
				toCrosstabRow(crosstabRow,columnLimit, totalsSpan, writer);
			}
		}
        writer.writeEndArray();

    }

	/**
	 * Sums the span of each row's first header, skipping rows without headers, until the sum
	 * reaches the limit, so the result ends on a row group boundary. A limit that is not positive,
	 * or not below the row count, becomes the row count. For example, first-header spans 2, 2, 2
	 * over six rows with a limit of 3 give 4.
	 */
	private int findAlignedRowLimit(List<CrosstabViewModel.CrosstabRow> allRows, int rowLimit) {
		int actualRowLimit = (rowLimit > 0 && rowLimit < allRows.size())? rowLimit : allRows.size();
		List<CrosstabViewModel.CrosstabHeader> rowHeaders;
		CrosstabViewModel.CrosstabHeader header;
		int rowLimitSpan = 0;
		for (CrosstabViewModel.CrosstabRow row: allRows){
	        rowHeaders = row.getRowHeaders();
			header = rowHeaders.isEmpty()? null : rowHeaders.get(0);
			if (header == null)
				continue;
			rowLimitSpan += header.getSpan();
			if (rowLimitSpan >= actualRowLimit){
				break;
			}

		}
		return rowLimitSpan;
	}

	private void toCrosstabRow(CrosstabViewModel.CrosstabRow crosstabRow, int columnLimit, int totalsSpan, JsonGenerator writer) throws IOException {
		writer.writeStartObject();
		writer.writeFieldName("rowHeaders");
		toCrosstabHeaderRows(crosstabRow.getRowHeaders(),writer);

		writer.writeFieldName("cells");
		toCells(crosstabRow.getCells(),columnLimit,totalsSpan,writer);

		writer.writeEndObject();
	}

	/**
	 * Follows the same pattern as the rows: the first columnLimit cells, then up to totalsSpan
	 * cells from the end, never more than were skipped.
	 */
	private void toCells(List<CrosstabViewModel.CrosstabCell> crosstabCells, int columnLimit, int totalsSpan, JsonGenerator generator) throws IOException {
		generator.writeStartArray();
		int cellsNum = crosstabCells.size();
		for (int i = 0; i < cellsNum && i < columnLimit; i++) {
			toCell(crosstabCells.get(i), generator);
		}
		if (cellsNum > columnLimit) {
			totalsSpan = ((cellsNum - columnLimit < totalsSpan)? cellsNum - columnLimit : totalsSpan);
			for (int i = cellsNum - totalsSpan; i < cellsNum; i++) {
				toCell(crosstabCells.get(i), generator);
			}
		}
		generator.writeEndArray();

	}

	private void toCell(CrosstabViewModel.CrosstabCell crosstabCell, JsonGenerator writer) throws IOException {
		writer.writeStartObject();

		writer.writeStringField("hierarchicalSelectors",crosstabCell.getHierarchicalSelectors());

		writer.writeNumberField("rowGroupPathIndex",crosstabCell.getRowGroupPathIndex());

		writer.writeNumberField("columnGroupPathIndex",crosstabCell.getColumnGroupPathIndex());

		writer.writeStringField("cellValue",JsonConverterUtils.escapeValue(crosstabCell.getCellValue(), true));

		writer.writeEndObject();
	}

	/**
	 * Header rows at or after firstMeasureIndex may keep firstHeaderSpan trailing headers. Earlier
	 * rows, and every row when firstMeasureIndex is 0 or less, keep at most one.
	 */
	private void toHeaderRows(List<List<CrosstabViewModel.CrosstabHeader>> rowsList, int firstHeaderLimit, int firstHeaderSpan, int firstMeasureIndex, JsonGenerator writer) throws IOException {
		writer.writeStartArray();
		int span;
		List<CrosstabViewModel.CrosstabHeader> rows;
		for (int i = 0; i < rowsList.size(); i++) {
			rows = rowsList.get(i);
			span = ( firstMeasureIndex > 0 && i >= firstMeasureIndex )? firstHeaderSpan : 1;
			toCrosstabHeaderRows(rows,firstHeaderLimit,span,writer);
		}

		writer.writeEndArray();
	}

	/**
	 * Writes every header with no limit and is used for each detail row's row headers. Each
	 * non-null entry must be an OLAPCrosstabHeader for the cast to succeed.
	 */
	private void toCrosstabHeaderRows(List<CrosstabViewModel.CrosstabHeader> crosstabHeaderList, JsonGenerator writer) throws IOException {
        writer.writeStartArray();
        CrosstabViewModel.CrosstabHeader row;
        for (CrosstabViewModel.CrosstabHeader aCrosstabHeaderList : crosstabHeaderList) {
            row = aCrosstabHeaderList;
            toCrosstabHeader((CrosstabViewModel.OLAPCrosstabHeader)row, writer);
        }
        writer.writeEndArray();
    }


	/**
	 * Writes headers while their summed span stays below the limit, then appends a tail from the
	 * end of the list, capped by firstHeaderSpan. With spans [3, 3, 3, 2], limit 6 and span 1, it
	 * writes headers 0 and 1, and then header 3 because 4 headers exceed the 2 written. With 12
	 * single-span headers, limit 6 and span 2, it writes headers 0 to 5 and then 10 and 11.
	 */
	private void toCrosstabHeaderRows(List<CrosstabViewModel.CrosstabHeader> crosstabHeaderList, int firstHeaderLimit, int firstHeaderSpan, JsonGenerator writer) throws IOException {
		int headerRowsNum = crosstabHeaderList.size(), i = 0, spanCnt = 0, tail = -1;
		// An empty list still writes an empty array, keeping one array per header row.
		if (headerRowsNum == 0) {
			writer.writeStartArray();
			writer.writeEndArray();
			return;
		}
		writer.writeStartArray();
		while (i < headerRowsNum && spanCnt < firstHeaderLimit){
			toCrosstabHeader((CrosstabViewModel.OLAPCrosstabHeader)crosstabHeaderList.get(i), writer);
			spanCnt += crosstabHeaderList.get(i).getSpan();
			i++;
		}
		if (headerRowsNum > firstHeaderLimit) {
			tail = ((headerRowsNum - firstHeaderLimit < firstHeaderSpan)? headerRowsNum - firstHeaderLimit : firstHeaderSpan);
		}
		else if (headerRowsNum > i) {
			tail = ((headerRowsNum - i < firstHeaderSpan)? headerRowsNum - i : firstHeaderSpan);
		}
		if (tail > 0) {
			for (i = headerRowsNum - tail; i < headerRowsNum; i++) {
				toCrosstabHeader((CrosstabViewModel.OLAPCrosstabHeader)crosstabHeaderList.get(i), writer);
			}
		}
		writer.writeEndArray();

	}

	private void toCrosstabHeader(CrosstabViewModel.OLAPCrosstabHeader olapCrosstabHeader, JsonGenerator writer) throws IOException {
		// A null header becomes a JSON null in place, so the positions in the array are kept.
		if (olapCrosstabHeader == null) {
            writer.writeNull();
            return;
        }
        writer.writeStartObject();
        writer.writeBooleanField("isSummaryCrosstabHeader", olapCrosstabHeader.getIsSummaryCrosstabHeader());
        writer.writeNumberField("span", olapCrosstabHeader.getSpan());

        writer.writeStringField("hierarchicalClassSelectors", olapCrosstabHeader.getHierarchicalClassSelectors());
        writer.writeNumberField("level", olapCrosstabHeader.getLevel());
        writer.writeBooleanField("expandable", olapCrosstabHeader.isExpandable());
        writer.writeBooleanField("expanded", olapCrosstabHeader.isExpanded());
        writer.writeStringField("label", JsonConverterUtils.escapeValue(olapCrosstabHeader.getLabel(), true));

        writer.writeNumberField("sortStatus", olapCrosstabHeader.getSortStatus());
        writer.writeNumberField("inwardSpan", olapCrosstabHeader.getInwardSpan());
        writer.writeBooleanField("sliceable", olapCrosstabHeader.isSliceable());

        writer.writeBooleanField("isInner", olapCrosstabHeader.getIsInner());

        writer.writeStringField("path", olapCrosstabHeader.getPath());

        // levelName is added only when the member's class is exactly MeasureDimensionMember, so
        // subclasses do not match. A measure member gives its measure name. Otherwise the member's
        // dimension, which must be a ColumnBasedDimensionImpl, gives its own name.
        if(olapCrosstabHeader.getNode() != null && olapCrosstabHeader.getNode().getMember() != null
                && olapCrosstabHeader.getNode().getMember().getClass() == MeasureDimensionMember.class ) {
            String fieldName = olapCrosstabHeader.getNode().getMember().isMeasure() ?
                    ((MeasureDimensionMember) olapCrosstabHeader.getNode().getMember()).getMeasure().getName()
                    :( (ColumnBasedDimensionImpl)olapCrosstabHeader.getNode().getMember().getDimension() ).getName();
            writer.writeStringField("levelName", fieldName);
        }

        writer.writeEndObject();
    }


}
