/*
 * Renders a QueryObject as read-only HTML. The SQL text from asStatement, built with the GUI
 * process's repository accessor, is escaped and placed in a pre block under a heading with the
 * object's class name, inside a scroll pane. Reports use the object's toString text instead.
 */
package com.elnoza.gui.renderer;

import com.elnoza.objects.database.QueryObject;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.renderer.DefaultTextRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Tools;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * A Renderer for queries of a Database.
 * 
 *
 */
public class SQLQueryRenderer extends DefaultTextRenderer {

	@Override
	public String getName() {
		return "Query View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (renderable instanceof QueryObject) {
			QueryObject queryObject = (QueryObject) renderable;

			final JEditorPane resultText = new JEditorPane();
			resultText.setContentType("text/html");
			resultText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			resultText.setEditable(false);
			resultText.setBackground(Colors.WHITE);

			String str;
			try {
				// Escaping keeps characters such as < or & in the SQL from being read as HTML
				// markup.
				str = Tools.escapeHTML(queryObject.asStatement(null, null, SolreVexGUI.getMainFrame().getProcess().getRepositoryAccessor()));
			} catch (OperatorException e) {
				// When the statement cannot be built, the escaped error message is shown in its
				// place.
				str = Tools.escapeHTML(e.getMessage());
			}
			resultText.setText("<html><h1>" + renderable.getClass().getSimpleName() + "</h1>" + "<pre>" + str + "</pre>" + "</html>");

			JScrollPane sp = new ExtendedJScrollPane(resultText);
			sp.setBorder(null);
			return sp;
		}
		// Renderables that are not QueryObjects get no component.
		return null;
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer) {
		return new DefaultReadable(renderable.toString());
	}
}
