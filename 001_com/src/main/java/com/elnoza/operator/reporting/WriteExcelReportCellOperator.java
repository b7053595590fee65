package com.elnoza.operator.reporting;

import com.elnoza.license.ProductInformation;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.preprocessing.filter.AbstractDateDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.tools.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes single values into cells of one sheet of the workbook shared by the enclosing
 * OpenExcelReportOperator. doWork first collects three parallel lists of position, type index and
 * raw text: an optional first entry from fill_position plus value_and_type, then one entry per
 * additional_values row. It builds a date parser from the date format, locale and time zone
 * parameters. It then walks the three lists together, converting each text according to its type
 * before storing it. Through ports forward other data unchanged once every cell is written.
 */
public class WriteExcelReportCellOperator extends AbstractExcelReportOperator {

    public static final String PARAMETER_SHEET = "sheet";

    public static final String PARAMETER_FILL_POSITION = "fill_position";
    public static final String PARAMETER_VALUE_TYPE = "value_and_type";
    public static final String PARAMETER_VALUE = "value";
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_ADDITIONAL_VALUES = "additional_values";

    public static final String PARAMETER_DATE_FORMAT = "date_format";
    public static final String PARAMETER_TIME_ZONE = "time_zone";
    public static final String PARAMETER_LOCALE = "locale";
    /**
     * Needed to pass through all data from input ports to output ports.
     */
    private PortPairExtender throughPairExtender;


    /**
     * Arrays.binarySearch is used on this array, so the names must stay in sorted order. Their
     * positions 0, 1 and 2 are also the type codes tested when writing: Real, String, Timestamp.
     */
    public static final String[] TYPES = new String[] {"Real", "String", "Timestamp"};

    public WriteExcelReportCellOperator(OperatorDescription description) {
        super(description);
        throughPairExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());
        throughPairExtender.start();
        getTransformer().addRule(throughPairExtender.makePassThroughRule());
    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {

        // The three lists are always appended together, so they stay the same length and their
        // iterators can advance in step below.
        List<ExcelCellRange> cellPositions = new LinkedList<>();
        List<String> values = new LinkedList<>();
        List<Integer> valueTypes = new LinkedList<>();

        // first value and type
        if (isParameterSet(PARAMETER_FILL_POSITION) || isParameterSet(PARAMETER_VALUE_TYPE)) {
            try {
                // A bad range text makes the constructor throw IllegalArgumentException, which is
                // turned into a user error.
                ExcelCellRange cellRange = new ExcelCellRange(getParameterAsString(PARAMETER_FILL_POSITION));
                cellPositions.add(cellRange);
            } catch (IllegalArgumentException e) {
                throw new UserError(this, e, "reporting.invalid_excel_range");
            }

            String[] tupel = ParameterTypeTupel.transformString2Tupel(getParameterAsString(PARAMETER_VALUE_TYPE));
            // binarySearch gives a negative index for a name that is no type.
            if (Arrays.binarySearch(TYPES, tupel[0]) < 0) {
                throw new UserError(this, 225, PARAMETER_TYPE, tupel[0]);
            }
            // The first tuple holds the type at index 0 and the value at index 1. For example, a
            // type of Timestamp yields code 2.
            valueTypes.add(Arrays.binarySearch(TYPES, tupel[0]));
            values.add(tupel[1]);
        }

        // read enumeration
        String[] additionalCellValues = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_VALUES));
        for (String cellSetup : additionalCellValues) {
            // Each additional tuple has three parts, position, type and value, unlike the two-part
            // first tuple.
            String[] tupel = ParameterTypeTupel.transformString2Tupel(cellSetup);
            try {
                ExcelCellRange cellRange = new ExcelCellRange(tupel[0]);
                cellPositions.add(cellRange);
            } catch (IllegalArgumentException e) {
                throw new UserError(this, e, "reporting.invalid_excel_range");
            }
            if (Arrays.binarySearch(TYPES, tupel[1]) < 0) {
                throw new UserError(this, 225, PARAMETER_TYPE, tupel[1]);
            }
            valueTypes.add(Arrays.binarySearch(TYPES, tupel[1]));
            values.add(tupel[2]);
        }

        SimpleDateFormat dateFormat;
        try {
            String dateString = getParameterAsString(PARAMETER_DATE_FORMAT);
            Locale locale = Locale.US;
            // A locale index outside the list of available locales falls back to Locale.US.
            if (getParameterAsInt(PARAMETER_LOCALE) >= 0 && getParameterAsInt(PARAMETER_LOCALE) < AbstractDateDataProcessing.availableLocales.size()) {
                locale = AbstractDateDataProcessing.availableLocales.get(getParameterAsInt(PARAMETER_LOCALE));
            }
            // The date parser is built even when no Timestamp values are present, so an invalid
            // pattern fails the operator in every case.
            dateFormat = new SimpleDateFormat(dateString, locale);
        } catch (IllegalArgumentException e) {
            throw new UserError(this, e, "invalid_date_format", new Object[] {getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage()});
        }

        TimeZone timeZone = Tools.getTimeZone(getParameterAsInt(PARAMETER_TIME_ZONE));

        // The time zone applies to date strings that carry no zone of their own.
        dateFormat.setTimeZone(timeZone);

        // write into the workbook
        Sheet sheet = getWorkbookFromParent().getSheetAt(getParameterAsInt(PARAMETER_SHEET) - 1);
        Iterator<ExcelCellRange> cellRangeIterator = cellPositions.iterator();
        Iterator<Integer> valueTypeIterator = valueTypes.iterator();
        Iterator<String> valueIterator = values.iterator();
        // Only the cell at the range's row and column offsets is written for each entry. An
        // existing row or cell is reused, and getRow or getCell returning null means it must be
        // created.
        while (cellRangeIterator.hasNext()) {
            ExcelCellRange range = cellRangeIterator.next();
            Integer valueType = valueTypeIterator.next();
            String value = valueIterator.next();

            Row row = sheet.getRow(range.getRowOffset());
            if (row == null) {
                row = sheet.createRow(range.getRowOffset());
            }
            Cell cell = row.getCell(range.getColumnOffset());
            if (cell == null) {
                cell = row.createCell(range.getColumnOffset());
            }
            // String
            if (valueType == 1) {
                cell.setCellValue(value);
            } else if (valueType == 0) {
                try {
                    // Code 0 must parse as a double; text such as "abc" raises user error 211
                    // naming the value.
                    cell.setCellValue(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    throw new UserError(this, 211, new Object[] {"value", value});
                }
            } else {
                try {
                    // Any other code is Timestamp; the text is parsed with the pattern, locale and
                    // zone set up above.
                    Date date = dateFormat.parse(value);
                    cell.setCellValue(date);
                } catch (ParseException e) {
                    throw new UserError(this, 218, new Object[] {"value", value});
                }

            }
        }
        // Through data is passed on only after all cells have been written.
        throughPairExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();


        parameterTypes.add(new ParameterTypeInt(PARAMETER_SHEET, "The index of the sheet, counting starts from 1.", 1, 256, 1, false));


        // first value and type
        parameterTypes.add(new ParameterTypeString(PARAMETER_FILL_POSITION, "Range where to fill in the data, e.g. B2:D25 or B2 for an open interval."));
        // The category stores its selection as the type name, which doWork looks up in TYPES.
        parameterTypes.add(new ParameterTypeTupel(PARAMETER_VALUE_TYPE, "Specify the actual value and its type.", new ParameterType[] {
                new ParameterTypeCategory(PARAMETER_TYPE, "The value type", TYPES, 0),
                new ParameterTypeString(PARAMETER_VALUE, "The value to fill in. Will be parsed according to value type.")}));

        // additional parameters as enumeration
        parameterTypes.add(new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_VALUES, "If you want to set more than one value in the template, you can add additional here.",
                new ParameterTypeTupel(PARAMETER_VALUE_TYPE, "Specify the actual value and its type.", new ParameterType[] {
                        new ParameterTypeString(PARAMETER_FILL_POSITION, "Range where to fill in the data, e.g. B2:D25 or B2 for an open interval."),
                        new ParameterTypeCategory(PARAMETER_TYPE, "The value type", TYPES, 0),
                        new ParameterTypeString(PARAMETER_VALUE, "The value to fill in. Will be parsed according to value type.")})));

        // add all needed parameters for interpretation of date values
        ParameterType type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The parse format of the date values, for example \"yyyy/MM/dd\".", false);
        // The date format is shown as a regular, required parameter, even though it is only used
        // for Timestamp values.
        type.setExpert(false);
        type.setOptional(false);
        parameterTypes.add(type);

        type = new ParameterTypeCategory(PARAMETER_TIME_ZONE,
                "The time zone used for the date objects if not specified in the date string itself.", Tools.getAllTimeZones(),
                Tools.getPreferredTimeZoneIndex());
        parameterTypes.add(type);

        type = new ParameterTypeCategory(PARAMETER_LOCALE,
                "The used locale for date texts, for example \"Wed\" (English) in contrast to \"Mi\" (German).",
                AbstractDateDataProcessing.availableLocaleNames, AbstractDateDataProcessing.defaultLocale);
        parameterTypes.add(type);

        return parameterTypes;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }

}
