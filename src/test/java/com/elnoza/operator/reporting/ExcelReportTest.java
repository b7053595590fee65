/*
 * Checks the Excel reporting operators end to end. Each test writes a fresh two-sheet template
 * with POI, then wraps the inner operator XML in an Open Excel Report operator and runs the
 * process with ProcessRunner, passing CSV input only when given. It then reopens the written
 * workbook to check sheet names and cell values. The output file name comes from the template name
 * by replacing "report" with "out", so report and process must agree on it. Error cases assert
 * only the UserError identifier and, where relevant, its arguments.
 */
package com.elnoza.operator.reporting;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeTupel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.ZoneId;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ExcelReportTest {

	/**
	 * Three rows under a name,amount header. The empty amount of cid is a missing value, and the
	 * entry tests expect it to come back as an absent cell, read as null by cells.
	 */
	private static final String DATA = csv("name,amount", "ann,1.5", "bob,2", "cid,");

	/**
	 * Fresh for each test; holds the template and the out file written next to it.
	 */
	@TempDir
	Path folder;

	@Test
	void copiesRenamesAndRemovesSheetsOfAnXlsTemplate() throws Exception {
		File template = template(new HSSFWorkbook(), "report.xls");
		// Sheet numbers here are 1-based and the three operators run in order: the copy of sheet 1
		// gives Data, Summary, Data copy; renaming sheet 2 gives Data, Totals, Data copy; removing
		// sheet 1 leaves Totals, Data copy, which is what the assertions below expect.
		Workbook report = report(template, op("copy", "CopyExcelSheetOperator", param("sheet", "1"), param("new_name", "Data copy"))
				+ op("rename", "RenameExcelSheetOperator", param("sheet", "2"), param("new_name", "Totals"))
				+ op("remove", "RemoveExcelSheetOperator", param("sheet", "1")), "");

		assertEquals(2, report.getNumberOfSheets());
		assertEquals("Totals", report.getSheetName(0));
		assertEquals("Data copy", report.getSheetName(1));
		// The copy keeps the template's A1 text, so it is a copy of the content and not just a new
		// sheet with that name.
		assertEquals("template", report.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
		// The operators write to the separate out file, so the template on disk must still start
		// with its Data sheet.
		try (Workbook unchanged = WorkbookFactory.create(template)) {
			assertEquals("Data", unchanged.getSheetName(0));
		}
	}

	@Test
	void writesTypedCellValues() throws Exception {
		// Each additional value is a tuple of position, type and text written besides the main
		// value. The timestamp text uses a German month name, so it only parses with the locale
		// and date_format given below.
		String values = "<enumeration key='additional_values'>"
				+ "<parameter value='" + ParameterTypeTupel.transformTupel2String("C3", "String", "total") + "'/>"
				+ "<parameter value='" + ParameterTypeTupel.transformTupel2String("D4", "Timestamp", "14. März 2021 10:30") + "'/>"
				+ "</enumeration>";
		// Sheet 2 is the empty Summary sheet; the main Real value 1.5 goes to B2, that is row 1,
		// column 1.
		Workbook report = report(template(new XSSFWorkbook(), "report.xlsx"),
				op("cells", "WriteExcelReportCellOperator", param("sheet", "2"), param("fill_position", "B2"),
						param("value_and_type", ParameterTypeTupel.transformTupel2String("Real", "1.5")) + values
								+ param("date_format", "dd. MMMM yyyy HH:mm") + param("time_zone", "Asia/Tokyo")
								+ param("locale", "German (Germany)")),
				"");

		Sheet sheet = report.getSheetAt(1);
		assertEquals(1.5, sheet.getRow(1).getCell(1).getNumericCellValue());
		assertEquals("total", sheet.getRow(2).getCell(2).getStringCellValue());
		// The timestamp is read as wall-clock time in Asia/Tokyo, so the check compares instants
		// rather than the local fields of the stored date.
		assertEquals(ZonedDateTime.of(2021, 3, 14, 10, 30, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant(),
				sheet.getRow(3).getCell(3).getDateCellValue().toInstant());
	}

	@Test
	void writesAnExampleSetIntoAnOpenAndAClosedRange() throws Exception {
		// Both entry operators target Summary. The first reaches the data through the inner
		// through port, and the second gets the example set passed on by the first. The open range
		// B2 only fixes the top-left corner. E1:F4 with names kept needs exactly 4 rows × 2
		// columns: one header row plus three data rows.
		Workbook report = report(template(new XSSFWorkbook(), "report.xlsx"),
				op("open range", "WriteExcelReportEntryOperator", param("sheet", "2"), param("fill_range", "B2"))
						+ op("closed range", "WriteExcelReportEntryOperator", param("sheet", "2"), param("fill_range", "E1:F4"),
								param("ignore_names", "false"))
						+ "<connect from_port='through 1' to_op='open range' to_port='example set'/>"
						+ "<connect from_op='open range' from_port='exampe set' to_op='closed range' to_port='example set'/>",
				DATA);

		Sheet sheet = report.getSheetAt(1);
		// B2 to C4 without a header row; the number 2 reads back as 2.0 and the missing amount as
		// null.
		assertArrayEquals(new Object[] { "ann", 1.5, "bob", 2.0, "cid", null }, cells(sheet, 1, 1, 3, 2));
		// Read from E1 (row 0, column 4): the header row first, then the same three rows.
		assertArrayEquals(new Object[] { "name", "amount", "ann", 1.5, "bob", 2.0, "cid", null }, cells(sheet, 0, 4, 4, 2));
		// Row index 4 (row 5) is absent, so neither range wrote below its data.
		assertNull(sheet.getRow(4));
	}

	@Test
	void writesDateColumnsAsDates() throws Exception {
		// Without a sheet parameter the first sheet, Data, is used, and A1 is overwritten even
		// though the template holds text there.
		Workbook report = report(template(new XSSFWorkbook(), "report.xlsx"), op("entry", "WriteExcelReportEntryOperator", param("fill_range", "A1"))
				+ "<connect from_port='through 1' to_op='entry' to_port='example set'/>", csv("day,at", "2024-03-01,2024-03-01 10:30:00"));
		Row row = report.getSheetAt(0).getRow(0);
		// A date-only value becomes midnight and a date-time keeps its time, both read as UTC
		// instants, so both columns must be written as date cells.
		assertEquals(Instant.parse("2024-03-01T00:00:00Z"), row.getCell(0).getDateCellValue().toInstant());
		assertEquals(Instant.parse("2024-03-01T10:30:00Z"), row.getCell(1).getDateCellValue().toInstant());
	}

	@Test
	void aClosedRangeTheDataExceedsEndsInError() throws Exception {
		// B2:C4 holds 3 rows, but the names row plus three data rows need 4, so the write must
		// fail instead of being cut off.
		String entry = op("entry", "WriteExcelReportEntryOperator", param("fill_range", "B2:C4"), param("ignore_names", "false"))
				+ "<connect from_port='through 1' to_op='entry' to_port='example set'/>";
		UserError error = assertThrows(UserError.class, () -> report(template(new XSSFWorkbook(), "report.xlsx"), entry, DATA));
		assertEquals("reporting.content_exceeds_range", error.getErrorIdentifier());
	}

	/**
	 * A row before the column, corners in the wrong order, and a missing end corner.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "2B", "D4:B2", "B2:" })
	void anInvalidRangeEndsInError(String range) throws Exception {
		String entry = op("entry", "WriteExcelReportEntryOperator", param("fill_range", range))
				+ "<connect from_port='through 1' to_op='entry' to_port='example set'/>";
		UserError error = assertThrows(UserError.class, () -> report(template(new XSSFWorkbook(), "report.xlsx"), entry, DATA));
		assertEquals("reporting.invalid_excel_range", error.getErrorIdentifier());
	}

	@Test
	void aMissingTemplateEndsInError() throws Exception {
		// The template file is never created, and no inner operators or input are needed to reach
		// the error.
		UserError error = assertThrows(UserError.class, () -> report(folder.resolve("none.xlsx").toFile(), "", ""));
		assertEquals("reporting.template_unreadable", error.getErrorIdentifier());
	}

	@Test
	void anUnknownValueTypeIsRejected() throws Exception {
		// Integer is passed as the value type of the main cell. The test pins the identifier as
		// given and expects the second error argument to name the rejected type.
		String cell = op("cells", "WriteExcelReportCellOperator", param("fill_position", "B2"),
				param("value_and_type", ParameterTypeTupel.transformTupel2String("Integer", "5")) + param("date_format", "y"));
		UserError error = assertThrows(UserError.class, () -> report(template(new XSSFWorkbook(), "report.xlsx"), cell, ""));
		assertEquals("225", error.getErrorIdentifier());
		assertEquals("Integer", error.getArguments()[1]);
	}

	@Test
	void anExcelOperatorOutsideOpenExcelReportEndsInError() throws Exception {
		// The rename operator sits directly in the top-level process with no Open Excel Report
		// around it.
		String process = "<process>" + op("rename", "RenameExcelSheetOperator", param("new_name", "x")) + "</process>";
		UserError error = assertThrows(UserError.class, () -> run(folder, process));
		assertEquals("reporting.operator_misplaced", error.getErrorIdentifier());
	}

	/** Runs the inner operators in Open Excel Report on the template and opens the written file. */
	private Workbook report(File template, String inner, String csv) throws Exception {
		String process = process(template, inner);
		// Processes without inner data operators run with no input at all; otherwise the CSV
		// becomes input 1.
		if (csv.isEmpty()) {
			run(folder, process);
		} else {
			run(folder, process, csv);
		}
		// Must derive the same name as process does, e.g. "report.xlsx" becomes "out.xlsx".
		String name = template.getName().replace("report", "out");
		// Opened read-only with no password, so reading back cannot change the file.
		return WorkbookFactory.create(folder.resolve(name).toFile(), null, true);
	}

	private String process(File template, String inner) {
		// The output sits in the same temporary folder as the template, under the name derived
		// from it.
		String output = folder.resolve(template.getName().replace("report", "out")).toString();
		// Input 1 is wired to the "through 1" port of the open operator, which is how the inner
		// operators receive the example set on their own "through 1" source.
		return "<process><operator name='open' class='com.elnoza.operator.reporting.OpenExcelReportOperator'>"
				+ param("template_file", template.toString()) + param("output_file", output) + "<process>" + inner + "</process></operator>"
				+ "<connect from_port='input 1' to_op='open' to_port='through 1'/></process>";
	}

	/** A template with the sheets "Data" (A1 "template") and "Summary". */
	private File template(Workbook workbook, String name) throws Exception {
		File file = folder.resolve(name).toFile();
		// The try closes both the workbook and the stream once written, whether or not writing
		// succeeds.
		try (workbook; FileOutputStream out = new FileOutputStream(file)) {
			workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("template");
			workbook.createSheet("Summary");
			workbook.write(out);
		}
		return file;
	}

	/** The values of the rows × columns cells from the top left one, row by row; null for no cell. */
	private static Object[] cells(Sheet sheet, int top, int left, int rows, int columns) {
		// Row-major layout: cell (r, c) lands at r * columns + c, e.g. rows 3 and columns 2 give 6
		// slots, with the bottom-right cell at index 5.
		Object[] values = new Object[rows * columns];
		for (int r = 0; r < rows; r++) {
			Row row = sheet.getRow(top + r);
			for (int c = 0; c < columns; c++) {
				// A missing row or cell yields null, which is how a missing value written by an
				// entry operator shows up.
				org.apache.poi.ss.usermodel.Cell cell = row == null ? null : row.getCell(left + c);
				// Numeric cells come back as Double and every other cell is read as a string.
				values[r * columns + c] = cell == null ? null
						: cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC ? (Object) cell.getNumericCellValue()
								: cell.getStringCellValue();
			}
		}
		return values;
	}

	/**
	 * The class is always looked up in the reporting package; content is the concatenated
	 * parameter XML.
	 */
	private static String op(String name, String simpleClass, String... content) {
		return "<operator name='" + name + "' class='com.elnoza.operator.reporting." + simpleClass + "'>" + String.join("", content)
				+ "</operator>";
	}

	/**
	 * The value is inserted unescaped inside single quotes, so callers pass values without quotes
	 * or markup.
	 */
	private static String param(String key, String value) {
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

}
