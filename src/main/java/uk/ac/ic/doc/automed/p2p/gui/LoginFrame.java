package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;
import uk.ac.ic.doc.automed.p2p.state.StateChangedListener;

/**
 * Represents the login window for the p2p GUI
 * The login window contains a text field for the peer name, a list of
 * domains, an <b>Enable SMR</b> option and a <b>Login</b> button for making a 
 * login request to the registry directory.
 *
 */
public class LoginFrame extends JFrame implements ActionListener,
		StateChangedListener {
	/**
	 * name of the peer 
	 */
	protected JTextField nameField;
	/**
	 * List of available domains
	 */
	protected JComboBox<String> domainField;
	/**
	 * Button for making a login request to the registry directory
	 */
	protected JButton joinButton;
	/**
	 * Set only in initComponents, so its initial state always matches the "enableSMR" option it
	 * mirrors.
	 */
	private JCheckBox optEnableSMR;
	/**
	 * Holds "enableSMR" as the string "true" or "false" and is passed whole to the application on
	 * each login request.
	 */
	private Properties loginOptions;

	protected PeerApplication application;
	protected PeerStateHandler stateHandler;
	/**
	 * Default LoginFrame constructor used by PeerGUI
	 * @param application
	 * @param stateHandler
	 */
	public LoginFrame(PeerApplication application, PeerStateHandler stateHandler)  {
		super("AutoMed P2P Login: "+ STR.getIDString());
		this.application=application;
		this.stateHandler=stateHandler;
		// Registered before the GUI is built so later peer state changes reach performStateAction.
		stateHandler.addListener(this);
		// Must be created before initGui, because initComponents writes the default "enableSMR"
		// value into it.
		this.loginOptions = new Properties();

		// initialise the GUI
		initGui();
	}
	
	public void close() {
		try {
			// Closing moves the peer to state 1. A refused change is shown in an error dialog
			// rather than thrown.
			stateHandler.changePeerState(1);
		} catch (StateChangedException sce) {
			P2PGui.error(this, "Peer state exception", sce);
		}
	}
	
	protected void initGui()  {
	    	
	    	initComponents();
	    	
	    	JPanel panel = new JPanel(new BorderLayout());
	    	JLabel title = new JLabel("Peer details to login:");
	    	title.setFont( new Font("Arial", Font.BOLD, 12) );
	    	title.setHorizontalAlignment(SwingConstants.CENTER);    	
	    	panel.add(title, BorderLayout.NORTH);
	    	
	    	JPanel middlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    	GridLayout glout = new GridLayout(2,2);
	    	JPanel grid = new JPanel(glout);
	    	glout.setHgap(0);
	    	glout.setVgap(5);
	   
	    	middlePanel.add(grid);
	    	
	    	JLabel nameLabel =new JLabel("name: ");
	    	JLabel domainLabel =new JLabel("domain: ");

	    	grid.add(nameLabel);
	    	grid.add(nameField);
	 
	    	grid.add(domainLabel);
	    	grid.add(domainField);
			
	    	panel.add(middlePanel, BorderLayout.CENTER);
	    	
	    	JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    	bottomPanel.add(optEnableSMR);
	    	bottomPanel.add(joinButton);
	    	
	    	panel.add(bottomPanel, BorderLayout.SOUTH);
	    	
	    	getContentPane().add(panel);
	    	pack();
	    }   
	    
	    protected void initComponents()  {
		try {
	    		this.optEnableSMR=new JCheckBox("Enable SMR");
	    		// The box starts ticked and the option is set to "true" to match, so a login
	    		// without touching the box still sends SMR enabled.
	    		this.optEnableSMR.setSelected(true);
	    		this.loginOptions.setProperty("enableSMR", "true");
	    		this.nameField = new JTextField(20);
	    		this.nameField.setText("<peer name>");
	    		
	    		this.joinButton = new JButton("Login");
	
	    		List names = AppToolKit.getDomainNames();
	    		// A null or empty domain list gives an empty combo box, so the selected domain sent on
	    		// login is then null.
	    		if (names != null && !names.isEmpty()) {
	    			this.domainField = new JComboBox<>((String[])names.toArray(new String[names.size()]));
	    			this.domainField.setSelectedIndex(0);
	    		} else {
	    			this.domainField = new JComboBox<>();
	    		}
	    		
			setListeners();
		}catch(Exception e) {	    		
			System.out.println("Problem getting STR ID string");
			e.printStackTrace();
		} 
	}
	
	private void setListeners() {
		this.joinButton.addActionListener(this);  
		this.optEnableSMR.addActionListener(this);
	}
	
	private void enableButtons() {
		// State 1 enables the Login button and name field, and states 10, 20 and 40 disable both.
		// Any other state leaves them as they were. The domain box and SMR option are never
		// touched here.
		switch (this.stateHandler.getPeerState()) {
		case 1:
			this.joinButton.setEnabled(true);
			this.nameField.setEnabled(true);
			break;
		case 10:
			this.joinButton.setEnabled(false);
			this.nameField.setEnabled(false);
			break;
		case 20:
			this.joinButton.setEnabled(false);
			this.nameField.setEnabled(false);
			break;
		case 40:
			this.joinButton.setEnabled(false);
			this.nameField.setEnabled(false);
			break;
		}		
	}
	
	/**
	 * Main methods for starting the logging window as a unique application
	 * Note that there is no running peer application when starting the
	 * window in this way
	 * @param args
	 */
	public static void main (String args[])  {
		
		JFrame frame = new LoginFrame(null,new PeerStateHandler());
		frame.pack();
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e)  {
		Object src = e.getSource();
		if (src == this.joinButton) {
			doLogin();
		}  
		else if (src == this.optEnableSMR) {
			// Rewritten on every toggle, so the option always holds the box's current state as
			// "true" or "false".
			this.loginOptions.setProperty("enableSMR", 
					this.optEnableSMR.isSelected() + "");
		}
	}
	
	protected void doLogin() {
		String domain = (String)this.domainField.getSelectedItem();
		String name = this.nameField.getText(); 
		
		try {
			AutoMedPeer p = this.application.getAutoMedPeer();
				// A request is sent only when there is no peer or the peer has not joined the
				// network. Otherwise the click does nothing. Any failure is shown in an error
				// dialog.
				if(p == null || (p != null && !p.isJoinedNetwork())) 
				this.application.doLogin(domain, name, this.loginOptions);
		} catch (Exception ex) {
			P2PGui.error(this, "Failed to login to the directory service",
					ex);
		}
	}

	@Override
	public void performStateAction(int newState) {
		// Button states are updated first, then the main GUI, if one exists, is asked to protect
		// itself.
		enableButtons();
		if(this.application.getGUI() !=null)
			this.application.getGUI().protect();
	}   
}
