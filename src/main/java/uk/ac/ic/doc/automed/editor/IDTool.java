package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.ssdfunctions.generateGID;

/**
 *
 *	IDTool:	displays the mapping between gids and sids of a schema. 
 *
 *	Parameters:	Schema object
 */

class IDTool extends JFrame{

    private MyTableModel sidModel = new MyTableModel(new String[] {"source schema", "sid",
								     "natural key", "schema object"},100, 100);//user can expect to see (100x100) at a time
    private MyTableModel gidModel = new MyTableModel(new String[] {"gid", "natural key", 
								     "schema object"},100, 100);
    private JTable sidTable;
    private JTable gidTable;
    private BorderLayout bdLayout;
    
    private JButton refresh = new JButton("Refresh");

    /**
     * Static, so these are read from generateGID once, when the class loads. Refresh redraws from
     * these same map objects.
     */
    private static HashMap newId = generateGID.getnewId();
    private static HashMap oldId = generateGID.getoldId();
    /**
     * Shared by every IDTool window, and later windows overwrite entries with the same name.
     */
    private static HashMap name_scheme = new HashMap();//Schemeless Nodes -> Scheme
    private static HashMap vsc_row = new HashMap();//when user click a row, all rows that have common value/schemename/con 

    private Schema s;
    private SchemaObject[] so;
    private String schema = new String();
    
    private Color text_colour = new Color(153, 120, 255);

    private String ROOT_CONSTRUCT = "rootnode";
    private String YATTANODE_CONSTRUCT = "yattanode";
    private String SEQUENCE_CONSTRUCT = "sequence";

     public IDTool(Schema sc){
	super();//create jframe
	s = sc;
	schema = s.getName();
	so = getSchemaObjects(s, true);
	hashNameScheme();//pair Schemeless Nodes with its Scheme

	int windowWidth = 900;
	int windowHeight = 200;
      
	setBounds(25,50,windowWidth,windowHeight);//in pixels
	setDefaultLookAndFeelDecorated(true);
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	setTitle("The mapping between sids and gids.");		   

	Container c = getContentPane();
	c.setLayout(new BorderLayout(5, 5));//5 pixel gaps

	addGIDTablePane(c);//add label and table to jframe
	addSIDTablePane(c);	   
	c.add(refresh, BorderLayout.SOUTH);
    
	setVisible(true);//show jframe
	addListenerToComponent();
	
     }

     //display gid table
     private void addGIDTablePane(Container c){

	JPanel gidPane = new JPanel(new BorderLayout());
	TitledBorder gidborder = new TitledBorder("Global Identifers Table");
	gidborder.setTitleColor(text_colour);
	gidborder.setTitleFont(new Font("Serif", Font.BOLD, 12));
	gidPane.setBorder(gidborder);

	gidTable = new JTable(gidModel);// create table using the model
	gidTable.setBackground(new Color(235, 235, 251));
	JScrollPane gidscr = new JScrollPane(gidTable);//table is not editable

	gidTable.setPreferredScrollableViewportSize(new Dimension(350, 175));
	insertGID();

	gidPane.add(gidscr, BorderLayout.CENTER);

	c.add(gidPane, BorderLayout.WEST);
     }

     //display rows in the gid table
     private void insertGID(){
	
	int rc = gidModel.getRowCount();
	// Every one of the fixed rows is blanked, not just those filled last time, because the row
	// count never shrinks.
	for(int i = 0; i < rc; i++){
	    gidModel.deleteRow(i);
	}//clear rows in gid table
	
	if(newId.size() > 0){
	    int gidrow = 0;
	    Iterator gid_it = newId.entrySet().iterator();//iterate is a better way than get for hashmaps
	    while(gid_it.hasNext() && gidrow < gidModel.getRowCount()){
		Map.Entry gid_me = (Map.Entry) gid_it.next(); 
		Integer gid = (Integer) gid_me.getKey();
		// The model has a fixed 100 rows, so entries of a map with more than 100 entries
		// beyond the last row are not shown.
		gidTable.setValueAt(String.valueOf(gid), gidrow, 0);
		// Element 0 is the quoted node name and elements 1 onward are the values, so a vector
		// needs at least two elements.
		Vector nv = (Vector) gid_me.getValue();//get vector for newGID key
		String name = noQuote((String) nv.elementAt(0));//remove quotation mark
		gidTable.setValueAt((String)name_scheme.get(name), gidrow, 2);//display scheme name to gidTable	    
		String values = new String("[ " + (String) nv.elementAt(1));
		if(nv.size() > 2){//GID may have more than one value in the vector
		    for(int i = 2; i < nv.size(); i++)
			values= values.concat(", " + (String) nv.elementAt(i));
		}//use concat to extend the string		    
		values = values.concat(" ]"); //display the values between [ and ]
		gidTable.setValueAt(values, gidrow, 1);
		gidrow++;//jump to next row
	    }

	}
     }

     private void addSIDTablePane(Container c){

	JPanel sidPane = new JPanel(new BorderLayout());
	TitledBorder sidborder = new TitledBorder("Source Identifers Table");
	sidborder.setTitleColor(text_colour);
	sidborder.setTitleFont(new Font("Serif", Font.BOLD, 12));
	sidPane.setBorder(sidborder);

	sidTable = new JTable(sidModel);// create table using the model
	sidTable.setBackground(new Color(235, 235, 251));
	JScrollPane sidscr = new JScrollPane(sidTable);

	sidTable.setPreferredScrollableViewportSize(new Dimension(450, 175));
	insertSID();

	sidPane.add(sidscr, BorderLayout.CENTER);

	c.add(sidPane, BorderLayout.EAST);
     }

     private void insertSID(){
	
	int rc = sidModel.getRowCount();
	for(int i = 0; i < rc; i++){
	    sidModel.deleteRow(i);
	}//clear rows in sid table

	vsc_row.clear();//clear contents in the hash table	

	if(oldId.size() > 0){
	    int sidrow = 0;
	    Iterator sid_it = oldId.entrySet().iterator();
	    while(sid_it.hasNext() && sidrow < sidModel.getRowCount()){
		Vector vs = new Vector();
		Map.Entry sid_me = (Map.Entry) sid_it.next(); 
		// Key holds sid, quoted source schema name and quoted node name, in that order; the map
		// value holds the values.
		Vector sid_schema_name = (Vector) sid_me.getKey();
		String sid = (String) sid_schema_name.elementAt(0);
		sidTable.setValueAt(sid, sidrow, 1); 
		String sname = noQuote((String) sid_schema_name.elementAt(1));
		sidTable.setValueAt(sname, sidrow, 0);
		String name = noQuote((String) sid_schema_name.elementAt(2));
		sidTable.setValueAt((String)name_scheme.get(name), sidrow, 3);
		Vector v = (Vector) sid_me.getValue();
		String values = new String("[ " + (String) v.elementAt(0));
		if(v.size() > 1){
		    for(int i = 1; i < v.size(); i++)
			values = values.concat(", " + (String) v.elementAt(i));
		}
		values = values.concat(" ]");
		sidTable.setValueAt(values, sidrow, 2);
		// Key is (values text, scheme name) and the value is the list of sid row numbers, as
		// strings, that share it. A GID row is matched to its SID rows by looking this key up.
		vs.addElement(values);//insert elements into the vector, use to search rows with common values/schemename		
		vs.addElement((String)name_scheme.get(name));
		if(vsc_row.containsKey(vs)){//if hashmap has the key, get vector for this key and add one more row_no into the vector, put new vector to hashmap
		    Vector row1 = (Vector) vsc_row.get(vs);
		    row1.addElement(String.valueOf(sidrow));
		    vsc_row.put(vs, row1);
		}
		else//if hashmap does not have this key, create new vector to store row_no and insert row_no to vector, put the vector into hashmap
		{
		    Vector row2 = new Vector();
		    row2.addElement(String.valueOf(sidrow));
		    vsc_row.put(vs, row2);
		}		
		
		sidrow++;
	    }

	}
     }

     private void addListenerToComponent(){

	refresh.addActionListener(new ActionListener(){//refresh button

		public void actionPerformed(ActionEvent e){
		    insertGID();
		    insertSID();
		}
	    });

	gidTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// Several SID rows can share one GID key, so this table must allow more than one selected row.
	sidTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	ListSelectionModel rowSM = gidTable.getSelectionModel();
	rowSM.addListSelectionListener(new ListSelectionListener(){

		public void valueChanged(ListSelectionEvent e){
		    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		   
		    if(lsm.isSelectionEmpty()){
			System.out.println("No rows are selected.");
		    } else{   
			// Single selection is set on this table, so the minimum index is the one selected row.
			int selectedRow = lsm.getMinSelectionIndex();
			Object[] r = gidModel.getRow(selectedRow);
			// Rows that were never written still hold null and are ignored.
			if(r[0] != null){
			    // Clearing first means only the SID rows for the newly chosen GID stay
			    // highlighted.
			    sidTable.clearSelection();
			    Vector vsc = new Vector();//create vector to represent label (value, scheme name)
			    vsc.addElement((String) r[1]);//value of newGID/oldID
			    vsc.addElement((String) r[2]);//scheme name of newGID/oldID
			    // The key must equal the one built in insertSID. Vector equality compares
			    // elements, so this matches on the text "[ a, b ]" and the scheme name, and both
			    // methods must format the values identically.
			    Vector row_nos = (Vector) vsc_row.get(vsc);//get values from the hash
			    if(row_nos != null){
				for(int i = 0; i < row_nos.size(); i++){//select rows in oldTable based on the label value and scheme
			    
				    Integer temp = Integer.valueOf((String) row_nos.elementAt(i));
				    int row = temp.intValue();
				    sidTable.addRowSelectionInterval(row, row);
			    
				}
			    }
			
			}
		    }
		} 
	    });
		
     }

     private String noQuote(String str){

	// Requires at least two characters; a shorter string makes substring throw. For example,
	// "\"person\"" becomes "person".
	return str.substring(1,(str.length()-1));
     }//strip the first and last character

     private void hashNameScheme(){
	
	for(int i=0; i<so.length; i++){
	    String name = getSOBJName(so[i]);
	    String scheme = so[i].getSchemeNamesString(true);
	    // getSOBJName returns null for constructs other than root and yatta nodes. HashMap accepts
	    // a null key, so all such objects share one entry, and the last one wins.
	    name_scheme.put(name, scheme);
	}
    }//get Node to Scheme name

     private String getSOBJName(SchemaObject so){

	String construct_type = so.getConstruct().getName();
	
	Object[] scheme = so.getSchemeDefinition();
	
      
	String name = null;
      
	// The name sits at index 0 of a root definition but at index 1 of a yatta node definition.
	if(construct_type.equals(ROOT_CONSTRUCT))
	    name = (String) scheme[0];
	else if(construct_type.equals(YATTANODE_CONSTRUCT))
	    name = (String) scheme[1];
    
	return name;
    }//return name of root and yatta node objects, null for others

     /**
      * With nodeType true this returns every object that is not a sequence; with false, only the
      * sequences.
      */
     private SchemaObject[] getSchemaObjects(Schema s, boolean nodeType){

	Vector node_vec = new Vector();
	Vector seq_vec = new Vector();
	SchemaObject[] so = s.getSchemaObjects();

	for(int i=0; i<so.length; i++){

	    String so_construct_type = so[i].getConstruct().getName();

	    if(so_construct_type.equals(SEQUENCE_CONSTRUCT))				
		seq_vec.addElement(so[i]);// if the construct type is "sequence", store in seq
	    else
		node_vec.addElement(so[i]);// else store in node vector
	}
	
	if(nodeType) return toSchemaObjectArray(node_vec);
	else return toSchemaObjectArray(seq_vec);//can use so = getSchemaObject(s, true), to get node only

    }
    
    public static void main(String[] args) throws NotFoundException{
	
	// args[0] is the schema name and is passed to Schema.getSchema.
	new IDTool(Schema.getSchema(args[0]));

    } 

    //opens the tool for the schema passed as the first argument
    public static UserActionResult getTool(Object[] o){
	
	new IDTool((Schema) o[0]);

	// The tool opens its own window, so there is no result to hand back.
	return null;

    }

    private SchemaObject[] toSchemaObjectArray(Vector v){
	
	SchemaObject[] so = new SchemaObject[v.size()];
	for(int i = 0; i < v.size(); i++){
	    so[i] = (SchemaObject) v.elementAt(i);
	}
	return so;
    }

    class MyTableModel extends AbstractTableModel{

	final String[] columnNames;//Names of the columns
	
	final Object[][] data;//Data values as a 2D array of Objects
	
	final int columnNo;
	
	public MyTableModel(String[] names, int rows, int cols){
	    
	    columnNames = names;
	    
	    // cols only sizes the array; getColumnCount comes from the names, so only the first
	    // names.length columns are used.
	    data = new Object[rows][cols];
	    
	    columnNo = columnNames.length;
	 }

	public int getColumnCount(){
	    
	    return columnNo;
	}

	public String getColumnName(int col) {
	    
	    return columnNames[col];
	}

	public int getRowCount() {
	    
	    return data.length;
	}

	public Object getValueAt(int row, int col) {
	    
	    return data[row][col];
	}
	
	//to set value at specified position
	public void setValueAt(Object value, int row, int col) {
	    
	    data[row][col] = value;
	    
	    fireTableCellUpdated(row, col);
	    
	}

	public void clearValueAt(int row, int col){
	    
	    data[row][col] = "";
	}

	public Object[] getRow(int row){
	    
	    Vector v = new Vector();
	    
	    for(int i=0; i<columnNo; i++){
		
		v.addElement(data[row][i]);//collect the value of each column in the row
	    }
	    
	    return v.toArray();
	}
        
	/**
	 * Only blanks the cells with ""; the data array keeps its fixed size, so getRowCount never
	 * drops and later rows do not move up.
	 */
	public void deleteRow(int row){
	
	    // Listeners are told before the cells are cleared, while the row count stays the same.
	    fireTableRowsDeleted(row, row);
	
	    for(int i=0; i< getColumnCount(); i++){
		
		clearValueAt(row, i);//delete/clear data
	    }
	}

    }
}
