/*
 * Draws a container component by drawing each of its nodes and then each of its edges, skipping a
 * null collection; redrawMain follows the same order with redraw, so edges are painted over nodes.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class SimpleGraphComponent extends GraphComponent {

	public SimpleGraphComponent(String label, Point tlPoint, Dimension bound, Properties props) {
		super(label, tlPoint, bound, props);
	}

	public void redrawMain(Graphics gp) {
		Collection nodes = getNodes();
		Collection edges = getEdges();
		Iterator it = null;
		GShape s = null;
		if(nodes!=null){
			it = nodes.iterator();
			while(it.hasNext()){
				s = (GShape)it.next();
				s.redraw(gp);
			}
		}
		if(edges!=null){
			it = edges.iterator();
			while(it.hasNext()){
				s = (GShape)it.next();
				s.redraw(gp);
			}
		}
	}

	/**
	 * Elements must be GShape instances; any other object fails the cast.
	 */
	public void drawMain(Graphics gp) {
		Collection nodes = getNodes();
		Collection edges = getEdges();
		Iterator it = null;
		GShape s = null;
		if(nodes!=null){
			it = nodes.iterator();
			while(it.hasNext()){
				s = (GShape)it.next();
				s.draw(gp);
			}
		}
		if(edges!=null){
			it = edges.iterator();
			while(it.hasNext()){
				s = (GShape)it.next();
				s.draw(gp);
			}
		}
	}
}
