package uk.ac.ic.doc.automed.p2p.editor;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * This class provides GraphViz functionality by rendering its GUI component in a newly-created
 * JInternalFrame.  
 */

public class GraphVizInternal extends GraphViz {

	public GraphVizInternal(Object appContext) {
		super(null, appContext);
	}
	
	/**
	 * Builds the internal frame that hosts the GraphViz view. The user can resize or iconify it
	 * but not close or maximize it; it starts at 800x600.
	 */
	protected void initMainFrame() {
		JInternalFrame anInternalFrame = new JInternalFrame("GraphViz", 
		          true, //resizable
		          false, //not closable
		          false, //not maximizable
		          true);//is iconifiable
        anInternalFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        anInternalFrame.setSize(800,600);
        mainFrame = anInternalFrame;			
	}
	/**
	 * mainFrame must already hold the JInternalFrame from initMainFrame, or this cast fails.
	 */
	protected void setGUIComponent(JComponent com) {
		JInternalFrame anInternalFrame = (JInternalFrame) mainFrame;
		anInternalFrame.getContentPane().add(com);
	}
}
