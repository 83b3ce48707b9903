package uk.ac.ic.doc.automed.p2p.editor;

import javax.swing.JOptionPane;

import ow.dht.DHT;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.editor.Gui;
import uk.ac.ic.doc.automed.editor.UserActionResult;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.son.SMRFactory;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.LogOutputHandler;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SMRWrapper;
import uk.ac.ic.doc.automed.wrappers.SMRWrapperFactory;

/**
 * Static editor actions for wrapping the SMR schema and querying extents through the AutoMed peer.
 */
public class SMRTool {
	/**
	 * Holds the DHT from the last call to wrapSMRSchema(String, DHT).
	 */
	private static DHT emulatorDHT;

	public static UserActionResult indexSchema(Gui g, Object[] objs)
            throws AutoMedException {
        return null;
    }


    /**
     * Uses only selected[0]. Shows an error dialog when no AutoMed peer is running, prints any
     * exception, and always returns null.
     */
    public static UserActionResult queryExtent(Gui g, final Object[] selected) {
    	try{
    	SchemaObject o = (SchemaObject)selected[0];
    	o.getSchemeNamesString(true);
    	Peer p = (Peer)Peer.getAutoMedPeer();
    	if(p == null)
    		JOptionPane.showMessageDialog(g, "AutoMed peer is not enabled", "AutoMed peer is not enabled", JOptionPane.ERROR_MESSAGE);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return null;
	}

	/**
	 * objs[0] is used as the schema name only when it is a String. Otherwise, or when objs is
	 * null, "smrschema" is used.
	 */
	public static UserActionResult wrapSMRSchema(Object[] objs) throws AutoMedException {
		String smrSchemaName = "smrschema";
		UserActionResult r = new UserActionResult();
		
		if( objs != null ) {
			// get the SMR schema name from user input, if supplied
			if((objs[0] instanceof String))
				smrSchemaName = (String) objs[0];
		}
		r.setResultObj(wrapSMRSchema(smrSchemaName));
		return r;
	}


	// wrap the SMR schema if it is not known yet, remembering the given DHT as the emulator DHT
	public static Schema wrapSMRSchema(String smrSchemaName, DHT dht)
			throws AutoMedException {
		emulatorDHT = dht;		
		Schema smrs = null;
		if(!Schema.exists(smrSchemaName)){

			String debug = "3.5 20.8";

			Debugger.setSectionDebugLevel(new String[] {"-d", debug} );

			// select log output  
			Logger.setOutputHandler(new LogOutputHandler(1));

			// retrieve the peer - assumes there is only one peer at a given process
			Peer p = (Peer)Peer.getAutoMedPeer();
			
			// A running peer is required before any wrapper is created.
			if (p == null) 
				throw new AutoMedException("peer is not initialised");
			
			SMRWrapper smrw = null;
			String driver = SMRWrapper.driverString;
			try {
				smrw = 
					(SMRWrapper) AutoMedWrapper.selectNewAutoMedWrapper(
							null, null, null,
							driver, 
							"smr://chord", 
							smrSchemaName, 
							new SMRWrapperFactory());
				smrs = smrw.newAutoMedSchema(smrSchemaName);
				smrs.listSchema();
			} catch (AutoMedException ex) {
				// Wrapper failures are rethrown as DataSourceException, keeping the cause.
				throw new DataSourceException("Failed to wrap SMR schema "+smrSchemaName, ex);
			}
		}else{
			smrs = Schema.getKnownSchema(smrSchemaName);
		}

		return smrs;

	}

	/**
	 * Wraps the AutoMed SMR schema afresh, retracting any existing schema of the same name,
	 * and prints the SMR statistics of the peer.
	 * 
	 * @param smrSchemaName the name of the SMR schema
	 * @return the wrapped SMR schema
	 */
    public static Schema wrapSMRSchema(String smrSchemaName)
            throws AutoMedException {

        String debug = "3.5 20.8";

        Debugger.setSectionDebugLevel(new String[] {"-d", debug} );

        // select log output  
        Logger.setOutputHandler(new LogOutputHandler(1));

        // retrieve the peer - assumes there is only one peer at a given process
        Peer p = (Peer)Peer.getAutoMedPeer();
        
        if (p == null) 
            throw new AutoMedException("peer is not initialised");
        
        SMRWrapper smrw = null;
        String driver = SMRWrapper.driverString;
        Schema smrs = null;
        if(Schema.exists(smrSchemaName)){
        	Schema.retract(smrSchemaName);
        }
        

            try {
                smrw = 
                    (SMRWrapper) AutoMedWrapper.selectNewAutoMedWrapper(
                            null, null, null,
                            driver, 
                            "smr://chord", 
                            smrSchemaName, 
                            new SMRWrapperFactory());
                smrs = smrw.newAutoMedSchema(smrSchemaName);
                smrs.listSchema();
            } catch (AutoMedException ex) {
                throw new DataSourceException("Failed to wrap SMR schema "+smrSchemaName, ex);
            }

        
        // for debugging SMR state 
        SMRFactory.displayStat(p.getSMRProtocol(), System.out);

        return smrs;

    }
}
