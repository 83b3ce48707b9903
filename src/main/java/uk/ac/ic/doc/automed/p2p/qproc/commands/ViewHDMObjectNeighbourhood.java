/*
 * For a node selected in the schema graph, draws two views: the transformation pathway of the
 * selected schema as a tree of schema nodes colored like their schemas, and the fragment of that
 * schema around the selected object. actionPerformed walks the pathway map depth first. Each
 * schema gets an index as it is popped, and parent-to-child edges are recorded by those indices
 * before the names and edges go to drawHub. The fragment comes from SchemaFragmentBuilder, and its
 * node for the selected object takes that object's background color.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import uk.ac.ic.doc.automed.p2p.gui.graph.ColorProperty;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.operator.SchemaFragmentBuilder;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class ViewHDMObjectNeighbourhood extends GCommand
{

    public ViewHDMObjectNeighbourhood(GraphViz gviz)
    {
        super(gviz);
        cmdID = "ViewHDMObjectNeighbourhood";
        mode = 1;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The pathway view goes to Schema UI1 and the fragment view to Schema UI2, both looked up
        // by component name.
        GraphUI schemaUI = (GraphUI) gviz.getComponent("Schema UI1");
        GraphUI schemaFragUI = (GraphUI) (GraphUI) gviz.getComponent("Schema UI2");
        QPlannerDataModel gmodel = (QPlannerDataModel) gviz.getModel();
        gviz.getEventQueueManager();
        if (gmodel != null) {
            Schema s = gmodel.getQueryPlannerResult().getSelectedSchema();
            if (s != null) {
                GShape shape = (GShape) (GShape) gmodel.getSelectedShape();
                if (shape instanceof GNode) {
                    String obname = shape.getLabel();
                    try {
                        SchemaObject so = s.getSchemaObject(obname);
                        // The pathway map gives, for a schema, the list of schemas reached from
                        // it; a schema with no entry has no children in the tree.
                        Map schemaMap = DataToolKit.getTransformationPathway(s);
                        List schemaNames = new ArrayList();
                        List schemaColors = new ArrayList();
                        Stack more = new Stack();
                        more.push(s);
                        // index of the schema that pushed each entry of more; -1 for the root
                        Stack parents = new Stack();
                        parents.push(new Integer(-1));
                        List sEdges = new ArrayList();

                        // use this index as source node for edge
                        int currInd = 0;

                        // Example: if s has children A then B, s is popped as index 0 and pushes A
                        // and B with parent 0. B is popped next as index 1, giving edge [0,1],
                        // then A as index 2, giving edge [0,2].
                        while (more.size() > 0) {
                            Schema nextSchema = (Schema) more.pop();
                            int parentInd = ((Integer) parents.pop()).intValue();
                            if (parentInd >= 0) {
                                sEdges.add(new int[] {parentInd, currInd});
                            }
                            // Names and colors are appended in pop order, so position i in both
                            // lists is the schema with index i used in sEdges.
                            schemaNames.add(nextSchema.getName());
                            schemaColors.add(nextSchema.getBackgroundColor());

                            List sl = (List) schemaMap.get(nextSchema);
                            if (sl != null) {
                                // The parent index is pushed with each child, and the edge is
                                // recorded when the child is popped and gets its own index.
                                for (Iterator slit = sl.iterator(); slit.hasNext();)
                                {
                                    more.push(slit.next());
                                    parents.push(new Integer(currInd));
                                }
                            }

                            currInd++;
                        }

                        String[] schemaNodes = new String[schemaNames.size()];
                        schemaNames.toArray(schemaNodes);

                        SchemaFragmentBuilder sfb = new SchemaFragmentBuilder();
                        // The builder receives the selected object and its schema, and yields the
                        // keyword node labels plus the edge matrix that drawHub takes.
                        sfb.perform(new Object[] {so, s});

                        String[] kwdNodes = sfb.getNodes();
                        int[][] edges = sfb.getNodeMatrix();

                        if (schemaUI != null) {
                            schemaUI.clear(false);
                            schemaFragUI.clear(false);

                            gviz.setFocus("Schema UI");
                            // The pathway hub starts at (10, 20) at 200x400, while the fragment is
                            // placed separately at (50, 50) at 400x300.
                            Point p = new Point(10, 20);
                            gviz.setPoint(schemaUI, p);

                            // edges refer to the schema nodes by index
                            GraphComponent pwComp = gviz.drawHub(schemaUI, null,
                                    schemaNodes, (int[][]) sEdges.toArray(new int[sEdges.size()][]),
                                    new Dimension(200, 400));

                            // set the colors to match the schema bg colors
                            GNode[] nodes = pwComp.getNodesArray();
                            // Node ni gets the color at position ni of schemaColors, pairing drawn
                            // nodes with schemas by position.
                            for (int ni = 0; ni < nodes.length; ni++) {
                                GNode n = nodes[ni];

                                // get current schema bg color
                                Color sbg = (Color) schemaColors.get(ni);
                                n.getColor().setBgColor(sbg);
                            }

                            int w = 400;
                            int h = 300;

                            Point np = new Point(50, 50);
                            gviz.setPoint(schemaFragUI, np);
                            GraphComponent sfComp =
                                    gviz.drawHub(schemaFragUI, null, kwdNodes, edges,
                                            new Dimension(w, h));
                            // color properties as a copy of schema object coloring
                            ColorProperty cp = shape.getColor();
                            // The fragment node carrying the selected object's label takes its
                            // background color; if no shape has that label, next() throws
                            // NoSuchElementException, which the catch below reports.
                            Collection shapes = gviz.getShapeByLabel(sfComp, shape.getLabel());
                            GShape sh = (GShape) shapes.iterator().next();
                            Color bg = cp.getBgColor();
                            sh.getColor().setBgColor(bg);
                        }
                    }
                    catch (Exception ex) {
                        gviz.showError("Viewing schema object", "Failed to prepare graph view", ex);
                    }
                }
                else {
                    // Reached when the selection is not a GNode, including when nothing is
                    // selected.
                    gviz.showError("Viewing schema object", "Shape has no data", null);
                }
            }
            else gviz.showError("Viewing schema object", "You must specify a schema", null);
        }
    }
}
