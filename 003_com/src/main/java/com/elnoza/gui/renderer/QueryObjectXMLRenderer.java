/*
 * Shows a QueryObject as a read-only HTML page. The query's pretty-printed XML is HTML-escaped and
 * placed in a pre block under a heading with the object's simple class name, all inside a
 * borderless scroll pane. Any other input yields no component, and the report form is only the
 * object's toString text.
 */
package com.elnoza.gui.renderer;

import com.elnoza.objects.database.QueryObject;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.renderer.DefaultTextRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Tools;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Renders the XML form of a {@link QueryObject}.
 *
 */
public class QueryObjectXMLRenderer extends DefaultTextRenderer {


	@Override
	public String getName() {
		return "XML view";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (!(renderable instanceof QueryObject)) {
			return null;
		}
		QueryObject queryObject = (QueryObject) renderable;
		JEditorPane resultText = new JEditorPane();
		resultText.setContentType("text/html");
		resultText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		resultText.setEditable(false);
		resultText.setBackground(Colors.WHITE);
		// Escaping is needed because the pane parses its text as HTML; without it the query's tags
		// would be read as markup and vanish instead of being shown.
		String str = Tools.escapeHTML(queryObject.getXMLString());
		resultText.setText("<html><h1>" + renderable.getClass().getSimpleName() + "</h1><pre>" + str + "</pre></html>");
		JScrollPane sp = new ExtendedJScrollPane(resultText);
		sp.setBorder(null);
		return sp;
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer) {
		return new DefaultReadable(renderable.toString());
	}


}
