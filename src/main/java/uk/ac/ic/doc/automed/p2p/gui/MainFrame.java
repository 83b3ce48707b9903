package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JFrame;

import uk.ac.ic.doc.automed.util.Logger;

/**
 * Defines a main window of the GUI of the p2p system.
 * It shows a table of objects supplied by the application together with
 * a row of buttons, to which a <b>Refresh</b> button is always added.
 */
public abstract class MainFrame extends JFrame {
	
	public PeerApplication application;
	private JButton[] myButtons;
	
	private JButton refreshButton;
	/**
	 * Table that contains the objects to be shown
	 */
	protected PeerTable myTable;
	/**
	 * The table of the main frame
	 */
	private TablePanel tablePanel;
	
    /**
     * Default constructor for MainFrame class used by PeerGUI
	 * @param application
     */
    public MainFrame(PeerApplication application)  {
    	this.application=application;
    }
    
   /**
    * Initialise the GUI of MainFrame and the table it contains.
    * @param buttons
    */
    protected void initGui(JButton[] buttons)  
    {
    	// One slot longer than the caller's buttons, so Refresh always takes the last place in the
    	// row.
    	myButtons = new JButton[buttons.length+1];
    	for(int i=0; i<buttons.length; i++)
    	{
    		myButtons[i] = buttons[i];
    	}
    	
    	// Must run before the next line, or the last slot would hold null.
    	initRefreshButton();
    	myButtons[myButtons.length-1] = refreshButton;

    	//create table
    	
    	Collection objects = this.application.getObjectsFor(this);
    	// Called from initGui, so a subclass must be ready to answer before its own constructor
    	// finishes. Subclasses call initGui from their constructors.
    	int type = getObjectType();
    	this.myTable = new PeerTable(new PeerTableModel(objects,type));
    	
    	String title = this.application.getTitleFor(this);
    	Logger.debug("Title is: "+title);
    	this.tablePanel = new TablePanel(this.myTable,this.myButtons,title);
    	
    	setTitle(title);
    	getContentPane().add(this.tablePanel);
    	pack();
    } 
    /**
     * @return the object type in the table
     */
    protected abstract int getObjectType();

	private void initRefreshButton()
    {
	this.refreshButton = new JButton("Refresh");
        this.refreshButton.setToolTipText("Refresh information from registry  directory");
        this.refreshButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	refresh();
            }
            });
	}

	/**
	 * Uses tablePanel unchecked, so this may only be called after initGui has run.
	 */
	public void setTitleAndObjects()
    {       
        Collection objects = this.application.getObjectsFor(this);
        if(this.myTable!=null)
        {
        	this.myTable.refresh(objects);
        }   
        
        String title = this.application.getTitleFor(this);
    	this.tablePanel.setTitle(title);
    	this.setTitle(title);
    }
    
    public void refresh()  
    {
    	// The application refetches first, so the table and title below show the new data.
    	this.application.refreshFor(this);
    	
    	
    	setTitleAndObjects();    	
    }
}
