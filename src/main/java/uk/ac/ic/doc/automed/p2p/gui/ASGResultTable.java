/*
 * Displays query results in a JTable and can also show a query editor with a query history above
 * it. setData turns a result ASG into rows of string cells. It then builds one column for each
 * variable in the query head, using the first generated id from IQLUtility's variable map, and
 * replaces the table's columns. The header, colIds and data vectors are created once in
 * getTablePanel and are then cleared and refilled in place by setData and clear. The header vector
 * is also read by the overridden getColumnName. When the query box is shown, the Execute button
 * passes its event on to listeners registered through addActionListener.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.IQLUtility;
import uk.ac.ic.doc.automed.editor.TextPopUpHelper;

/**
 * Table that displays query results.
 * The results are displayed the result of a query
 * The query can also optionally be displayed.
 *
 */
public class ASGResultTable 
{
    private JTable resultTable;
    private JScrollPane tblPane;
    private DefaultTableModel tm;
    private TableCellRenderer headerRender;
    /**
     * One String array per column: either {display name, generated id} or just {generated id}, in
     * the same order as colIds.
     */
    private Vector header;
    /**
     * Generated ids used as TableColumn identifiers. setData relies on them to find and remove the
     * current columns, so they must match the table's columns index for index.
     */
    private Vector colIds; //keep all the column identifiers
    /**
     * Rows of the table, each a Vector of cell strings.
     */
    private Vector data;
    private String name;
    private JPanel mainPanel;
    private JTextArea queryBox;
    private RecordScroller recSet;
    private List listeners;
    /**
     * Controls only whether the editor and history are laid out. queryBox and recSet are always
     * created, so getQueryText and setQueryText work either way.
     */
    private boolean displayQueryBox=false;
    
    public ASGResultTable(){
        this(false);
    }
    
    public ASGResultTable(boolean displayQueryBox){
        name="Result table";
        listeners=new LinkedList();
        this.displayQueryBox=displayQueryBox;
        init();
    }
    public void addActionListener(ActionListener l){
        listeners.add(l);
    }
    private void init(){
        final int WIDTH=100;
        mainPanel=new JPanel(new BorderLayout());
        mainPanel.setPreferredSize(new Dimension(WIDTH,WIDTH));
        getTablePanel();
        
        JComponent com=null;
        //setup the query box
        queryBox=new JTextArea(5,45);
        queryBox.setLineWrap(true);                
        recSet=new RecordScroller(false,true);
        recSet.setLabel("Queries:");
        
        if(displayQueryBox){
            JPanel top=new JPanel(new GridBagLayout());
            JButton execute=new JButton("Execute");
            execute.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // The button's own event is passed through unchanged, so listeners see the
                    // button as its source and must read the query with getQueryText.
                    ASGResultTable.this.notifyListeners(e);
                }
            });
            recSet.addListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    Object src=e.getSource();
                    //switch queries
                    if(src==recSet){
                        int eid=e.getID();
                        // Event id 101 stores the box text as a new history entry and clears the
                        // box. Event id 100 loads the selected history entry back into the box.
                        if(eid==101){//add event
                            recSet.addNew(queryBox.getText(),true);
                            queryBox.setText("");
                        }else if(eid==100){//select event
                            String q=(String)recSet.getSelectedObject();
                            queryBox.setText(q);
                        }
                    }
                }            
            });
            
            
            //add components to top panel
            GridBagConstraints c0a=new GridBagConstraints();
            c0a.weightx=0;
            c0a.weighty=0;
            c0a.insets=new Insets(0,0,5,0);
            c0a.gridx=0;
            c0a.gridy=0;
            c0a.gridwidth=2;
            c0a.fill=GridBagConstraints.NONE;
            // Row 0 holds the history control across two columns, at its natural size.
            top.add(recSet.getUI(),c0a);            
            
            GridBagConstraints c1=new GridBagConstraints();
            c1.weightx=1;
            c1.weighty=1;
            c1.gridx=0;
            c1.gridy=1;
            c1.gridwidth=3;
            c1.fill=GridBagConstraints.BOTH;
            // Row 1: the text area spans three columns and takes all extra space.
            top.add(new JScrollPane(queryBox),c1);
            
            GridBagConstraints c2=new GridBagConstraints();
            c2.weightx=0;
            c2.weighty=0;
            c2.insets=new Insets(10,2,0,2);
            // With no gridx set, the button is placed after the text area on row 1 and anchored to
            // its top.
            c2.gridy=1;//line up with text pane
            c2.gridwidth=1;
            c2.anchor=GridBagConstraints.NORTH;
            c2.fill=GridBagConstraints.NONE;
            top.add(execute,c2);
            
            JSplitPane jsplit=new JSplitPane(JSplitPane.VERTICAL_SPLIT,top,tblPane);
            jsplit.setResizeWeight(0.1);
            jsplit.setOneTouchExpandable(true);
            jsplit.setContinuousLayout(true);            
            // A resize weight of 0.1 gives the editor a tenth of any extra height. A divider
            // location of -1 resets the divider to the editor's preferred size.
            jsplit.setDividerLocation(-1);
            com=jsplit;
            
        }else{
            com=tblPane;
        }
        mainPanel.add("Center",com);        
    }
    /**
     * Listeners are called in the order they were registered, and each gets the same event object.
     */
    private void notifyListeners(ActionEvent e){
        Iterator lit=listeners.iterator();
        ActionListener al;
        while(lit.hasNext()){
            al=(ActionListener)lit.next();
            al.actionPerformed(e);
        }
    }
    public String getName(){
        return name;
    }
    public JComponent getUI(){
        return mainPanel;
    }
    public String getQueryText(){
        return queryBox.getText();
    }
    public void setQueryText(String query){
        queryBox.setText(query);
    }
    /**
     * True when either the query box or the result table owns the keyboard focus.
     */
    public boolean hasFocus(){
        boolean hasFocus=false;
        if(queryBox!=null)
            hasFocus=queryBox.isFocusOwner();
        if(!hasFocus)
            hasFocus=resultTable.isFocusOwner();
        return hasFocus;
    }
    public void setData(ASG q,Map headVarMap,ASG res){
        // A null result leaves the table and the query box unchanged. A non-null result needs a
        // non-null q, because q.toString() at the end runs outside the try block.
        if(res!=null){
            // Each current column is looked up by its id in colIds. If an id were missing,
            // getColumn would throw IllegalArgumentException.
            int numCol=resultTable.getColumnCount();
            //remove all existing columns
            for(int i=0;i<numCol;i++){
                String cid=(String)colIds.get(i);
                TableColumn tc=resultTable.getColumn(cid);
                resultTable.removeColumn(tc);
            }
            header.clear();
            data.clear();
            colIds.clear();
            // The result is a list of tuples, and each field becomes a string through
            // concatenation. Example: [{1,'a',3},{4,'b',6}] gives two rows of three cells.
            List tuples=ASG.fromASGList(res);
            Vector headerNames=new Vector();
            //create the default data
            Iterator tit=tuples.iterator();
            //cycle through all the records
            while(tit.hasNext()){
                Cell tuple=(Cell) tit.next();
                List fields=ASG.fromASGTuple(tuple);
                //create a row vector
                Vector v=new Vector();
                
                Iterator fit=fields.iterator();
                //cycle through all the fields
                while(fit.hasNext()){
                    Cell f=(Cell)fit.next();
                    v.add(f+""); 
                }
                data.add(v);
            }                
            //create the headers
            try{
                // Each head variable becomes one column, in head order. For example, the head
                // {x,y,z} in main yields three columns.
                List headVars=ASG.getVars(ASG.getHead(q.root()));
                Map varMap=new HashMap();
                IQLUtility.getHDMVarMap(q,null,varMap,true,true);
                // If the variable map comes back empty, no columns are built, but the rows are
                // still put into the model.
                if(varMap!=null && !varMap.isEmpty()){
                    //for each variable in the query head
                    Iterator vit=headVars.iterator();
                    while(vit.hasNext()){
                        String var=(String)vit.next();
                        //generate an id for a variable
                        String gen=((String)((ArrayList)varMap.get(var)).get(0)).toString();
                        String[] headArr=null;
                        //create a two element array
                        if(headVarMap!=null){
                            String hstr=(String)headVarMap.get(var);
                            // getColumnName returns the generated id in both cases; the display
                            // string only reaches the header vector and the model's column names.
                            headArr=new String[]{hstr,gen};//two values, to be displayed in column header
                            headerNames.add(hstr); //to be displayed in table header
                        }                            
                        else{
                            headArr=new String[]{gen};//one valid value
                            headerNames.add(gen);
                        }
                        colIds.add(gen);
                        header.add(headArr);
                    }
                }                
            }catch(Exception ex){
                ex.printStackTrace();
            }
            //create the new columns
            for(int i=0;i<colIds.size();i++){
                // Model index i and width 10, with null renderer and editor so the table's
                // defaults apply. Columns are added one by one because the table was built with
                // its own column model.
                TableColumn tc=new TableColumn(i,10,null,null);
                Object cid=colIds.get(i);
                tc.setIdentifier(cid);
                tc.setHeaderRenderer(headerRender);
                resultTable.addColumn(tc);
            }
            
            tm.setDataVector(data,headerNames);
            tm.fireTableDataChanged();
            // The editor then shows the query whose results are on screen.
            queryBox.setText(q.toString());
        }
    }
    //default to the default titles
    public void setData(ASG q,ASG res){
        // With no display names, each header shows only the generated id.
        setData(q,null,res);
    }
    protected void getTablePanel(){
        //setup table
        data = new Vector();
        header=new Vector();
        colIds=new Vector();
        //need to initialise headings and data
        Vector vd=new Vector();
        // A placeholder row of two empty cells; the column model starts empty.
        vd.add("");
        vd.add("");
        data.add(vd);
        tm=new DefaultTableModel(data,header);
        headerRender=GuiToolKit.getHtmlTableHeader(header);
        
        final TableColumnModel tcm=new DefaultTableColumnModel();
        
        resultTable=new JTable(tm,tcm){
            public String getColumnName(int index) {
                // Reads the header vector by index. An index beyond its size gives null, and a
                // one-element entry gives its only value.
                if(index<header.size()){
                    String[] head=(String[])header.get(index);
                    if(head.length>=2){
                        return head[1];
                    }else{
                        return head[0];
                    }
                }else
                    return null;
            }
        };
        final JTableHeader jh=resultTable.getTableHeader();
        //set the height of the table header
        Dimension d=jh.getPreferredSize();
        // Example: a preferred header height of 20 becomes 40. A height of 0 with a row height of
        // 16 gives 40 (2.5 rows), and if the row height is also 0 the fallback is 50.
        if(d.height==0){
            int rh=resultTable.getRowHeight();
            if(rh>0){ 
                d.height=(int)(rh*2.5);
            }else{
                d.height=50;
            }            
        }else{
            d.height=(int)(d.height*2);
        }        
        jh.setPreferredSize(d);
        // Pop-up for header text that cannot be edited; setContent ignores input.
        new TextPopUpHelper(jh,new TextPopUpHelper.MouseContentHandler(){
            public void setContent(String s){
                //do nothing. Adds content not allowed in this context
            }
            public String getContent(TextPopUpHelper pup,MouseEvent e){
                //get the column in the point
                Point p=e.getPoint();
                int index = tcm.getColumnIndexAtX(p.x);
                if(index>-1 && index<resultTable.getColumnCount()){
                    //get the column
                    final TableColumn c = tcm.getColumn(index);
                    // The model index is passed to getColumnName, which reads the header vector by
                    // that index.
                    int realIndex = c.getModelIndex();
                    final String colName=resultTable.getColumnName(realIndex);
                    int textLength=0;
                    if(colName!=null){
                        textLength=SwingUtilities.computeStringWidth(resultTable.getGraphics().getFontMetrics(resultTable.getFont()),colName);
                    }
                    int colWidth=c.getWidth();
                    // The full name pops up only when its rendered width is greater than the
                    // column's width. Otherwise null is returned and no pop-up appears.
                    if(textLength>colWidth){
                        return colName;
                    }
                    return null;
                }else
                    return null;
            }            
        });
        resultTable.setGridColor(Color.LIGHT_GRAY);
        resultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultTable.setCellSelectionEnabled(true);
        //use a popup helper to display the value at a particular mouse coordinate
        new TextPopUpHelper(resultTable,new TextPopUpHelper.MouseContentHandler(){
            // Kept across mouse events and handed to GuiToolKit.getTableContent on each call.
            private int[] prevPositions={-1,-1};
            public void setContent(String s){
                //do nothing
            }
            public String getContent(TextPopUpHelper pup,MouseEvent me){
                return GuiToolKit.getTableContent(prevPositions,pup,resultTable,me);
            }
        });
        //add table to scroll pane
        tblPane=new JScrollPane(resultTable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);        
    }                 
    /** 
     * clear the result table
     */
    public void clear(){
        // colIds and the table columns are left as they are, so the next setData can still find
        // and remove those columns.
        data.clear();
        header.clear();
        // The query box and history are cleared only when they are displayed.
        if(displayQueryBox){
            queryBox.setText("");
            recSet.clear();
        }
        tm.setDataVector(data,header);
        tm.fireTableDataChanged();        
    }
    
    /**
     * for testing purposes only
     */
    public static void main(String[] args){
        try{
            ASG q=new ASG("[{x,y,z}|{x,y}<-<<_,a,b>>;{x,z}<-<<_,a,c>>]");
            ASG res=new ASG("[{1,'2werrrrrrrrrrrrrrrrrrrrrr4444444444444',3}, {4,'5sdfsdadfasdfasd asfas fas fasfasfs fasdf',6}, {7,8,9}]");        
            ASGResultTable rt=new ASGResultTable(true);
            JLabel lbl=new JLabel("table");
            JFrame test=new JFrame("Test table");
            test.getContentPane().add(lbl,BorderLayout.NORTH);
            test.getContentPane().add(rt.getUI());
            test.setSize(new Dimension(800,300));
            test.setVisible(true);
            test.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            rt.setData(q,res);            
        }catch(Exception ex){
            ex.printStackTrace();
        }        
    }
}
