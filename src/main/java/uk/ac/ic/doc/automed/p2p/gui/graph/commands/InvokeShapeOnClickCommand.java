package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GCheckBox;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * The default click on a shape: it becomes the selected shape of the model and gets its control
 * shape; a GCheckBox is toggled; then the shape's handler object, if it is an ActionListener, is
 * told (event source the shape). The event source is the clicked shape; from a menu, the selected
 * shape is used.
 */
public class InvokeShapeOnClickCommand extends GCommand {

    public InvokeShapeOnClickCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "InvokeShapeOnClick";
        mode = GCommand.MODE_ALL | GCommand.MODE_NOSHOW;
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = getShape(gviz, gui, e);
        if (shape == null) return;
        DefaultGraphModel gmodel = (DefaultGraphModel) gviz.getModel(gui);
        // Selection happens before the toggle and the handler, so a handler reading the model's
        // selected shape sees this one.
        if (gmodel != null) gmodel.setSelectedShape(shape);
        gviz.drawCtrlShape(gui, shape);
        if (shape instanceof GCheckBox) {
            GCheckBox chk = (GCheckBox) shape;
            // Toggled before the handler is told, so the handler reads the new state.
            chk.setIsSelected(!chk.isSelected());
        }
        Object handler = shape.getHandlerObject();
        // A handler that is not an ActionListener is ignored.
        if (handler instanceof ActionListener)
            ((ActionListener) handler).actionPerformed(new ActionEvent(shape, ActionEvent.ACTION_PERFORMED, getID()));
        setOutput(shape);
        gui.repaint();
    }

    /**
     * The shape an event is about: its source when that is a shape, else the model's selected
     * shape, else the clipboard's.
     */
    static GShape getShape(GraphViz gviz, GraphUI gui, ActionEvent e) {
        // Order: the event source, then the model's selected shape, then the clipboard's. A null
        // gui skips the model. A clipboard entry that is not a shape gives null.
        if (e != null && e.getSource() instanceof GShape) return (GShape) e.getSource();
        DefaultGraphModel gmodel = gui != null ? (DefaultGraphModel) gviz.getModel(gui) : null;
        if (gmodel != null && gmodel.getSelectedShape() != null) return gmodel.getSelectedShape();
        Object o = gviz.getClipboard() != null ? gviz.getClipboard().getSelectedObject() : null;
        return o instanceof GShape ? (GShape) o : null;
    }
}
