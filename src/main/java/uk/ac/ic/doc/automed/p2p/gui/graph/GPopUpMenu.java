/*
 * Shows one popup menu on a host component and remembers which shape it was opened for, so that
 * item handlers can ask for that shape afterwards.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/* GPopUpMenu can be used to any JComponent that has an interactive shape
 * embedded
 * */
public class GPopUpMenu {
	private Component host;
	private JPopupMenu popup;
	private GShape activeShape;
	
	public GPopUpMenu(Component host){
		this.host = host;
		popup = new JPopupMenu();		
		Font f = popup.getFont();
		Font f1 = new Font(f.getFontName(), f.getStyle(), 11);
		popup.setFont(f1);
		float[] hsb = new float[3];
		// The menu uses an 11-point version of its own font and a light yellow background (RGB
		// 255, 255, 220), converted through HSB.
		hsb = Color.RGBtoHSB(255, 255, 220, hsb);
		Color lightYellow = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		popup.setBackground(lightYellow);
	}
	
	public void showMenuItems(Point mousePoint, GShape shape, JMenuItem[] items){
		activeShape = shape;
		// Items from the previous showing are removed first, so each call shows only the given
		// items, in the order given.
		popup.removeAll();
        for (int i=0; i<items.length; i++){
        	JMenuItem ji = items[i];
        	if (ji.getText().equals(GMenuItem.SEPARATOR)) popup.addSeparator();
        	else popup.add(ji);
        }
		popup.show(host, (int)mousePoint.getX(), (int)mousePoint.getY());
	}
	
	public GShape getSelectedShape(){
		return activeShape;
	}
	
	
}
