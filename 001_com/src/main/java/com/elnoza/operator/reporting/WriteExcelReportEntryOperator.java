/*
 * Copies a selected attribute subset of an incoming example set into a rectangular cell range of
 * one sheet of the shared report workbook. An optional header row holds the attribute names. The
 * range limits how many rows and columns are written: exceeding a bounded range is an error unless
 * fit_to_range is checked, in which case the extra rows and columns are dropped. Missing values
 * leave their cells untouched, and the full input example set is copied to the output port.
 */
package com.elnoza.operator.reporting;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Operator to fill in rows from an example set into an Excel workbook.
 *
 *
 */
public class WriteExcelReportEntryOperator extends AbstractExcelReportOperator {


    public static final String PARAMETER_FIT_TO_RANGE = "fit_to_range";
    public static final String PARAMETER_SHEET = "sheet";
    public static final String PARAMETER_FILL_RANGE = "fill_range";
    public static final String PARAMETER_IGNORE_NAMES = "ignore_names";

    /**
     * The output port is fed a copy of this input, while the selector reads the same input to
     * choose the columns.
     */
    private InputPort examplesetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    private OutputPort examplesetOutputPort = getOutputPorts().createPort("exampe set");
    private AttributeSubsetSelector selector = new AttributeSubsetSelector(this, examplesetInputPort);

    public WriteExcelReportEntryOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(examplesetInputPort, examplesetOutputPort);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // get subset of the example set
        ExampleSet exampleSet = selector.getSubset(examplesetInputPort.getData(ExampleSet.class), true);

        // read range into range object
        ExcelCellRange cellRange = null;
        try {
            cellRange = new ExcelCellRange(getParameterAsString(PARAMETER_FILL_RANGE));
        } catch (IllegalArgumentException e) {
            throw new UserError(this, e, "reporting.invalid_excel_range");
        }

        // A header row takes the first row of the range, which leaves one row less for the data.
        int dataLength = getParameterAsBoolean(PARAMETER_IGNORE_NAMES) ? cellRange.getLength() : cellRange.getLength() - 1;
        // check if size fits into the range provided
        if (cellRange.isLengthLimited() && dataLength < exampleSet.size() && !getParameterAsBoolean(PARAMETER_FIT_TO_RANGE)) {
            throw new UserError(this, "reporting.content_exceeds_range");
        }

        // The width check counts all attributes of the subset, special ones included, matching how
        // the columns are collected below.
        if (cellRange.isWidthLimited() && cellRange.getWidth() < exampleSet.getAttributes().allSize() && !getParameterAsBoolean(PARAMETER_FIT_TO_RANGE)) {
            throw new UserError(this, "reporting.content_exceeds_range");
        }
        // min of data column/row and range provided
        int numRows = Math.min(dataLength, exampleSet.size());
        int numColumns = Math.min(cellRange.getWidth(), exampleSet.getAttributes().allSize());
        // Sheet number starts from 1
        int sheetNumber = getParameterAsInt(PARAMETER_SHEET) - 1;
        Sheet sheet = getWorkbookFromParent().getSheetAt(sheetNumber);
        // collect the attributes to write
        Attribute[] attributes = new Attribute[numColumns];
        // The first numColumns attributes in iteration order become the written columns, left to
        // right.
        Iterator<Attribute> it = exampleSet.getAttributes().allAttributes();
        for (int i = 0; i < numColumns; i++) {
            attributes[i] = it.next();
        }

        // write the headers
        int rowIndex = 0;
        if (!getParameterAsBoolean(PARAMETER_IGNORE_NAMES)) {
            Row headerRow = sheet.getRow(rowIndex + cellRange.getRowOffset());
            if (headerRow == null) {
                headerRow = sheet.createRow(rowIndex + cellRange.getRowOffset());
            }
            // Setting rowIndex to 1 shifts the data down one row below the header. When names are
            // ignored, it stays 0 and the data starts at the range's first row.
            rowIndex = 1;
            for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
                Cell headerCell = headerRow.getCell(columnIndex + cellRange.getColumnOffset());
                if (headerCell == null) {
                    headerCell = headerRow.createCell(columnIndex + cellRange.getColumnOffset());
                }
                headerCell.setCellValue(attributes[columnIndex].getName());
            }
        }

        // write contents of the example set
        for (int i = rowIndex; i < numRows + rowIndex; i++) {
            // The example index i - rowIndex always starts at 0, whatever the header offset.
            Example example = exampleSet.getExample(i - rowIndex);
            Row row = sheet.getRow(i + cellRange.getRowOffset());
            if (row == null) {
                row = sheet.createRow(i + cellRange.getRowOffset());
            }
            for (int j = 0; j < numColumns; j++) {
                // missing values are ignored
                if (!Double.isNaN(example.getValue(attributes[j]))) {
                    Cell cell = row.getCell(j + cellRange.getColumnOffset());
                    if (cell == null) {
                        cell = row.createCell(j + cellRange.getColumnOffset());
                    }
                    // Nominal values are written as their text. Numerical values are written as
                    // doubles. Date-time values are read as milliseconds and wrapped in a calendar
                    // using the default time zone. An attribute of any other kind is skipped.
                    if (attributes[j].isNominal()) {
                        cell.setCellValue(example.getValueAsString(attributes[j]));
                    } else if (attributes[j].isNumerical()) {
                        cell.setCellValue(example.getValue(attributes[j]));
                    } else if (attributes[j].isDateTime()) {
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTimeInMillis((long) example.getValue(attributes[j]));
                        cell.setCellValue(cal);
                    }
                }
            }
        }
        // pass through the example set
        examplesetOutputPort.deliver(examplesetInputPort.getData(ExampleSet.class).copy());
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.addAll(selector.getParameterTypes());
        parameterTypes.add(new ParameterTypeInt(PARAMETER_SHEET, "The index of the sheet, counting starts from 1.", 1, 256, 1, false));
        // The default range "A1" starts at the sheet's top-left cell.
        parameterTypes.add(new ParameterTypeString(PARAMETER_FILL_RANGE, "Range where to fill in the data, e.g. B2:D25 or B2 for an open interval.", "A1"));
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_FIT_TO_RANGE,
                "Check to automatically shorten the example set and drop rows or columns if the table exceeds the given range. If not checked and table exceeds the range, an error will be thrown.", false, false));
        // This defaults to true, so by default no header row is written and the whole range length
        // holds data.
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_IGNORE_NAMES, "If checked names of attributes will not be written into the first line.", true, false));
        return parameterTypes;
    }
}
