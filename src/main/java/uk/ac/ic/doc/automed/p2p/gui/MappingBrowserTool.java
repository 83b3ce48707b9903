/*
 * Lets the user pick mappings for graph edges. The view handler reads each event from an
 * HTMLObjectListViewer whose ID is an Edge. A "choose" command sets the selected object as the
 * user-chosen mapping for that edge in the KQueryMain analysis, and "dechoose" removes it. The
 * search handler returns no related objects.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;

public class MappingBrowserTool extends BrowserTool {

	public MappingBrowserTool(KQueryMain main) {
		super(main);
	}

	protected ActionListener getViewHandler() {
		final MappingBrowserTool outer = this;
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				HTMLObjectListViewer sv = (HTMLObjectListViewer) e.getSource();
				String cmd = e.getActionCommand();
				HTMLObjectListViewer.Descriptor mdesc = sbr.getSelectedObject(sv.getID());
				Object omid = mdesc != null ? mdesc.getID() : null;
				Edge edge = (Edge) sv.getID();
				// Nothing happens when the viewer has no selected object or the command is null or
				// empty, and commands other than these two are ignored.
				if (mdesc != null && (cmd != null && !cmd.equals(""))) {
					if (cmd.equals("choose")) {
						outer.main.getKAnalysis().setUserSelectedMapping(edge,
								omid, true);
					} else if (cmd.equals("dechoose")) {
						outer.main.getKAnalysis().removeUserSelectedMapping(
								edge, omid);
					}
				}
			}

		};
	}

	protected SearchBrowserHandler getSearchHandler() {
		return new SearchBrowserHandler() {
			public Map findRelated(Object sourceViewerID,
					HTMLObjectListViewer.Descriptor recDesc) {
				return null;
			}
		};
	}

}
