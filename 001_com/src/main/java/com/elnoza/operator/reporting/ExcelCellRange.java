/*
 * Parses a range in A1 notation into a zero-based start row and column plus a count of rows and
 * columns, using POI's CellReference for each cell name. An open range, one with no end cell,
 * stores Integer.MAX_VALUE in both counts, which isLengthLimited and isWidthLimited test for. All
 * values are fixed at construction.
 */
package com.elnoza.operator.reporting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

/**
 * A range of cells in A1 notation: an open range given by its start cell, e.g. "B2", which
 * reaches to the right and down without end, or a closed range, e.g. "B2:D25".
 */
public class ExcelCellRange {

    /**
     * Whitespace is allowed around each cell and around the colon, and letters may be in either
     * case; absolute references such as $B$2 do not match.
     */
    private static final Pattern RANGE = Pattern.compile("\\s*([A-Za-z]+[0-9]+)\\s*(?::\\s*([A-Za-z]+[0-9]+)\\s*)?");

    private final int rowOffset;
    private final int columnOffset;
    private final int length;
    private final int width;

    /**
     * @param range
     *            the range, e.g. "B2" or "B2:D25"
     * @throws IllegalArgumentException
     *             if the text is no range or its end lies above or left of its start
     */
    public ExcelCellRange(String range) {
        // A null range is matched as empty text, so it fails the pattern and raises the same
        // IllegalArgumentException instead of a NullPointerException.
        Matcher matcher = RANGE.matcher(range == null ? "" : range);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not an Excel range: " + range);
        }
        CellReference start = new CellReference(matcher.group(1));
        rowOffset = start.getRow();
        columnOffset = start.getCol();
        if (matcher.group(2) == null) {
            length = Integer.MAX_VALUE;
            width = Integer.MAX_VALUE;
        } else {
            CellReference end = new CellReference(matcher.group(2));
            // Both ends count: B2:D25 spans row indexes 1 to 24, a length of 24-1+1 = 24, and
            // columns 1 to 3, a width of 3-1+1 = 3.
            length = end.getRow() - rowOffset + 1;
            width = end.getCol() - columnOffset + 1;
            if (length < 1 || width < 1) {
                throw new IllegalArgumentException("The end of the range lies before its start: " + range);
            }
        }
    }

    /** @return the index of the first row, counting from 0 */
    public int getRowOffset() {
        return rowOffset;
    }

    /** @return the index of the first column, counting from 0 */
    public int getColumnOffset() {
        return columnOffset;
    }

    public boolean isLengthLimited() {
        return length != Integer.MAX_VALUE;
    }

    /** @return the number of rows, {@link Integer#MAX_VALUE} for an open range */
    public int getLength() {
        return length;
    }

    public boolean isWidthLimited() {
        return width != Integer.MAX_VALUE;
    }

    /** @return the number of columns, {@link Integer#MAX_VALUE} for an open range */
    public int getWidth() {
        return width;
    }
}
