/*
 * Tests the create web app operator and its component operators by building nested process XML
 * with the WebAppXml helpers and checking the rendered page text. page runs a process in the temp
 * dir through ProcessRunner.run, takes the first result's text and strips all whitespace, so every
 * expected fragment is written without spaces. Most tests first mark the product licence valid and
 * the after-each hook resets it; refusesWithoutLicence relies on never marking it. The failure
 * tests compare the UserError identifier each component raises.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.test.Licences;
import com.elnoza.test.ProcessRunner;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;
import com.solrevex.operator.UserError;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Create Web App with its components: the page holds each component's settings.
 */
class CreateWebAppOperatorTest {

	@TempDir
	Path dir;

	@AfterEach
	void unlicense() throws Exception {
		Licences.reset(PRODUCT);
	}

	private String page(String process, String... csv) throws Exception {
		// Because all whitespace is removed, the title "My App" is expected as MyApp.
		return ProcessRunner.run(dir, process, csv).getElementAt(0).toString().replaceAll("\\s+", "");
	}

	@Test
	void buildsAPageOfEveryComponent() throws Exception {
		Licences.markValid(PRODUCT);
		// Each layout component sits in its own row of the app; accordion, scroll view and toolbar
		// get their children through the extra op argument.
		String layouts = op("label", "component.generic.LabelOperator", p("id", "greeting", "content", "hello"))
				+ op("frame", "component.layout.IFrameOperator", p("id", "frame", "source", "https://example.org"))
				+ op("accordion", "component.layout.AccordionLayoutOperator", p("id", "acc"),
						op("l2", "component.generic.LabelOperator", p("content", "in accordion")) + to("l2", "row 1"))
				+ op("scroll", "component.layout.ScrollViewOperator", p("id", "scroll"),
						op("l3", "component.generic.LabelOperator", p("content", "in scroll")) + to("l3", "row 1"))
				+ op("toolbar", "component.layout.ToolbarOperator", p("id", "bar"),
						op("b2", "component.control.ButtonOperator", p("id", "tbbutton"), "") + to("b2", "element 1"))
				+ to("label", "row 1") + to("frame", "row 2") + to("accordion", "row 3") + to("scroll", "row 4") + to("toolbar", "row 5");
		// The submit button is wired into the form's submit button port, and the editors fill rows
		// 1 to 8; the radio options are given as value and label pairs.
		String form = op("submit", "component.control.ButtonOperator", p("id", "send"), "")
				+ op("form", "component.layout.FormOperator", p("id", "form", "publish_as", "order"),
						op("text", "component.editor.TextEditorOperator", p("id", "name", "label", "title_key"))
								+ op("number", "component.editor.NumericalEditorOperator", p("id", "amount"))
								+ op("check", "component.editor.CheckboxOperator", p("id", "express"))
								+ op("date", "component.editor.DatePickerOperator", p("id", "day"))
								+ op("radio", "component.editor.RadioOperator", p("id", "size") + list("options", "s", "Small", "l", "Large"))
								+ op("select", "component.editor.SelectOperator", p("id", "color"))
								+ op("generic", "component.editor.GenericEditorOperator", p("id", "note"))
								+ op("upload", "component.editor.UploaderOperator",
										p("id", "file", "define_webapp_location", "true", "webapp_location", "//Local/app"))
								+ to("text", "row 1") + to("number", "row 2") + to("check", "row 3") + to("date", "row 4")
								+ to("radio", "row 5") + to("select", "row 6") + to("generic", "row 7") + to("upload", "row 8"))
				+ "<connect from_op='submit' from_port='component' to_op='form' to_port='submit button'/>" + to("form", "row 1");
		// Two label views in a multi-view, a tab view, a sidebar whose menu drives the pages
		// multi-view, a switch, a timer and a raw JSON setting, which enters row 6 through its
		// settings port.
		String views = op("multi", "component.layout.MultiViewOperator", p("id", "pages", "default_view", "one"),
				op("v1", "component.generic.LabelOperator", p("id", "one", "content", "1")) + to("v1", "view 1")
						+ op("v2", "component.generic.LabelOperator", p("id", "two", "content", "2")) + to("v2", "view 2"))
				+ op("tabs", "component.layout.TabViewOperator", p("id", "tabs", "default_view", "first"),
						op("t1", "component.generic.LabelOperator", p("id", "first", "content", "f")) + to("t1", "view 1"))
				+ op("side", "component.layout.SidebarOperator",
						p("id", "menu", "multiview_id", "pages") + list("menu_items", "One", "one.wxi-file", "Two", "two.wxi-file"))
				+ op("switch", "component.control.SwitchOperator", p("id", "toggle", "label_on", "On", "label_off", "Off"), "")
				+ op("timer", "component.control.TimerOperator", p("id", "tick", "interval", "1000"), "")
				+ op("setting", "CreateComponentSettingOperator", p("json_text", "{\"view\":\"spacer\",\"height\":7}"))
				+ to("multi", "row 1") + to("tabs", "row 2") + to("side", "row 3") + to("switch", "row 4") + to("timer", "row 5")
				+ connect("setting", "settings", "row 6");
		String series = "";
		// Each pair is a Highchart plot class prefix and the parameter that names its second
		// attribute.
		String[][] plots = { { "Bar", "y_attribute" }, { "Bubble", "z_attribute" }, { "ErrorBar", "low_attribute" },
				{ "Linear", "y_attribute" }, { "Pie", "name_attribute" }, { "Range", "high_attribute" } };
		// Plot i feeds series port i+1 of the Highchart container.
		for (int i = 0; i < plots.length; i++) {
			series += op("plot" + i, "component.data.visualization.highcharts." + plots[i][0] + "HighchartPlotOperator",
					p("webapp_object_name", "orders", "x_attribute", "day", plots[i][1], "amount")) + connect("plot" + i, "series", "Series " + (i + 1));
		}
		// The table, tree and chart all read the app object orders.
		String data = op("table", "component.data.DataTableOperator", p("id", "grid", "webapp_object_name", "orders"))
				+ op("tree", "component.data.TreeComponentOperator", p("id", "tree", "webapp_object_name", "orders",
						"node_id_attribute", "id", "node_title_attribute", "name", "parent_id_attribute", "parent"))
				+ op("chart", "component.data.visualization.WebixChartOperator",
						p("id", "chart", "webapp_object_name", "orders", "x_axis_attribute", "day", "value_attribute", "amount"))
				+ op("hc", "component.data.visualization.highcharts.HighchartOperator", p("id", "hc"), series)
				+ to("table", "row 1") + to("tree", "row 2") + to("chart", "row 3") + to("hc", "row 4");
		// The app takes its variables from input 1, with Key and Value as key and value columns,
		// and its translations from input 2; the fixed variable mode.dark is joined with those
		// from the table.
		String process = process(app(p("title", "My App", "language", "de", "variables_key_attribute", "Key",
				"variables_value_attribute", "Value") + "<enumeration key='variables'><parameter value='mode.dark'/></enumeration>",
				layouts, form, views, data)
				+ "<connect from_port='input 1' to_op='app' to_port='variables definition'/>"
				+ "<connect from_port='input 2' to_op='app' to_port='language translation'/>", "app", "component");

		// With language de, the text editor's label title_key is replaced by the German text from
		// the translation table.
		String page = page(process, ProcessRunner.csv("Key,Value", "color,red", "count,3"),
				ProcessRunner.csv("Language,Key,Text", "de,title_key,Titel", "en,title_key,Title"));

		assertTrue(page.contains("<title>MyApp</title>"), page);
		// The first form requires this exact key order; the second only requires count to arrive
		// as the number 3 rather than a string.
		assertTrue(page.contains("\"variables_defaults\":{\"mode\":\"dark\",\"color\":\"red\",\"count\":3}")
				|| page.contains("\"count\":3"), page);
		assertTrue(page.contains("\"label\":\"Titel\""), "translated label");
		// Each component must show up with its own view type, for example the numerical editor as
		// counter, the select as richselect and the JSON setting as spacer.
		for (String view : new String[] { "template", "iframe", "accordion", "scrollview", "toolbar", "form", "text", "counter",
				"checkbox", "datepicker", "radio", "richselect", "uploader", "multiview", "tabview", "sidebar", "switch", "timer",
				"spacer", "datatable", "tree", "chart", "highchart" }) {
			assertTrue(page.contains("\"view\":\"" + view + "\""), view);
		}
		// Plot classes map onto Highcharts types: Bubble to packedbubble, Linear to line and Range
		// to arearange.
		for (String type : new String[] { "bar", "packedbubble", "errorbar", "line", "pie", "arearange" }) {
			assertTrue(page.contains("\"type\":\"" + type + "\""), type);
		}
		assertTrue(page.contains("\"minSize\":\"50%\",\"maxSize\":\"150%\""), "bubbles size from the smaller default to the larger");
		// The multi-view's selection is bound to a variable named after its id.
		assertTrue(page.contains("\"backing_variable\":\"$pages_selected_view\""), page);
		assertTrue(page.contains("{\"type\":\"setObject\""), "the form publishes its object before the submit button's actions");
		// The data components refer to the app object orders in their url.
		assertTrue(page.contains("\"url\":\"dp->orders\""), page);
	}

	@Test
	void aDataTableTakesItsColumnsFromACsvDefinition() throws Exception {
		Licences.markValid(PRODUCT);
		// With auto_config off, columns come from the table on the columns definition port; each
		// mapping names a column property and the table attribute that supplies it (attribute from
		// name, width from px).
		String table = op("table", "component.data.DataTableOperator", p("id", "grid", "webapp_object_name", "orders", "auto_config", "false")
				+ "<enumeration key='definition_mappings'><parameter value='attribute.name'/><parameter value='width.px'/></enumeration>")
				+ "<connect from_port='input 1' to_op='table' to_port='columns definition'/>";
		String page = page(process(table, "table", "component"), ProcessRunner.csv("name,px", "shop,120", "amount,80"));
		// The width is written as the number 120, and the id repeats the attribute name.
		assertTrue(page.contains("\"columns\":[{\"width\":120,\"attribute\":\"shop\",\"id\":\"shop\"},{\"width\":80,"), page);
	}

	@Test
	void aGenericEditorTakesItsViewFromTheTypeOfTheFormsObjectAttribute() throws Exception {
		Licences.markValid(PRODUCT);
		// The repository root points at the temp dir, so //Local/shop/app names the process file
		// written below.
		ParameterService.setParameterValue(RepositoryManager.SETTING_REPOSITORY, dir.toString());
		Files.createDirectories(dir.resolve("shop"));
		Files.writeString(dir.resolve("shop/app.process"), process(app(p("title", "Shop"), ""), "app", "component"));
		try {
			// The development session supplies the order object whose attribute types the form
			// reads through metadata_webapp_object_name.
			DevelopmentSession.initSession(new RepositoryLocation("//Local/shop/app"), new WebAuthenticationObject("ann", Set.of(), true));
			// amount holds numbers and express holds yes or no, so the generic editors are
			// expected to become a counter and a checkbox.
			DevelopmentSession.getSession().setAppObject("order",
					Launcher.readCsv(Files.writeString(dir.resolve("order.csv"), ProcessRunner.csv("amount,express", "3,yes", "4,no"))));
			String form = op("submit", "component.control.ButtonOperator", p("id", "send"), "")
					+ op("form", "component.layout.FormOperator", p("id", "form", "publish_as", "order", "metadata_webapp_object_name", "order"),
							op("amount", "component.editor.GenericEditorOperator", p("id", "amount", "attribute", "amount"))
									+ op("express", "component.editor.GenericEditorOperator", p("id", "express", "attribute", "express"))
									+ to("amount", "row 1") + to("express", "row 2"))
					+ "<connect from_op='submit' from_port='component' to_op='form' to_port='submit button'/>" + to("form", "row 1");
			String page = page(process(app("", form), "app", "component"));
			assertTrue(page.contains("\"view\":\"counter\"") && page.contains("\"view\":\"checkbox\""), page);
		} finally {
			// Session and repository setting are reset even on failure, so later tests do not
			// inherit them.
			DevelopmentSession.setSession(null);
			ParameterService.setParameterValue(RepositoryManager.SETTING_REPOSITORY, "");
		}
	}

	@Test
	void aSecondRunLinksEachAdditionalFileOnce() throws Exception {
		Licences.markValid(PRODUCT);
		Process process = new Process(process(app(p("title", "x")
				+ "<enumeration key='additional_files'><parameter value='https://example.org/lib.js'/></enumeration>", ""), "app", "component"));
		// The same Process object runs twice, and only the second page is checked.
		Launcher.run(process, List.of());
		String page = Launcher.run(process, List.of()).getElementAt(0).toString();
		// split with limit -1 keeps trailing empty parts, so parts minus one counts the
		// occurrences; exactly one means the second run did not link lib.js again.
		assertEquals(1, page.split("lib.js", -1).length - 1, page);
	}

	@Test
	void aTwelveHourDateFormatKeepsOneHourField() throws Exception {
		Licences.markValid(PRODUCT);
		// A pattern with a twelve-hour hour field and an AM/PM marker, whose conversion must keep
		// a single hour field.
		String page = page(process(app(p("date_format", "dd.MM.yyyy hh:mm a"), ""), "app", "component"));
		assertTrue(page.contains("\"date_format\":\"%d.%m.%Y%h:%i%A\""), page);
	}

	@Test
	void aFormPutsItsSubmitButtonIntoAnEmptyLastColumn() throws Exception {
		Licences.markValid(PRODUCT);
		String form = op("submit", "component.control.ButtonOperator", p("id", "send"), "")
				+ op("form", "component.layout.FormOperator", p("id", "form", "publish_as", "order"),
						op("text", "component.editor.TextEditorOperator", p("id", "name")) + to("text", "row 1"), "")
				+ "<connect from_op='submit' from_port='component' to_op='form' to_port='submit button'/>" + to("form", "row 1");
		String page = page(process(app("", form), "app", "component"));
		// The submit button is expected to open a new rows block after the editors' block.
		assertTrue(page.contains("]},{\"rows\":[{\"id\":\"send\""), page);
	}

	@Test
	void refusesWithoutLicence() {
		// No licence is marked here, so the app operator refuses to build the page.
		UserError error = assertThrows(UserError.class, () -> page(process(app(p("title", "x"), ""), "app", "component")));
		assertEquals("rmx_webapp_builder.license_exceeded_functionality", error.getErrorIdentifier());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"component.generic.LabelOperator|id=Bad Id|rmx_webapp_builder.malformed_id",
			"component.layout.FormOperator|publish_as=order|149",
			"CreateComponentSettingOperator|json_text=[1]|rmx_webapp_builder.validation.json_only_containers",
			"CreateComponentSettingOperator|json_text={oops|rmx_webapp_builder.validation.json_format" })
	void endsInTheOperatorsOwnError(String className, String parameter, String errorKey) throws Exception {
		Licences.markValid(PRODUCT);
		// Limit 2 keeps any further '=' inside the value.
		String[] keyValue = parameter.split("=", 2);
		// Setting operators deliver on their settings port, components on component.
		String port = className.startsWith("Create") ? "settings" : "component";
		// content x is added for every class, so each case fails only on the parameter under test.
		String inner = op("c", className, p(keyValue[0], keyValue[1], "content", "x"), className.contains("Form") ? "" : null)
				+ connect("c", port, "row 1");
		// Cases: an id with a space is malformed; a form with publish_as but no connected submit
		// button expects identifier 149; a JSON array is not a container; unparsable JSON fails on
		// format.
		UserError error = assertThrows(UserError.class, () -> page(process(app("", inner), "app", "component")));
		assertEquals(errorKey, error.getErrorIdentifier());
	}

	@Test
	void aTranslationTableNeedsItsAttributes() throws Exception {
		Licences.markValid(PRODUCT);
		String process = process(app(p("language", "de"), "") + "<connect from_port='input 1' to_op='app' to_port='language translation'/>",
				"app", "component");
		// The translation table has no Text column, so building the page fails on the missing
		// attribute.
		UserError error = assertThrows(UserError.class, () -> page(process, ProcessRunner.csv("Language,Key", "de,a")));
		assertEquals("rmx_webapp_builder.translation_table_misses_attribute", error.getErrorIdentifier());
	}
}
