/*
 * Builds a Swing panel with a list of keyword-set strings on the left, a table on the right and
 * ">>"/"<<" buttons between them; ">>" joins the selected list values with commas into a new table
 * row, and "<<" deletes the highlighted table rows. Table cells are held column by column in
 * tableData, one Vector per header, with rows aligned by index. keyCol maps a keyword-set string
 * to a GShape, and editing a non-checkbox cell copies the new value onto that shape as a
 * "metadata."-prefixed property. Callers read the ticked rows of a checkbox column through
 * getSelectedObjectSets.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import uk.ac.ic.doc.automed.editor.TextPopUpHelper;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;

public class ObjectSetSelector 
{
	private Vector objListData;
	private JList objList;
	private Vector headers;
	private MyTable objTable;
	private JComponent gui;
	private MyTableModel td;
	/**
	 * Cell (r,c) is ((Vector)tableData.get(c)).get(r); every column vector must keep the same
	 * length or rows fall out of step.
	 */
	private Vector tableData = null;
	/**
	 * Keyword-set string to GShape, filled by add and addKeywordSet; clear() leaves it untouched.
	 */
	private Map keyCol = null;
	private static final String PREFIX_META = "metadata.";
	

	
	/**
	 * Attaches a copy/cut/paste popup that uses the GuiToolKit mouse handler to find the clicked
	 * cell.
	 */
	private void initPopUpHandler(JTable table)
	{
		GuiToolKit.TableMouseHandler tmhandler =  new GuiToolKit.TableMouseHandler(table);
		new TextPopUpHelper(table,tmhandler);
		 
	}
		

	 
	
	
	class MyTable extends JTable
	{
		
		public MyTable(TableModel tm)
		{
			super(tm);
		}
		/**
		 * Walks column colInd, whose values are cast to Boolean, and for each true row collects
		 * that row's non-checkbox cells in column order; with the default headers a ticked row
		 * yields [keyword set, name]. Returns null rather than an empty Vector when nothing is
		 * ticked.
		 */
		public Vector getSelectedRows(int colInd)
		{
			
			Vector c = (Vector)tableData.get(colInd);
			int ri = 0;
			Vector rows = new Vector();
			Vector r=null;
			int colcount = tableData.size();
			boolean selected;
			for(Iterator rit=c.iterator();rit.hasNext();)
			{
				selected = ((Boolean)rit.next()).booleanValue();
				if (selected)
				{
					/*
					 * row is selected so add value of each column
					 */
					r = new Vector();
					for(int i=0;i<colcount;i++)
					{
						/*
						 * don't add boolean values to the seleted row vector
						 */
						if (isBooleanColumn(i)) continue;
						r.add(getValueAt(ri,i));
					}
					rows.add(r);
				}
				ri++;
			}
			return rows.isEmpty()? null:rows;
			
		}
		
		/**
		 * Case-insensitive header lookup; for "Dict?" i goes -1,0,1 and the match makes it 2. With
		 * no match the loop runs out and returns headers.size()-1, the last column.
		 */
		public int getColumnIndex(String colname)
		{
			int i=-1;
			for(Iterator it = headers.iterator();it.hasNext();)
			{
				String h = (String)it.next();
				if (h.equalsIgnoreCase(colname))
				{
					i++;
					break;
				}
				i++;
					
			}
			return i;
		}
		/**
		 * Goes through the model's getColumnClass, so this depends on column position, not on the
		 * cell values.
		 */
		public boolean isBooleanColumn(int colind)
		{
			return getColumnClass(colind).equals(Boolean.class)?true:false;
		}
	}
	
	class MyTableModel extends AbstractTableModel
	{
		
		/**
		 * Appends v1 to column 0 unless it is already there, with "" for Name and false for every
		 * checkbox column. Returns the new row index, or -1 for a duplicate, in which case nothing
		 * changes.
		 */
		public int addRow(Object v1)
		{
			Vector c1 = (Vector)tableData.get(0);
			if (!c1.contains(v1))
			{
				c1.add(v1);
				((Vector)tableData.get(1)).add("");
				for(int i=2;i<objTable.getColumnCount();i++)
				{
					((Vector)tableData.get(i)).add(new Boolean(false));
				}
				fireTableDataChanged();
				 
				return  c1.size()-1;
			}
			else
			{
				return -1;
			}
			
		  
			
		}
		
		public void removeRow(int rind)
		{
			for(int i=0;i<getColumnCount();i++)
			{
				Vector c = (Vector)tableData.get(i);
				c.remove(rind);
			}
			fireTableDataChanged();
		}
		
		/**
		 * Removes the same indices from every column so rows stay aligned; the high-to-low walk
		 * assumes rinds is ascending, as JTable.getSelectedRows returns it.
		 */
		public void removeRows(int[] rinds)
		{
			for(int i=0;i<getColumnCount();i++)
			{
				Vector c = (Vector)tableData.get(i);
				//remove from the highest index down so earlier removals don't shift later ones
				for(int ri=rinds.length-1;ri>=0;ri--)
				{
					c.remove(rinds[ri]);
				}
				
			}
			fireTableDataChanged();
		}
		
		
		public String getColumnName(int col)
		{
			return	(String)headers.get(col);
		}
		/**
		 * The last two columns report Boolean so JTable draws checkboxes; with four headers,
		 * columns 0 and 1 get the default class and columns 2 and 3 are Boolean.
		 */
		public Class getColumnClass(int col)
		{
			if (col<headers.size()-2) 
				return	super.getColumnClass(col);
			else
				return	Boolean.class;
		}
		
		
		public int getRowCount()
		{
			return ((Vector)tableData.get(0)).size();
		}
		
		public int getColumnCount()
		{
			return headers.size();
		}
		
		/**
		 * Out-of-range or missing data gives null instead of an exception.
		 */
		public Object  getValueAt(int row,int col)
		{
			if (tableData!=null)
			{
			    if(col>-1 && col<tableData.size())
			    {
			    	Vector c = (Vector)tableData.get(col);
			    	if (row>-1 && row<c.size())
			    	{
			    		return c.get(row);
			    	}
			    	else
			    		return null;
					 
			    }
			    else
			    	return null;
			}
			else
				return null;
			 
		}
		
		 
		/**
		 * Column 0 holds the key used to find the shape in keyCol, so it stays read-only; Name and
		 * the checkboxes are editable.
		 */
		public boolean isCellEditable(int row,int col)
		{
		   if (col==0)
			return false;
		   else
		   return true;
		}
		
		/**
		 * Stores the value, then looks up the shape by the row's column 0 key. For a non-checkbox
		 * column it sets a property on the shape, e.g. typing "x" under Name sets "metadata.Name"
		 * to "x"; that value is cast to String.
		 */
		public void setValueAt(Object value,  int row,  int col)
		{
		    if(tableData!=null)
		    {
		    	if (col>-1 && col<tableData.size())
		    	{
			    	Vector c = (Vector)tableData.get(col);
			    	String colname = objTable.getColumnName(col);
			    	if (row>-1 && row<c.size())
			    	{
			    		c.set(row,value);
			    		//update the keyword table metadata associated with the object key
			    		String ks = (String)objTable.getValueAt(row,0);
			    		GShape shape = (GShape)keyCol.get(ks);
			    		if (shape!=null)
			    		{
			    			System.out.println("row "+row+" -> shape: " + shape.getLabel());
			    			if (!objTable.isBooleanColumn(col))
			    				shape.setProperty(PREFIX_META+colname,(String)value);
			    		}
			    			
			    		fireTableCellUpdated(row,col);
			    		
			    		 
			    		
			    		
			    	}
		    	}
					 
		    }	 
		}
		
	}
	/**
	 * Header order matters: getColumnClass treats the last two as checkbox columns and
	 * getSelectedRows skips them, so new text columns must go before them.
	 */
	public ObjectSetSelector()
	{
		 
		headers = new Vector();
		headers.add("Keyword Sets");
		headers.add("Name");
		headers.add("Dict?");
		headers.add("Schema?");
		 
		tableData = new Vector();
		tableData.clear();
		Vector col=null;
		for(int i=0;i<headers.size();i++)
		{
			col = new Vector();
			tableData.add(col);
		}
		keyCol = new HashMap();
		td = new MyTableModel();
		objTable = new MyTable(td);
		JScrollPane jst = new JScrollPane(objTable);
		jst.setColumnHeader(null);
		 
		//re-size column width
		TableColumn aaColumn = objTable.getColumnModel().getColumn(headers.size()-1);
		aaColumn.setPreferredWidth(60);
		
		aaColumn = objTable.getColumnModel().getColumn(headers.size()-2);
		aaColumn.setPreferredWidth(50);
		

		GuiToolKit.initGUIComponent(objTable);
		
		//add popup menu to table to do things like copy,cut,paste
		initPopUpHandler(objTable);
		
		
		 
		objList = new JList();
		objList.addMouseListener(new ListPopUpHandler());
		objListData = new Vector();
	    objList.setListData(objListData);
		JScrollPane js = new JScrollPane(objList,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		
		int mw1=100,mw2=300,mh=50,mbw=90,mbh=15;
		js.setMinimumSize(new Dimension(mw1,mh));
		jst.setMinimumSize(new Dimension(mw2,mh));
		GuiToolKit.initGUIComponent(objList);
		
		 
		gui = new JPanel(new GridBagLayout());
		
		JButton btnadd = new JButton(">>");
		Handler handler = new Handler();
		btnadd.addActionListener(handler);
		JButton btnremove = new JButton("<<");
		btnremove.addActionListener(handler);
		btnadd.setMinimumSize(new Dimension(mbw,mbh));
		btnremove.setMinimumSize(new Dimension(mbw,mbh));
		GuiToolKit.initGUIComponent(btnadd,9);
		GuiToolKit.initGUIComponent(btnremove,9);
		
		// One constraints object is reused, so weights and insets carry over to every add. The
		// list spans grid columns 0-2 over four rows, the buttons sit in column 3 at rows 2 and 3,
		// and the table spans columns 4-6 over five rows.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;c.gridy=0;
		c.weightx=0.7;c.weighty=0.7;
		c.insets=new Insets(5,5,5,5);
	 
		c.fill=GridBagConstraints.BOTH;
		c.gridwidth=3;c.gridheight=4;
		gui.add(js,c);
		c.fill=GridBagConstraints.NONE;
		c.gridx=3;c.gridy=2;c.gridwidth=1;c.gridheight=1;
		gui.add(btnadd,c);
		c.gridy=3;
		gui.add(btnremove,c);
		
		c.fill=GridBagConstraints.BOTH;
		c.gridx=4;c.gridy=0;c.gridwidth=3;c.gridheight=5;
		gui.add(jst,c);
		
		 
		
		
	}
	
	public JComponent getUI()
	{
		return gui;
	}
	
	/**
	 * Matches the exact class only: JList.class gives the list, JTable.class gives the table,
	 * anything else gives null.
	 */
	public JComponent getUI(Class jcomclass)
	{
		if (jcomclass.equals(JList.class))
			return objList;
		else
			if (jcomclass.equals(JTable.class))
				return objTable;
			else
				return null;
			 
		
	}
	
	/**
	 * The caller's Vector becomes the list's backing data, so later add and remove calls change it
	 * in place; the old vector is emptied before it is dropped.
	 */
	public void update(Vector objects)
	{
		if (objListData==null)
			objListData = objects;
		else
		{
			objListData.clear();
			objListData = objects;
		}
		objList.setListData(objListData);
	}
	/**
	 * Resets the list and gives every table column a fresh empty vector, then repaints; keyCol
	 * entries survive.
	 */
	public void clear()
	{
		 
		objListData.clear();
		
		objList.updateUI();
		
		//clear table
		Vector col=null;
		
		tableData.clear();
		for(int i=0;i<headers.size();i++)
		{
			col = new Vector();
			tableData.add(col);
		}
		
		td.fireTableDataChanged();
	}
	
	/**
	 * A value already in the list changes neither the list nor keyCol.
	 */
	public void add(String val,GShape obj)
	{
		if(!objListData.contains(val))
		{	
			objListData.add(val);
			objList.updateUI();
			
			//add reference to object that this keyword set belongs to 
			keyCol.put(val,obj);
			
			
		}
	}
	/**
	 * addRow appends, so rows-1 is the new row and its Name cell is set to s. Because keyCol.put
	 * runs afterwards, that Name write reaches a shape only if s was already mapped; the mapping
	 * is stored even for a duplicate row and replaces any earlier shape.
	 */
	public void addKeywordSet(String s,GShape obj)
	{
		int ri = td.addRow(s);
		//set the value of the table and add reference to object for value so we can find the object that uses this keyword set
		//the object represents the object combination eg (key1,key2) that the keyword set is on e.g ks1
		//so we can match objs with common key columns across different schemes to find contextual predicates
		int rows = objTable.getRowCount();	
		if (ri>-1)
			td.setValueAt(s,rows-1,1);
		keyCol.put(s,obj);
	}
	
	/**
	 * returns the selected object column sets for the TICKED column with the header name colname
	 * @return Collection of Vector containing the selected object sets - each object set is a column with a ticked checkbox
	 */
	public Collection getSelectedObjectSets(String colname)
	{
		// Resolves the header name to a column index, falling back to the last column as
		// getColumnIndex does.
		int colindex = objTable.getColumnIndex(colname);
        return getSelectedObjectSets(colindex);
	}
	
	/**
	 * returns the selected object column sets for the given column index
	 * @return Collection of Vector containing the selected object sets - each object set is a column with a ticked checkbox
	 */
	public Collection getSelectedObjectSets(int colindex)
	{	
	    // Stays null when no row is ticked, as getSelectedRows gives null then.
	    Vector rows=null;
		//now find which rows have been ticked
		if (tableData!=null)
		{
			rows = objTable.getSelectedRows(colindex);	
		}
		//return row collection
		return rows;
	}
	
	
	/**
	 * Hands out the live map, or null while it is empty.
	 */
	public Map getKeyObjectMap()
	{
		return !keyCol.isEmpty()?keyCol:null;
		 
	}
	
	/**
	 * Handles both buttons and tells them apart by their label text.
	 */
	class Handler implements ActionListener
	{

		public void actionPerformed(ActionEvent e) 
		{
			
			JComponent com = (JComponent)e.getSource();
			if (com instanceof JButton)
			{
				String lbl = ((JButton)com).getActionCommand();
				if (lbl.equals(">>"))
				{
					// Selecting "a" and "b" yields the row "a,b"; rows made here get no keyCol
					// entry, so editing them updates no shape.
					Object []selected = objList.getSelectedValues();
					if (selected!=null)
					{
						StringBuffer sb = new StringBuffer();
						for(int i=0;i<selected.length;i++)
							sb.append(selected[i]).append(i<selected.length-1?",":"");
						
						String s = sb.toString();
						td.addRow(s);
						 
						
						
						
					}
				}
				else
					if (lbl.equals("<<"))
					{
						 
						// This is JTable's no-argument getSelectedRows, the highlighted rows, not
						// MyTable's overload for ticked rows.
						int inds[] = objTable.getSelectedRows();
						if (inds!=null)
						td.removeRows(inds);
					}
			}
			
		}
		
		
	}
	
	/**
	 * A right click (BUTTON3) opens a one-item "remove" menu at the click point.
	 */
	class ListPopUpHandler extends MouseAdapter implements ActionListener
	{
		 
		private JPopupMenu pup =new JPopupMenu();
		 
		public ListPopUpHandler()
		{
		    JMenuItem mitem = new JMenuItem("remove");
		    mitem.addActionListener(this);
		    pup.add(mitem);
		    
		}
		public void mouseClicked(MouseEvent e)
		{
			 Point p = e.getPoint();
			 
			 /*
		       * source of event might be any text component on the widgets palette
		       */
		      JComponent src = (JComponent)e.getSource();
		 
		      boolean rclick = (e.getButton() == MouseEvent.BUTTON3)?true:false;
		      if (rclick)
		      {
		    	  /*
		    	   * popup context menu
		    	   */
		    	  pup.show(src,(int)p.getX(),(int)p.getY());
			    
		      }
		}
		
		 public void actionPerformed(ActionEvent e)
		 {
			 JMenuItem src = (JMenuItem)e.getSource();
			 if (src.getActionCommand().equals("remove"))
			 {
				 //remove the selected list items
				 int[] inds = objList.getSelectedIndices();
				 if (inds!=null)
				 {
					 // Removes from the highest index down so each removal leaves the lower
					 // indices in place; keyCol keeps its entries.
					 for(int i=inds.length-1;i>=0;i--)
					objListData.remove(inds[i]);
					 objList.updateUI();
				 }
			 }
		 }
	}
	/**
	 * Demo window with list entries test0 to test9 and no shapes behind them.
	 */
	public static void main(String args[])
	{
		JFrame jf = new JFrame("test");
		jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ObjectSetSelector oss = new ObjectSetSelector();
		String s="test";
		for(int i=0;i<10;i++)
			oss.add(s+i, null);
		jf.getContentPane().add(oss.getUI());
		jf.setSize(300,200);
		jf.setVisible(true);
	}
 
}
