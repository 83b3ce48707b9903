/*
 * Asks the user for a layout file, loads the graph GUI from it and then loads the model from a
 * sibling file in the same directory named "model_" plus the chosen name. For example, choosing
 * plan.xml also loads model_plan.xml. Afterwards the inherited update refreshes the planner state
 * from the loaded model.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class LoadFromGraphModelCommand extends LoadGraphModelCommand {
	
	
	public LoadFromGraphModelCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "LoadFromGraphModel";
		mode = 1;
	}

	
	public void actionPerformed(ActionEvent e) {
		File f = null;
		try{
			// clear() runs before the dialog opens, so it happens even when the user cancels.
			clear();
			JFileChooser jfc = new JFileChooser();
	
			int answer = jfc.showOpenDialog(gviz.getGraphGUI());
			if (answer==JFileChooser.APPROVE_OPTION) {
				f = jfc.getSelectedFile();
			}
			
			if (f!=null) {
				gviz.loadGUI(f);
				
				//load the corresponding graph model
				String fname = f.getName();
				File mfile = new File(f.getParent()+File.separator+"model_"+fname);
				gviz.loadModel(mfile);
				
				update();
			} else {
				gviz.showError("Load graph model","Please specify a file to load",null);
			}
		}catch(AutoMedException ex) {
			gviz.showError("Load graph model","Failed to load model from file: "+f.getAbsolutePath(),ex);
		}
	}

	
	
}
