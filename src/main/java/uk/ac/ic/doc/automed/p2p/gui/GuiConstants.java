package uk.ac.ic.doc.automed.p2p.gui;

import uk.ac.ic.doc.automed.p2p.gui.graph.SemiPolygonComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.SemiPolygonEclipseComponent;

/**
 * Constants shared by the graph commands.
 */
public final class GuiConstants {

	/**
	 * Shape classes of the mappings drawn around an edge: [0] for the first mapping, drawn with the
	 * edge's own bound, [1] for further, smaller mappings stacked on it.
	 */
	public static final Class[] MAPPING_CLASSES = {SemiPolygonEclipseComponent.class, SemiPolygonComponent.class};

	/**
	 * Holds constants only and is never instantiated.
	 */
	private GuiConstants() {
	}
}
