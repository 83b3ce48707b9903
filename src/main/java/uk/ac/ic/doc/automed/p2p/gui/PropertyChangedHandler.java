package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventTag;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;

/**
 * Applies an edit made in a property popup: the edited shape (or the canvas) is redrawn and the
 * commands that run on events hear PROPERTY_CHANGED with the shape as source.
 */
public class PropertyChangedHandler implements ActionListener {
	private GraphViz gviz;

	public PropertyChangedHandler(GraphViz gviz) {
		this.gviz = gviz;
	}

	public void actionPerformed(ActionEvent e) {
		GShape shape = null;
		if (e.getSource() instanceof PropertyEditorPopUp)
			shape = ((PropertyEditorPopUp) e.getSource()).getShape();
		// Uses the shape's own GraphUI, and falls back to the active one when there is no shape or
		// it has no GraphUI.
		GraphUI gui = shape != null ? gviz.getGraphUI(shape) : gviz.getActiveGraphUI();
		if (gui == null) gui = gviz.getActiveGraphUI();
		// Marked changed before notifying, so the commands already see it as changed.
		if (shape != null) shape.setIsChanged(true);
		// The GraphUI is the source when the edit belongs to no shape.
		gviz.notifyEvent(gui, new GEvent(shape != null ? (Object) shape : gui, EventTag.PROPERTY_CHANGED));
		gviz.updateGUI();
		gui.repaint();
	}
}
