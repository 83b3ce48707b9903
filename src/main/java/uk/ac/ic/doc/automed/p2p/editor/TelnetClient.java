/*
 * Shows a Swing window with a desktop pane that holds a peer list and a terminal internal frame
 * made by TelnetTerminal. One shared instance is built on the first getInstance call. Later calls
 * swap in a new peer collection and show the same frame again. Choosing File > connect splits the
 * selected entry into a host and a port and reconnects the terminal. The disconnect menu item and
 * closing the window both call TelnetTerminal.disconnect.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * Telnet client wrapped in a swing GUI.
 * 
 * It uses {@link TelnetTerminal} to create a graphical client over a plain text client. For the moment the telnet
 * GUI interprets connect requests. ie text like <code>host 23 </code>.
 * Singleton implementation
 * @see TelnetTerminal TelnetTerminal for the plain text client
 * 
 */
public class TelnetClient {
    /**
     * Set on the first getInstance call and kept from then on, even after the window is closed,
     * because nothing resets it.
     */
    private static TelnetClient instance;
    /**
     * Peer entries shown in the list; the connect handler casts the selected entry to String, so
     * entries are expected to be strings.
     */
    private Collection clients=null;
    private JFrame mainFrame;
    private JList clientList;
    
    private TelnetClient(Collection clients){
        this.clients=clients;
        init();
    }
    /**
     * The first call needs a non-null collection because init reads its size. Later calls accept
     * null, which keeps the current list, and show the existing frame instead of building a new
     * one.
     */
    public static TelnetClient getInstance(Collection clients){
        if(instance!=null){
            instance.setClients(clients);
            instance.show();
        }else
            instance=new TelnetClient(clients);
        
        return instance;
    }
    private void init(){
        mainFrame=new JFrame("Telnet");
        // Closing ends any terminal session before the frame is hidden and disposed; a later
        // getInstance call makes the same frame visible again.
        mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter(){            
        
        public void windowClosing(WindowEvent evt){
            TelnetTerminal.disconnect();
            mainFrame.setVisible(false);
            mainFrame.dispose();
        }
            
        });
        
        //initialise client list
        Object[] clientArr= new Object[clients.size()];
        clientList = new JList(clients.toArray(clientArr));
        // When a range is selected, getSelectedValue in the connect handler uses the first entry
        // of that range.
        clientList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);//only a single interval can be selected
        //add list to scroll pane
        JScrollPane js=new JScrollPane(clientList,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        //create a label for the client list
        JLabel clientLbl=new JLabel("Select a peer to connect:");
        JInternalFrame peerFrame=new JInternalFrame("Peer list",false,false,false,true);
        peerFrame.add("North",clientLbl);
        peerFrame.add("Center",js);
        // Packing must happen before the terminal is placed, because the terminal's x position is
        // computed from this frame's width.
        peerFrame.pack();
        peerFrame.setVisible(true);
        //create the telnet client window
        JInternalFrame iframe=TelnetTerminal.createInternalTerminal(null,false);
        
        JDesktopPane desktop=new JDesktopPane();
        desktop.add(peerFrame);
        desktop.add(iframe);
           
        peerFrame.setLocation(10,10);
        // Example: a peer frame 150 pixels wide puts the terminal at x 170, which leaves a 10
        // pixel margin and a 10 pixel gap between the frames.
        iframe.setLocation(peerFrame.getWidth()+20,10);
        try{
            // setSelected can throw PropertyVetoException; if the peer list cannot take the
            // selection, setup still goes on.
            peerFrame.setSelected(true);
        }catch(Exception ex){
            //ignore
        }
        //create menu bar
        JMenuBar mb=new JMenuBar();
        //create options in menu bar
        JMenu file = new JMenu("File");
        JMenuItem tmp=null;
        file.add(tmp=new JMenuItem("connect"));
        tmp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                //get the selected client
                String destination=(String) clientList.getSelectedValue();
                String host=null;
                String portStr=null;
                // With nothing selected, the menu item does nothing.
                if(destination!=null){
                    int sep=0;
                    
                    // A space is tried first, then a colon. A separator that is absent or at index
                    // 0 counts as none, and port 23 is used. Examples: "peerA 2323" and
                    // "peerA:2323" both give peerA and 2323, while "peerA" gives peerA and 23.
                    if((sep=destination.indexOf(' '))<=0)
                        if((sep=destination.indexOf(':'))<=0){
                            host=destination;
                            portStr="23";
                        }
                        else{
                            host=destination.substring(0,sep);
                            portStr=destination.substring(sep+1);
                        }
                    else{
                        host=destination.substring(0,sep);
                        portStr=destination.substring(sep+1);
                    }
                    
                    // The text after the separator must be a bare integer. Otherwise parseInt
                    // throws NumberFormatException out of the handler before the current session
                    // is touched.
                    int port=Integer.parseInt(portStr);
                    // The current session is closed before the new host is connected.
                    TelnetTerminal.disconnect();
                    TelnetTerminal.connect(host,port);
                }
            }
        });
        file.add(tmp=new JMenuItem("disconnect"));
        tmp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                TelnetTerminal.disconnect();
            }
        });
        mb.add(file);
        mainFrame.setJMenuBar(mb);
//      finalize settings
        mainFrame.setContentPane(desktop);
        mainFrame.setMinimumSize(new Dimension(500,300));
        mainFrame.setSize(new Dimension(800,600));
        mainFrame.setVisible(true);
        
    }
    
    private void show(){
        mainFrame.setVisible(true);
    }
    private void setClients(Collection clients){
        // A null collection leaves the current list as it is.
        if(clients!=null){
            this.clients=clients;
            // The list gets an array snapshot, so later changes to the collection show up only
            // after another setClients call.
            clientList.setListData(clients.toArray(new Object[clients.size()]));
        }
    }
}
