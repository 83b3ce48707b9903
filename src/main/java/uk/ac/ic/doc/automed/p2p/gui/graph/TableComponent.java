package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.gui.GuiException;

/**
 * Lays out GShapes as a header row over columns; the columns own the cells, and each Row holds the
 * same cells by row index.
 */
public class TableComponent extends GraphComponent  {
	
	/* the header row shapes */
	private GTable.Header header; 
	
	/* vector containing all column records in the table 
	 * each column is a GTable.Column, itself containing a vector of GShapes*/
	private Vector columns;
	private Vector rows;
	
	private String caption;

	public TableComponent(String label, String caption, Point atPoint, Dimension bound, Vector headers, Vector columnNodes, Properties props) {
		super(label, atPoint, bound, props);
		this.caption = caption;
		
		header = new GTable.Header(headers);
		columns = new Vector(); 
		rows = new Vector();
		if (columnNodes != null) {
			// each col element is a Vector of GShapes
			for(Iterator it = columnNodes.iterator(); it.hasNext(); ) {
				Vector col = (Vector)it.next();
				GTable.Column c = new GTable.Column(col);
				columns.add(c);
			}
		}
	}

	public Collection getShapes() {
		/* add all header and column shapes */
		Vector shapes = new Vector();
		if (!header.isEmpty()) {
			shapes.addAll(header.getObjects());
		}
		if (!columns.isEmpty()) {
			for(Iterator it = columns.iterator(); it.hasNext(); ) {
				GTable.Column col = (GTable.Column)it.next();
				shapes.addAll(col.getObjects());					
			}
		}
				
		// Returns null, not an empty collection, when there are neither header nor column shapes.
		return (!shapes.isEmpty() ? shapes : null);
	}
	
	protected Collection getShapesForUpdate() {
		return this.getShapes();
	}
	
	protected boolean isEmpty() {
		// A table with columns but no header counts as empty as well.
		return (header.isEmpty() || columns.isEmpty());
	}
	
	protected void drawMain(Graphics g) {
		if (!isEmpty()) {
			this.doDraw(g, false);
		} else {
			this.doDraw(g, true);
		}
	}

	protected void redrawMain(Graphics g) {
		this.doDraw(g, false);
	}

	/**
	 * When the flag is true each shape's draw is called, otherwise its redraw. Columns are painted
	 * before the header, so header shapes end up on top.
	 */
	protected void doDraw(Graphics g, boolean drawOrRedraw) {
		/* draw columns */
		if (!columns.isEmpty()) {
			for(Iterator it = columns.iterator(); it.hasNext(); ) {
				GTable.Column c = (GTable.Column)it.next();
				for(Iterator sit=c.iterator(); sit.hasNext(); ) {
					GShape s = (GShape)sit.next();
					if (s != null) {
						if (drawOrRedraw) {
							s.draw(g);
						} else {
							s.redraw(g);
						}
					}
				}				
			}
		}
		
		/* draw header */
		if (!header.isEmpty()) {
			// Header elements are not null-checked, unlike column cells.
			for(Iterator sit=header.iterator(); sit.hasNext(); ) {
				GShape s = (GShape)sit.next();
				if (drawOrRedraw) {
					s.draw(g);
				} else {
					s.redraw(g);
				}
			}
		}
		
	}
	
	public boolean isWrapped() {
		String wrapped = props.getProperty("Table.CellWrapText");
		if (wrapped != null) {
			return Boolean.parseBoolean(wrapped);
		}			
		return false;
	}
	
	public int getColumnCount() {
		return columns.size();
	}
	
	public int getRowCount() {
		// each column is assumed to contain the same number of values
		if (!columns.isEmpty()) {
			// Only the first column is measured, so a shorter later column can make get() throw.
			GTable.Column c = (GTable.Column)columns.get(0);
			return c.getSize();
		}
		return 0;
	}
	
	public GShape getColumnHeader(int colIndex) {
		if (!header.isEmpty()) {
			return (GShape)header.getElement(colIndex);
		}		
		return null;
	}
	public Vector getColumnObjects(int i) {
		GTable.Column c = this.getColumn(i);
		if (c != null) {
			return c.getObjects();
		}
		return null;
	}
	
	public Vector getRows() {
		return rows;
	}
	public GTable.Row getRow(int i) {
		// The index must be non-negative; only the upper bound is checked.
		if (i < rows.size()) {
			return (GTable.Row)rows.get(i);
		}		
		return null;
	}

	public GTable.Column getColumn(int i) {
		if (i < columns.size()) {
			return (GTable.Column)columns.get(i);
		}		
		return null;
	}

	public GShape get(int rowIndex, int colIndex) {
		if (colIndex < this.getColumnCount() && rowIndex < this.getColumn(colIndex).getSize()) {
			return (GShape)this.getColumnObjects(colIndex).get(rowIndex);
		}
		
		return null;
	}
	
	protected synchronized void addRow(Vector row, Graphics g) {
		/* the new row must have same (or less) number of elements
		 * as the number of columns in the table
		 */
		int rc = this.getColumnCount();
		// A table with no columns accepts a row of any length.
		if ( rc > 0 && rc < row.size() )
			throw new GuiException("Input row has more values than the number of columns in the table");
		
		// maintain local table properties
		double cpad = this.getNumericProperty("Table.CellPadding");
		double cspa = this.getNumericProperty("Table.CellSpacing");
		double rhei = this.getNumericProperty("Table.RowHeight");
		
		double x0 = tlPoint.getX(), y0 = tlPoint.getY();
		
		// maintain the text wrapping policy of the entire table
		boolean wrapped = this.isWrapped();
		int wc = -1;
		if (wrapped) {
			String wcs = props.getProperty("Table.CellWrapColumn");
			if (wcs != null) {
				wc = Integer.parseInt(wcs);
			} else {
				wrapped = false;
			}			
		}		
		
		// new row is a vector of GShapes
		GTable.Row robj = new GTable.Row();
		double arhei;
		robj.setHeight(rhei);
		
		double theight = this.getHeight();
		
		// Emptiness is read once, before the loop. So when the table has no columns, every
		// element of the row creates a new column, even as columns get added.
		boolean empty = this.columns.isEmpty(); 
		// The new row goes below the current table height. dX sums how far earlier cells in this
		// row widened their columns.
		double dX = 0, d = 0,
				 tx = x0, ty = y0+theight+cspa+cpad;
		
		for (int i=0; i<row.size(); i++) {
			GShape s = (GShape)row.get(i);
			s.setProperty("WrapText", wrapped+"");
			if (wrapped) {
				s.setProperty("WrapColumn", wc+"" );
			}
			s.preDraw(g);
			robj.addObject(s);
			
			// get the column corresponding to the new row element
			GTable.Column col = null;
			if (empty == false) {
				// element i should be appended to the ith column
				col = (GTable.Column)columns.get(i);
				col.addObject(s);
			} else {
				// create a column from this new table elements vector
				Vector cobjs = new Vector();
				cobjs.add(s);
				col = new GTable.Column(cobjs);
				columns.add(col);
			}
			
			Dimension nbound = s.getBound();
			if (nbound == null) {
				nbound = s.getDefaultBound(g);
				s.setBound(nbound);
			}					
			double hw = nbound.getWidth(), h= nbound.getHeight();
			
			// will this new element widen this column?
			if (hw > col.getWidth()) {
				/* widen the column and shift the following ones,
				 * the first column included
				 */
				// The following columns are moved. Example: a 40-wide column and a 60-wide
				// cell give dw=20, so their headers and cells move right by 20, and dX grows by 20.
				d = updateColumn(i, hw, dX, 0 );
				dX += d;
			} else {
				// adjust the width of the column according to its current value
				hw = col.getWidth();				
			}
			
			// Example: cell height 14, padding 3 and minimum row height 18 give max(20, 18) = 20.
			arhei = Math.max(h+2*cpad, rhei);
			if (robj.getHeight() < arhei) {
				// the row should be as tall as its tallest cell
				robj.setHeight(arhei);
			}
			tx += cpad;
			s.setTLPoint(tx, ty);
			// Example: padding 3, spacing 2 and width 50 put the cell at tx+3 and the next one at
			// tx+58.
			tx += hw+cpad+cspa;			
		}
		
		rows.add(robj);
		setBound(getWidth(), getHeight());
	}

	/**
	 * Widens column ci, shifts the header and the existing cells of the following columns by dw
	 * horizontally and dY vertically, and returns dw.
	 */
	private double updateColumn(int ci, double nwidth, double dX, double dY) {
		GTable.Column col = (GTable.Column)columns.get(ci);
		double ewidth = col.getWidth();
		col.setWidth(nwidth);
		
		double dw = nwidth - ewidth;
		double sx =0, sy=0;
		Point sp;
		
		/* adjust header and cell positions of the following columns */
		for (int k=ci+1; k<columns.size(); k++) {
			if (!header.isEmpty()) {
				GShape hs = (GShape)header.getElement(k);
				Point hp = hs.getPoint();
				hs.setTLPoint(hp.getX()+dw, hp.getY());
			}
			col = (GTable.Column)columns.get(k);
		
			for (int i=0; i<col.getSize(); i++) {
				GShape s = (GShape)col.getElement(i);
				sp = s.getPoint();
				if (sp != null) {
					sx = sp.getX()+dw;
					sy = sp.getY()+dY;
					s.setTLPoint(sx, sy);
				}
			}
		}
		
		return dw;
	}
	
	private double updateRow(GTable.Row row, double rheight, double dx, double dY) {
		double rh = row.getHeight();
		
		row.setHeight(rheight);
		
		/* adjust object positions */
		double dh = rheight - rh;
		double sy = 0, sx =0;
		Point sp;
		for (Iterator it = row.iterator(); it.hasNext(); ) {
			GShape s = (GShape)it.next();
			sp = s.getPoint();
			if (sp != null) {
				sx = sp.getX()+dx;
				sy = sp.getY()+dY;
				s.setTLPoint(sx, sy);
			}			
		}
		
		return dh;		
	}

	/**
	 * Example: header 20, rows 18 and 24, spacing 2 give 64. With no rows the spacing term is
	 * -cspa.
	 */
	public double getHeight() {
		// maintain local table properties
		double cspa = this.getNumericProperty("Table.CellSpacing");		

		double h = header.getHeight();
		for(Iterator rit=rows.iterator(); rit.hasNext(); ) {
			GTable.Row r = (GTable.Row)rit.next();
			h+=r.getHeight();
		}
		int nr = rows.size(); 
		h+= (nr-1)*cspa;

		return h;
	}	
	
	public double getWidth() {
		double w=0;
		
		// maintain local table properties
		double cpad = this.getNumericProperty("Table.CellPadding");
		double cspa = this.getNumericProperty("Table.CellSpacing");
		
		GTable.Column c;
		for (Iterator cit = columns.iterator(); cit.hasNext(); ) {
			c = (GTable.Column)cit.next();
			w+=c.getWidth();
		}
		
		int nc = columns.size();
		
		// Example: columns 40 and 60, padding 3, spacing 2 give 100+12+2 = 114. With no columns
		// the width is -cspa.
		w+=2*nc*cpad+(nc-1)*cspa;
		  
		return w;
	}

	/**
	 * Rows are cleared here; preDraw rebuilds them by index.
	 */
	protected void setData(Vector headers, Vector columns, Graphics g) {
		header.clear();
		header.setObjects(headers);
		
		this.columns.clear();
		rows.clear();
		if (columns != null) {
			// each col element is a Vector of GShapes
			for(Iterator oit = columns.iterator(); oit.hasNext(); ) {
				Vector objs = (Vector)oit.next();
				GTable.Column c = new GTable.Column(objs);
				this.columns.add(c);
			}
		}			
				
		setIsChanged(true);
		this.preDraw(g);
	}
	
	public void preDraw(Graphics g) {
		this.preDraw(g, false);
	}

	public void preDraw(Graphics g, boolean updateOnly) {       
		Graphics2D g2 = (Graphics2D) g;
        Font ofont = g.getFont();
		
		double x0 = tlPoint.getX(), y0 = tlPoint.getY();
        
		// maintain local table properties
		double cpad = this.getNumericProperty("Table.CellPadding");
		double cspa = this.getNumericProperty("Table.CellSpacing");
		double rhei = this.getNumericProperty("Table.RowHeight");        
        
		/* bold font */
		Font boldFont = new Font(ofont.getName(), ofont.getStyle()+Font.BOLD, ofont.getSize());
		
		/* pass 0, check if header elements have a larger width than corresponding column elements */
		int numCols = columns.size();
		GShape ch, cn;
		GTable.Row r= null;
		GTable.Column col = null;
		double w, h, hw, hh, arhei;
		Dimension hbound;
		
		// maintain the text wrapping policy of the entire table
		boolean wrapped = this.isWrapped();
		int wc = -1;
		if (wrapped) {
			String wcs = props.getProperty("Table.CellWrapColumn");
			if (wcs != null) {
				wc = Integer.parseInt(wcs);
			} else {
				wrapped = false;
			}			
		}
		// Pass 0 grows column widths, header height and row heights; none of them shrink here.
		for (int i=0; i<numCols; i++) {
			col = (GTable.Column)columns.get(i);
		
			if (!header.isEmpty()) {
				// When a header is present it needs an element for every column.
				ch = (GShape)header.getElement(i);
				
				hbound = ch.getBound();
				if (hbound == null ) {
					hbound = ch.getDefaultBound(g);		
					ch.setBound(hbound);
				}					
				hw = hbound.getWidth(); 
				hh = hbound.getHeight();
				
				if (hw > col.getWidth()) {
					// table column width should be as wide as the header, update its width
					col.setWidth(hw);				
				} 			
				
				arhei = Math.max(hh+2*cpad, rhei);
				if (arhei > header.getHeight()) {
					// header should be as tall as its tallest cell, update its height
					header.setHeight(arhei);
				}			
			}
			
			for (int j=0; j<col.getSize(); j++) {
				cn = (GShape)col.getElement(j);
				
				cn.setProperty("WrapText", wrapped+"");
				if (wrapped) {
					cn.setProperty("WrapColumn", wc+"" );
				}
				cn.preDraw(g);
				
				Dimension nbound = cn.getBound();
				if (nbound == null) {
					nbound = cn.getDefaultBound(g);
					cn.setBound(nbound);
				}					
				w = nbound.getWidth();
				h = nbound.getHeight();
				if (w > col.getWidth()) {
					col.setWidth(w);
				}
				// Rows are created as the longest column is walked, so there are enough rows for
				// the indexing in pass 1.
				if (j > rows.size()-1) {
					r = new GTable.Row();
					rows.add(r);
				} else {
			 		r = (GTable.Row)rows.get(j);
				}

				// Puts the cell into slot i of its row.
				r.setObjectAt(cn, i);
				arhei = Math.max(h+2*cpad, rhei);
				if (r.getHeight() < arhei) {
					r.setHeight(arhei);
				}
			}
		} 
		
		/* pass 1, arrange in a grid layout */
		
		double tx=x0, ty=y0;
		// add cell padding to top left to calculate objects position
		
		if (!header.isEmpty()) {
			/* arrange header position relative to the coordinates of 
			 * columns they span
			 */		
			double hx = x0, hy = y0+cpad;
			GTable.Column c;
			// The loop stops when either the header or the columns run out.
			for (Iterator cit = columns.iterator(), hit = header.iterator(); 
				cit.hasNext() && hit.hasNext();) {
				c = (GTable.Column)cit.next();
				hx+=cpad;
				ch = (GShape)hit.next();
				ch.setTLPoint(hx, hy);
				hx += c.getWidth()+cpad+cspa;
			}
		}
		
		/* arrange row element positions */
		int ci = 0;		
		
		tx = x0;
		double cwidth ;
		hh = header.getHeight();
		for (Iterator cit = columns.iterator(); cit.hasNext(); ) {
			col = (GTable.Column)cit.next();
			cwidth = col.getWidth();
			
			int ri = 0;
			tx += cpad; // cell padding
			// Every column starts below the header plus spacing and padding, matching the offset
			// addRow uses.
			ty = y0+hh+cspa+cpad;
			for(Iterator rit = col.iterator(); rit.hasNext(); ) {
				GShape s = (GShape)rit.next();			
				r = (GTable.Row)rows.get(ri);
				s.setTLPoint(tx, ty);
				ri++;
				ty += r.getHeight()+cspa;
			}				
			tx += (cwidth+cpad+cspa);
			ci++;
		}	
		
		// Bounds are recomputed from the widths and heights gathered in pass 0.
		setBound(getWidth(), getHeight());
	}

	protected void redrawBefore(Graphics g) {
		drawBorder(g);
	}
	
	protected void drawBefore(Graphics g) {
		drawBorder(g);
	}

	private void drawBorder(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		Color oc = g2.getColor();
		Stroke os = g2.getStroke();
		
		double x0 = tlPoint.getX(), y0 = tlPoint.getY();
		double bdrw = this.getNumericProperty("Table.BorderWidth");
		// A zero or negative border width draws nothing, not even the header fill.
		if (bdrw <= 0) {
			return;
		}
		String bdrColor = this.getProperty("Table.BorderColor"),
			   bdrWidth = this.getProperty("Table.BorderWidth");
		
		Color bdrc = null;
		Stroke nstroke = null;
		
		if (bdrColor != null) {
			// The colour is given as hex digits without a prefix. Color.decode throws
			// NumberFormatException on anything else.
			bdrc = Color.decode("0x"+bdrColor);
		} else {
			this.getColor().getBgColor();
		}
		
		if (bdrWidth != null) {
			nstroke = new BasicStroke(Float.parseFloat(bdrWidth));
		}
		
		g2.setColor(bdrc);
		if (nstroke != null) {
			g2.setStroke( nstroke );
		}
		
		Color headColor = Color.ORANGE;
		double hh = header.getHeight();
		
		/* header border */
		double xbl=0,ybl=0,xbr=0,ybr=0,xtr=0,ytr=0;
		double twidth = this.getWidth();
		double theight = this.getHeight();
		
		if (!header.isEmpty()) {
			/* bottom left */
			xbl = x0;
			ybl = y0+hh;
			/* bottom right */
			xbr = xbl + twidth;
			ybr = ybl;
			/* top right */
			xtr = xbr;
			ytr = y0;
			
			// Draws the bottom and right edges of the header, then fills the header rectangle.
			g2.drawLine((int)xbl, (int)ybl, (int)xbr, (int)ybr);
			g2.drawLine((int)xbr, (int)ybr, (int)xtr, (int)ytr);
			
			Color cw = g2.getColor();
			g2.setColor(headColor);
			int[] X = new int[] {(int)xbl, (int)xbr, (int)xtr, (int)x0};
			int[] Y = new int[] {(int)ybl, (int)ybr, (int)ytr, (int)y0};
			g2.fillPolygon(X,Y,X.length);
		}
				
		double xn = x0+twidth;
		double yn = y0;
		
		double xm = x0;
		double ym = y0+theight;

		// Outer border: top edge, then left edge.
		g2.drawLine((int)x0, (int)y0, (int)xn, (int)yn);			
		g2.drawLine((int)x0, (int)y0, (int)xm, (int)ym);

		double xb = x0+twidth;
		double yb = y0+theight;
		
		// Outer border: bottom edge, then right edge.
		g2.drawLine((int)xm, (int)ym, (int)xb, (int)yb);
		g2.drawLine((int)xn, (int)yn, (int)xb, (int)yb);
		
		// Restores the caller's colour and stroke.
		g2.setColor(oc);
		g2.setStroke(os);
		
	}

	/**
	 * Bounds are left as they were.
	 */
	public void clear() {
		header.clear();
		columns.clear();
		rows.clear();
		
	}

}
