/*
 * Builds a JTable for query results whose model reads header and data arrays held in fields. Later
 * calls to setTableData only swap those arrays and fire change events. configTable sets the look,
 * the cell editor and column widths based on header text. displayResultTable turns an IQL result
 * list into rows of strings. It tries to name the columns from the query's head variables and
 * falls back to col0, col1 and so on. It then installs a separate fixed-array model built by
 * getTableModel.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.IQLUtility;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.editor.TextEditor;

/** 
 * <p>Helper for result tables.<p> 
 * 
 */
public class ResultTableHelper {
	private Object[] _header;
	private Object[][] _data;
	/**
	 * The anonymous model reads _header and _data on every call, so replacing the arrays plus a
	 * fire event is enough to refresh the table.
	 */
	private AbstractTableModel _tblModel;
	private JTable _tbl;
	private TextEditor _te; // for decorating cell editing with ellipsis button	
	
	
	
	/**
	 * Sets the data for the result table presented to the user, and returns the table.
	 * @param header the names of the columns
	 * @param data the table data
	 * @return a JTable with the data
	 * @throws AutoMedException 
	 */
	public JTable setTableData (Object[] header, Object[][] data) throws AutoMedException {
		// Only the case where both are null is rejected. A null argument keeps the array from the
		// previous call.
		if (header == null && data == null)
			throw new AutoMedException("Table header and data must not be null");
		// should set a listener here for reset so that the header and data can be null
		
		if(header != null)
			this._header = header;
		if(data != null)
			this._data = data;
		if(_tblModel == null){
			_tblModel = new AbstractTableModel(){
				public String getColumnName(int col) {
					return _header != null ? _header[col].toString() : null;
				}
				public int getRowCount() { 
					// With no data the model reports one row, which getValueAt fills with empty
					// strings.
					return _data != null ? _data.length : 1;
				}
				public int getColumnCount() { 
					return _header != null ? _header.length : 1;
				}
				public Object getValueAt(int row, int col) {
					// Rows past the data give an empty string; the column index is not checked
					// here.
					return _data != null && _data.length > row ? _data[row][col] : "";
				}
				public boolean isCellEditable(int row, int col)
	            {
					// The first column is read-only; all other cells can be edited.
					if(col == 0) return false;
					return true;
	            }
				public void setValueAt(Object value, int row, int col) {
					// Writes outside the data are ignored. The value is cast to String, so the
					// editor must supply strings.
					if(_data != null && _data.length > row && _data[row].length > col){
						_data[row][col] = (String)value;
						fireTableCellUpdated(row, col);
					}
				}
			};
		}
		// The first call creates and configures the table. Later calls reuse it and fire a
		// structure change so its columns are rebuilt for the new header.
		if(_tbl == null) {
			_tbl = new JTable(_tblModel);
			configTable();
		}
		else 
		{
			_tbl.setModel(_tblModel);
			_tblModel.fireTableStructureChanged();
			_tblModel.fireTableDataChanged();
		}
		return _tbl;
	}
	
	protected void configTable() {
		if(_tbl != null){
			_tbl.setGridColor(Color.LIGHT_GRAY);
			_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_tbl.setCellSelectionEnabled(true);
			
			_te = new TextEditor(_tbl); // decorate the table with a text editor
			
			// size columns to fit their header text; the first column gets a fixed maximum width
			
			_tbl.setColumnModel(new DefaultTableColumnModel(){
				// Index of the column that gets a fixed maximum width instead of a preferred
				// width.
				int idColumn = 0;
				public void addColumn(TableColumn tc){
					String header = (String)tc.getHeaderValue();
					
					// Width needed for the header text, plus a margin on each side.
					int hw = TextEditor.calculateCellValueLength(_tbl, header) + 
					2 * getColumnMargin() ;
					
					// The count taken before super.addColumn equals the new column's index, so the
					// first column added (count 0) is the fixed one.
					int colCount = getColumnCount(); // number of columns added so far
					tc.setResizable(colCount != idColumn);
					if(colCount == idColumn) tc.setMaxWidth(hw);
					else tc.setPreferredWidth(hw);
					super.addColumn(tc);
				}
			});
			
			_tbl.setDefaultEditor(Object.class, _te); // all cells are of Object type of course
			
			// decorate the table header -----------------
			JTableHeader th = _tbl.getTableHeader();
			th.setBackground(Color.YELLOW);
			th.setForeground(Color.BLUE);
			Font f = th.getFont();
			Font nf = new Font(f.getFamily(),Font.BOLD, f.getSize());
			th.setFont(nf);				
		}
	}

	public JTable getTable() {
		return _tbl;
	}
	
	/**
	 * Demo: an empty header with null data gives zero columns and one row. displayResultTable then
	 * replaces the model with the result rows.
	 */
	public static void main(String[] args){
		ResultTableHelper rth = new ResultTableHelper();
		try{
			ASG q = new ASG("[{x,y,z}|{x,y}<-<<_,a,b>>;{x,z}<-<<_,a,c>>]");
			ASG res = new ASG("[{1,2,3}, {4,5,6}, {7,8,9}]");
			JTable tbl =  rth.setTableData(new Object[0], null);
			displayResultTable(q, res, tbl);
			JScrollPane pane = new JScrollPane(tbl);
			JPanel pl =  new JPanel();
			JLabel lbl = new JLabel("table");
			pl.add(pane);
			JFrame test = new JFrame("Test table");
			test.getContentPane().add(lbl, BorderLayout.NORTH);
			test.getContentPane().add(pl, BorderLayout.CENTER);
			test.pack();
			test.setVisible(true);
			test.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);		
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Model over fixed arrays; unlike the instance model, all cells are editable and setValueAt
	 * does no bounds check.
	 */
	protected static TableModel getTableModel(final Object[] _header, final Object[][] _data){
		TableModel _tblModel = new AbstractTableModel(){
			public String getColumnName(int col) {
				return _header != null ? _header[col].toString() : null;
			}
			public int getRowCount() { 
				return _data != null ? _data.length : 1;
			}
			public int getColumnCount() { 
				return _header != null ? _header.length : 1;
			}
			public Object getValueAt(int row, int col) {
				return _data != null && _data.length > row ? _data[row][col] : "";
			}
			public boolean isCellEditable(int row, int col)
            {
				if(col == 0) return true;
				return true;
            }
			public void setValueAt(Object value, int row, int col) {
				_data[row][col] = (String)value;
				fireTableCellUpdated(row, col);
			}
		};
		
		return _tblModel;
	}
	protected static void displayResultTable(ASG q, ASG res, JTable tbl){
		if(res != null){	
			List tuples = ASG.fromASGList(res);
			Object[] header = null;
			Object[][] data = new Object[tuples.size()][];
			int rowCount = 0;
			
			Iterator tit = tuples.iterator();
			while(tit.hasNext()){
				Cell tuple = (Cell)tit.next();
			
				// flatten structure
				List fields = ASG.fromASGTuple(tuple);			
				// The header length comes from the first tuple; for example, the demo's {1,2,3}
				// gives three columns.
				if(header == null)
					header = new String[fields.size()];
				// convert tuple to array			
				data[rowCount] = new Object[fields.size()];
				int colCount = 0;
				Iterator fit = fields.iterator();			
				while(fit.hasNext()){
					Cell f = (Cell)fit.next();
					// Each field is stored as its string form, which matches the String cast in
					// setValueAt.
					data[rowCount][colCount] = f+"";
					colCount++;
				}
				rowCount++;
			}
			
			// try to derive column names from running iql-renamer
			try{
				List headers = new LinkedList();
				List headVars = ASG.getVars(ASG.getHead(q.root())); // check IDB vars
				Map varMap = new HashMap();
				IQLUtility.getHDMVarMap(q, null, varMap, true, true);	// retrieve schemes as well as HDM types
				
				if(varMap != null) {
					Iterator vit = headVars.iterator();
					while(vit.hasNext()) { 
						String var = (String)vit.next();
						// The first entry of a variable's list in varMap is used as that column's
						// name.
						String gen = ((String)((ArrayList)varMap.get(var)).get(0)).toString();
						headers.add(gen);
					}
				}
				// This replaces the placeholder array only if every step above succeeded.
				header = (Object[])headers.toArray();
				
			}catch(Exception ex){
				// On failure the header is still the placeholder array sized from the first tuple,
				// renamed col0, col1 and so on. It is null when there were no tuples.
				for(int i=0; header != null && i<header.length; i++)
					header[i] = "col"+i;
				
				ex.printStackTrace();
			}
			
			// A new model is installed on each call, so cell edits go straight into the data array
			// built here.
			tbl.setModel(getTableModel(header,data));
		}		
		
	}	
	
}
