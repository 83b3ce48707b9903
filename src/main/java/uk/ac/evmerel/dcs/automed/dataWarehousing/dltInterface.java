package uk.ac.evmerel.dcs.automed.dataWarehousing;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import uk.ac.evmerel.dcs.automed.dataWarehousing.dlt.DataLineageTracing;
import uk.ac.evmerel.dcs.automed.dataWarehousing.dlt.Lineage;
import uk.ac.evmerel.dcs.automed.dataWarehousing.dlt.TransfStep;
import uk.ac.evmerel.dcs.automed.dataWarehousing.util.Tools4DW;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Swing frame that runs data lineage tracing over two AutoMed schemas in stages: check the
 * schemas, initialize DLT, pick a target object and a kind of tracing data, check that data, then
 * run DLT. Each stage enables the next control, and changing an earlier input clears or disables
 * what follows. All panels use a null layout with fixed bounds.
 */
public class dltInterface extends JFrame {
	private static final long serialVersionUID = 1L;
	
	private JPanel  jContentPane = null;			// this GUI JPanel
	private JButton dltIniButton = null;			// DLT initialization button
	private JTextArea   jTextArea1 = null;			// Display the source schema
	private JScrollPane jScrollPane1 = null;		// JScrollPane 
	private JScrollPane jScrollPane2 = null;		// JScrollPane
	private JScrollPane jScrollPane3 = null;		// JScrollPane
	private JTextArea   jTextArea2 = null;			// Display the target schema
	private JTabbedPane jTabbedPane1 = null;		// Tabs for Displaying the schemas, pathway
	private JButton exitButton = null;				// "Exit" button
	private JTable transfStepTable = null;			// Display the Transformation Pathway 
	private JLabel jLabel = null;					// The "Source Schema"
	private JTextField sName = null;				// Source schema name
	private JLabel jLabel1 = null;					// The "Target Schema"
	private JTextField tName = null;				// Target schema name
	private JButton chkSchButton = null;			// The button for checking Input Schemas
	
	private JTextField chkSchResult = null;			// The result of checking Input Schema
	private JPanel jPanel = null;					// JPanel for "Check Input Schemas"
	private JButton dltButton = null; 				// DLT button
	private JLabel jLabel3 = null;	
	private JButton chkTDButton = null;				// Check Input Tracing Data Button
	private JTextField chkTDResult = null;			// The result of checking Input Tracing Data	
	private ButtonGroup tdButtonGroup = null;		// JButtonGroup containing rButton, aButton, bButton,
													//           cButton, dButton
	
	private static final String newline = "\n";		// Newline symbol for display
	
	private Schema   sSchema;						// Source Schema, input by user	
	private Schema   tSchema;						// Target Schema, input by user
	private String[] objIntSchema;					// Object in target Schema
	private DataLineageTracing dlt;					// DLT object
	private Lineage lp;								// Store th input Tracing Data
	private boolean isVirtualTarget = false;		// isVirtualTarget = false: the target schema is not global schema
													//                   true:  the target schema is global schema 
	private JComboBox objInTargetCBox = null;		// JComboBox for keeping object in the target schema
	
	/**
	 * This method initializes dltIniButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDltIniButton() {
		if (dltIniButton == null) {
			try {
				dltIniButton = new JButton();
				dltIniButton.setBounds(38, 148, 192, 25);
				dltIniButton.setText("DLT Initialization");
				dltIniButton.setEnabled(false);
				dltIniButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						try { // Get source schema and contruct pathway between source and target schemas

							// DataLineageTracing is built before anything is displayed. If its
							// constructor throws, the tabs and combo box stay as the Check Input
							// Schemas handler left them, and the error text is shown.
							dlt = new DataLineageTracing(sSchema, tSchema);
							
							// Displaying the Source Schema in first tab of jTabbedPane
            			    SchemaObject[] so1 = sSchema.getSchemaObjects();

                            // Display the Source Schema
                			jTextArea1.append("Schema name: "+ sSchema.getName()+"\n"+"\n");
                            // The text areas and combo box are only appended to here. Only the
                            // Check Input Schemas handler clears them, so initializing again
                            // without re-checking lists the objects a second time.
                            for(int i=0;i<so1.length;i++){// Printing source schema
                            	jTextArea1.append(so1[i].toString()+"\n");
                            } 
                            
                            // Displaying the Target Schema in second tab of jTabbedPane	
            			    SchemaObject[] so2 = tSchema.getSchemaObjects();

                            // Display the Target Schema
                            objIntSchema = new String[so2.length];
                            jTextArea2.append("Schema name: "+ tSchema.getName()+"\n"+"\n");
                            for(int i=0;i<so2.length;i++){// Printing target schema
                                objIntSchema[i] = so2[i].toString();
                            	jTextArea2.append(objIntSchema[i]+"\n");
                                // Put the object to the Selected JComboBox
                            	String tmpStr = so2[i].getConstruct().getName();
                            	// Constructs whose name contains "key" in any letter case appear
                            	// in the Target Schema tab but are not offered in the combo box.
                            	// objIntSchema still holds every target object.
                            	if(tmpStr.toLowerCase().indexOf("key") < 0){// Exclude Key and UnKey constructs
                            		objInTargetCBox.addItem(objIntSchema[i]);
                            	} 
                            } 

                            objInTargetCBox.setEnabled(true);
                            
        				    // Get the transformation steps and String the result to the String[][] data[][].
        				    // It contains the step number, action, result and query
        					ArrayList tPath = dlt.getTransformationSteps();
        					String[] columnNames = {"Step", "Action", "Result", "Query"};
        					// One row per transformation step; an empty pathway gives an empty
        					// table.
        					String[][] data = new String[tPath.size()][4];        					
        					for(int i=0; i<tPath.size(); i++){
        						TransfStep ts = (TransfStep)tPath.get(i);
        						// Steps are numbered from zero: a three-step pathway shows "step
        						// 0" to "step 2".
        						String[] step ={"step "+i, ts.getAction(), ts.getResult(), ts.getQuery()};
        						data[i] = step;
        					} // for
        					
        					// Display the Transformation Pathway
        					transfStepTable = new JTable(data, columnNames);
        					jScrollPane3.setViewportView(transfStepTable);
        					
        					// These buttons need dlt, so they become usable only after a
        					// successful initialization.
        					chkTDButton.setEnabled(true);
        					showExtentButton.setEnabled(true);
        					dltIniTextField.setForeground(Color.BLUE);
        					dltIniTextField.setText("DLT initialization is OK, please go on!");
        					
						} // try
					    catch (Exception eI){
					    	dltIniTextField.setForeground(Color.RED);
					    	dltIniTextField.setText("DLT initialization is worng!");
						} // catch
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return dltIniButton;
	}

	/**
	 * This method initializes jTextArea1	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getJTextArea1() {
		if (jTextArea1 == null) {
			try {
				jTextArea1 = new JTextArea();
				jTextArea1.setEditable(false);
			} catch (Throwable e) {
			}
		}
		return jTextArea1;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1() {
		if (jScrollPane1 == null) {
			try {
				jScrollPane1 = new JScrollPane();
				jScrollPane1.setViewportView(getJTextArea1());
			} catch (Throwable e) {
			}
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jScrollPane2	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane2() {
		if (jScrollPane2 == null) {
			try {
				jScrollPane2 = new JScrollPane();
				jScrollPane2.setViewportView(getJTextArea2());
			} catch (Throwable e) {
			}
		}
		return jScrollPane2;
	}

	/**
	 * This method initializes jScrollPane3	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane3() {
		if (jScrollPane3 == null) {
			try {
				jScrollPane3 = new JScrollPane();
				jScrollPane3.setViewportView(getTransfStepTable());
				jScrollPane3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				jScrollPane3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			} catch (Throwable e) {
			}
		}
		return jScrollPane3;
	}

	/**
	 * This method initializes jTextArea2	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getJTextArea2() {
		if (jTextArea2 == null) {
			try {
				jTextArea2 = new JTextArea();
				jTextArea2.setEditable(false);
			} catch (Throwable e) {
			}
		}
		return jTextArea2;
	}

	/**
	 * This method initializes jTabbedPane1	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getJTabbedPane1() {
		if (jTabbedPane1 == null) {
			try {
				jTabbedPane1 = new JTabbedPane();
				jTabbedPane1.setBounds(19, 182, 816, 200);
				jTabbedPane1.setBorder(BorderFactory.createTitledBorder("Displaying AutoMed MetaData"));
				jTabbedPane1.addTab("Source Schema", null, getJScrollPane1(), null);
				jTabbedPane1.addTab("Target Schema", null, getJScrollPane2(), null);
				jTabbedPane1.addTab("Transformation Pathway", null, getJScrollPane3(), null);
				jTabbedPane1.addTab("Extent of Selected Construct", null, getJScrollPane4(), null);
			} catch (Throwable e) {
			}
		}
		return jTabbedPane1;
	}

	/**
	 * This method initializes exitButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getExitButton() {
		if (exitButton == null) {
			try {
				exitButton = new JButton();
				exitButton.setText("Exit");
				exitButton.setBounds(712, 61, 96, 26);
				exitButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						System.exit(0);
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return exitButton;
	}

	/**
	 * This method initializes transfStepTable	
	 * 	
	 * @return JTable	
	 */
	private JTable getTransfStepTable() {
		if (transfStepTable == null) {
			try {
				transfStepTable = new JTable();
			} catch (Throwable e) {
			}
		}
		return transfStepTable;
	}

	/**
	 * This method initializes sName	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getSName() {
		if (sName == null) {
			try {
				sName = new JTextField();
				sName.setBounds(174, 14, 189, 26);
				sName.setText("rel_ld");
			} catch (Throwable e) {
			}
		}
		return sName;
	}

	/**
	 * This method initializes tName	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getTName() {
		if (tName == null) {
			try {
				tName = new JTextField();
				tName.setBounds(174, 43, 189, 26);
				tName.setText("rel_gd");
			} catch (Throwable e) {
			}
		}
		return tName;
	}

	/**
	 * This method initializes chkSchButton	
	 * 	
	 * @return JButton	
	 */
	private JButton getChkSchButton() {
		if (chkSchButton == null) {
			try {
				chkSchButton = new JButton();
				chkSchButton.setText("Check Input Schemas");
				chkSchButton.setBounds(20, 82, 193, 26);
				chkSchButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						String schName = "";
						try{						
							// Initialisng all state
							chkSchResult.setText("");
							// Everything after the schema check is reset first, so results from an
							// earlier run never sit beside newly entered schema names. DLT
							// Initialization stays disabled until both schemas pass.
							dltIniButton.setEnabled(false);
							dltIniTextField.setText("");
							jTextArea1.setText("");
							jTextArea2.setText("");
							objInTargetCBox.removeAllItems();
							chkTDButton.setEnabled(false);
							chkTDResult.setText("");
							dltButton.setEnabled(false);
							dltTextField.setText("");
							jScrollPane3.setViewportView(null);
							jScrollPane4.setViewportView(null);
							jScrollPane.setViewportView(null);
							
							// Reading Source Schema Name
							schName = sName.getText().trim();
							// Both names are trimmed, so a name of only spaces counts as empty.
							if (schName.equals("") || tName.getText().trim().equals("")){ 
								// Empty schema name
	        					chkSchResult.setForeground(Color.RED);
	        					chkSchResult.setText("Schema Name CANNOT be empty!");
							} else {	
								// An unknown name makes this throw. The catch below reports
								// schName, which holds the source name until it is reassigned to
								// the target name further down, so the message names the schema
								// that failed.
								sSchema = Schema.getSchema(schName);
								
								// Check sSchema is materialised or not
								if (!Schema.exists(schName + "_src")){ // Invalid or virtual sSchema
	        						chkSchResult.setForeground(Color.RED);
	        						chkSchResult.setText("Schema "+ schName + " is NOT materialised! " +
	        								"DLT is UNAVALIABLE!");
	        						return;
								}
								
								schName = tName.getText().trim();
								// Reading target schema name
								tSchema = Schema.getSchema(schName);	
								// If the Target Schema is materialised, then sign "_src" is existed
								if (Schema.exists(schName + "_src")) {
								    // Check tSchema is Global Schema or not 
									isVirtualTarget = false;
								} 
								else {
									// A target with no "_src" companion is treated as virtual.
									// This flag goes into every Lineage built from the tracing
									// data.
									isVirtualTarget = true;
								} // else
								
	        					chkSchResult.setForeground(Color.BLUE);
	        					chkSchResult.setText("Checking Schemas OK! Please go on.");
								dltIniButton.setEnabled(true);
							} // else
						} // try
						catch (Exception e1) {
							chkSchResult.setForeground(Color.RED);
							chkSchResult.setText("Schema "+ schName + " does NOT exist!");
						} // catch 
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return chkSchButton;
	}

	/**
	 * This method initializes chkSchResult	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getChkSchResult() {
		if (chkSchResult == null) {
			try {
				chkSchResult = new JTextField();
				chkSchResult.setEditable(false);
				chkSchResult.setBounds(248, 82, 387, 26);
			} catch (Throwable e) {
			}
		}
		return chkSchResult;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			try {
				jPanel = new JPanel();
				jPanel.setLayout(null);
				jPanel.setBounds(19, 8, 649, 125);
				jPanel.setBorder(BorderFactory.createTitledBorder("Inpute & Check Schemas"));
				jPanel.add(getSName(), null);
				jPanel.add(getTName(), null);
				// jLabel and jLabel1 are created in getJContentPane, which must run before this
				// panel is built.
				jPanel.add(jLabel, null);
				jPanel.add(jLabel1, null);
				jPanel.add(getChkSchButton(), null);
				jPanel.add(getChkSchResult(), null);
			} catch (Throwable e) {
			}
		}
		return jPanel;
	}

	/**
	 * This method initializes dltButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDltButton() {
		if (dltButton == null) {
			try {
				dltButton = new JButton();
				dltButton.setBounds(37, 605, 192, 25);
				dltButton.setText("Data Lineage Tracing");
				dltButton.setEnabled(false);
				dltButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
					    // Get data lineage of the checked tracing data
						ArrayList dl = new ArrayList();
				        
				        try{
				        	// dlt and lp come from the last successful initialization and
				        	// tracing-data check. This button is enabled only after both.
				        	dl = dlt.getDataLineageOf(lp);                         	        	
				        	
        					String[] columnNames = {"Construct","Lineage Data"};
        					String[][] data = new String[dl.size()][2];        					
        					for(int i=0; i<dl.size(); i++){
        						Lineage tlp = (Lineage)dl.get(i);
        						// The lineage data is converted back to text with fromASG for
        						// display.
        						String[] step ={tlp.getConstruct(), ASG.fromASG(tlp.getLinegeData())};
        						data[i] = step;
        					} // for
        					
        					// Display the data lineage
        					dataLineageTable = new JTable(data, columnNames);
        					jScrollPane.setViewportView(dataLineageTable);
				        	
				        	
				        	dltTextField.setForeground(Color.BLUE);
				        	dltTextField.setText("The DLT process was successful!");
			        	}
				        catch(Exception e1){
				        	
				        	dltTextField.setForeground(Color.RED);
				        	dltTextField.setText("The DLT process is failed, please check the input tracing data and try again.");
				        }	
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return dltButton;
	}

	/**
	 * This method initializes chkTDButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getChkTDButton() {
		if (chkTDButton == null) {
			try {
				chkTDButton = new JButton();
				chkTDButton.setBounds(38, 576, 190, 25);
				chkTDButton.setText("Check Input Tracing Data");
				chkTDButton.setEnabled(false);
				chkTDButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						boolean isDLTok = false; // Default: incorrect inputs
						// lp is cleared before parsing, so a failed check leaves no Lineage from
						// an earlier check.
						lp = null;
						String tCon = (String)objInTargetCBox.getSelectedItem();
						
						// selectedButtonNum stays 0 until a radio button has been selected, and 0
						// falls to the default case.
						switch(selectedButtonNum){
							case 1:{
								// Real data
								String tData = rdTextField.getText().trim();
								// The text is trimmed first, so whitespace-only input is rejected
								// as empty.
								if ((tData == null) || tData.equals("")){
		        					chkTDResult.setForeground(Color.RED);
		        					chkTDResult.setText("The tracing data CANNOT be empty, input again!");
								}
								else{	        					
									try{ // Try to parse tData, if something is wrong in the 
										 // syntax, it can be know here!
										lp = new Lineage(new ASG(tData),
												tCon, 
												null, //String[] consArray 
												null, //String eleStr
												false, //isVirtual
												isVirtualTarget
												);
		            					isDLTok = true;
			        					chkTDResult.setForeground(Color.BLUE);
			        					chkTDResult.setText("The tracing data is "+ tData + 
			        							", please go on!");
									} // try
									catch (Exception e1){
			        					chkTDResult.setForeground(Color.RED);
			        					chkTDResult.setText("The syntax of the tracing data is WRONG, input again!");
									} // catch	
								} // else
								break;
							} // case 1
							
							case 2:{
								// $V
								try{
									lp = new Lineage(new ASG("$V"),
											tCon, 
											null, //String[] consArray
											null, //String eleStr
											true, //Virtual = true: $V
											isVirtualTarget
											);
		            				isDLTok = true;
		        					chkTDResult.setForeground(Color.BLUE);
		        					chkTDResult.setText("The tracing data is all data in "+ tCon + 
	        								", please go on!");
		        					
								} // try
								catch (Exception e1){
		        					chkTDResult.setForeground(Color.RED);
		        					chkTDResult.setText("Something wrong with $V input, try again!");
								} // catch
								break;
							} // case 2
							
							case 3:{
								// $Vc 
								String eStr = vcStrTextField.getText().trim();
								// The constraints are wrapped in brackets so a comma-separated
								// list parses as one list. "((=)x 5), ((>)y 7)" is parsed as
								// "[((=)x 5), ((>)y 7)]".
								String cons = "[" + vcConTextField.getText().trim() + "]";
								
								try{ // Try to parse eStr and cons, if something is 
									// wrong in the syntax, it can be know here!
									new ASG(eStr);
									ASG consASG = new ASG(cons);
								
									// Convert the Constraint cell array to String array
									ArrayList consAList = Tools4DW.getArray4List(consASG);
									// Each element of the parsed list is turned back into its text
									// form, one array entry per element.
									int consSize = consAList.size();
									String[] consArray = new String[consSize];
									for (int i=0; i<consSize; i++){
										consArray[i] = ASG.fromASG((Cell)consAList.get(i));
									} // for
									
									lp = new Lineage(
											new ASG("$Vc"),
											tCon, 
											consArray, // constraintArray
											eStr, // EleStr
											true, // Virtual = true, $Vc
											isVirtualTarget
											);
		            				isDLTok = true;
		        					chkTDResult.setForeground(Color.BLUE);
		        					chkTDResult.setText("The tracing data is all data in "+ tCon + 
	        								" with constraints, "+ eStr + ":" + cons +
	        								", go on!");
								} // try
								catch (Exception e1){
		        					chkTDResult.setForeground(Color.RED);
		        					chkTDResult.setText("The syntax of EleStr or Constraints is wrong, try again!");
								} // catch								
								break;
							} // case 3
							
							case 4:{
								// {a,$V} a is a String
								String theA = aVaTextField.getText().trim();
								
								try{ // Try to parse theA, if something is 
									// wrong in the syntax, it can be know here!
									Cell theARoot = new ASG(theA).root();
									
									// Replace the placeholder "a" with the input item
									ASG lpData = new ASG("{a,$V}");
									// The template is parsed so the tuple shape comes from the
									// parser. Only the placeholder "a" is replaced by the parsed
									// user item, so theA may be any expression the parser accepts.
									lpData.root().l().set_r(theARoot);
									lp = new Lineage(lpData, 
													tCon,
													null, //String String[] conArray
													null, // String String eleStr  
													true, //isVirtual: true - {a,$V}
													isVirtualTarget);
		            				isDLTok = true;
		        					chkTDResult.setForeground(Color.BLUE);
		        					chkTDResult.setText("The tracing data is a 2-item tuple in "+ tCon + ", ie. " +
		        							"{" + theA + ",$V}"+". Go on!");
								} // try
								catch (Exception e1){
		        					chkTDResult.setForeground(Color.RED);
		        					chkTDResult.setText("The syntax of the input data is wrong, try again!");
								} // catch	
								break;
							} // case 4
							
							case 5:{
								// {a,$Vc} a is a String
								String theA = aVcaTextField.getText().trim();
								String eStr = aVcStrTextField.getText().trim();
								String cons = "[" + aVcConTextField.getText().trim() + "]";
								
								try{ // Try to parse eStr and cons, if something is 
									// wrong in the syntax, it can be know here!
									new ASG(eStr);
									// EleStr, the constraints and theA are all parsed inside this
									// one try, so a syntax error in any of them reaches the same
									// catch.
									ASG consASG = new ASG(cons);
								
									// Convert the Constraint cell array to String array
									ArrayList consAList = Tools4DW.getArray4List(consASG);
									int consSize = consAList.size();
									String[] consArray = new String[consSize];
									for (int i=0; i<consSize; i++){
										consArray[i] = ASG.fromASG((Cell)consAList.get(i));
									} // for
									
									Cell theARoot = new ASG(theA).root();
									
									// Replace the placeholder "a" with the input item
									ASG lpData = new ASG("{a,$Vc}");
									// Same placeholder substitution as for {a,$V}.
									lpData.root().l().set_r(theARoot);
									lp = new Lineage(lpData, 
											tCon,
											consArray, // constraintArray
											eStr, // EleStr
											true, // Virtual = true,{a,$Vc}
											isVirtualTarget);
		            				isDLTok = true;
		        					chkTDResult.setForeground(Color.BLUE);
		        					chkTDResult.setText("The tracing data is a 2-item tuple in "+ tCon + ", ie. " +
		        							"{" + theA + ",$Vc}_"+ eStr + ":" + cons +". Go on!");
								} // try
								catch (Exception e1){
		        					chkTDResult.setForeground(Color.RED);
		        					chkTDResult.setText("The syntax of the input data, EleStr or Constraints is wrong, try again!");
								} // catch								
								break;
							} // case 5
							default:{
			        			// Nothing input
			        			chkTDResult.setForeground(Color.RED);
			        			chkTDResult.setText("Please inpute a tracing data!");
								break;
							} // case default
						} // switch
										
						// The DLT button is enabled only when a Lineage was built; lp then holds
						// it for the DLT handler.
						if (isDLTok) // Enable the DLT button
							dltButton.setEnabled(true);	
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return chkTDButton;
	}

	/**
	 * This method initializes chkTDResult	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getChkTDResult() {
		if (chkTDResult == null) {
			try {
				chkTDResult = new JTextField();
				chkTDResult.setBounds(249, 576, 565, 25);
				chkTDResult.setEditable(false);
			} catch (Throwable e) {
			}
		}
		return chkTDResult;
	}

	/**
	 * This method initializes objInTargetCBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getObjInTargetCBox() {
		if (objInTargetCBox == null) {
			try {
				objInTargetCBox = new JComboBox();
				objInTargetCBox.setBounds(270, 397, 359, 27);
				objInTargetCBox.setEnabled(false);
				objInTargetCBox.addItemListener(new java.awt.event.ItemListener() {
					public void itemStateChanged(java.awt.event.ItemEvent e) {
						// A new target object falls back to Real Data and clears the extent view,
						// so a value or extent from the old object is not reused. Swing also fires
						// this listener when items are added or removed by code, e.g. the first
						// addItem during DLT initialization. It fires once for each of the
						// deselect and select events of a change. If Real Data is already
						// selected, doClick changes nothing and its item listener does not run.
						rButton.doClick();
						jScrollPane4.setViewportView(null);
						// Show Extent is disabled after each display and enabled again here, so
						// the extent is fetched again only after the selection changes.
						showExtentButton.setEnabled(true);
						rdTextField.setText("");
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return objInTargetCBox;
	}

	/**
	 * The radio buttons are created with the frame, so initialize can attach listeners before the
	 * content pane exists.
	 */
	private JRadioButton rButton = new JRadioButton("Real Data");
	private JRadioButton aButton = new JRadioButton("$V");
	private JRadioButton bButton = new JRadioButton("$Vc");
	private JRadioButton cButton = new JRadioButton("{a,$V}");
	private JRadioButton dButton = new JRadioButton("{a,$Vc}");
	/**
	 * 0 means no tracing data kind has been selected yet.
	 */
	private int selectedButtonNum;			// The selected button number 
											// 1: rButton, 2: aButton, 3: bButton
											// 4: cButton, 5: dButton
	private JPanel tdInputPanel = null;
	private JTextField rdTextField = null;

	private JLabel jLabel4 = null;

	private JTextField vcStrTextField = null;

	private JLabel jLabel5 = null;

	private JTextField vcConTextField = null;

	private JLabel jLabel6 = null;

	private JLabel jLabel7 = null;

	private JTextField aVaTextField = null;

	private JLabel jLabel8 = null;

	private JTextField aVcaTextField = null;

	private JLabel jLabel9 = null;

	private JTextField aVcStrTextField = null;

	private JLabel jLabel10 = null;

	private JTextField aVcConTextField = null;

	private JLabel jLabel2 = null;

	private JTextField dltIniTextField = null;

	private JTable dataLineageTable = null;

	private JScrollPane jScrollPane = null;

	private JTextField dltTextField = null;

	private JTable extentTable = null;

	private JScrollPane jScrollPane4 = null;

	private JButton showExtentButton = null;

	/**
	 * Init the button group
	 * rButton, aButton, bButton, cButton, dButton
	 */
	private void setButtonGroup() {
		if (tdButtonGroup == null) {
			tdButtonGroup = new ButtonGroup();
			tdButtonGroup.add(rButton);
			tdButtonGroup.add(aButton);
			tdButtonGroup.add(bButton);
			tdButtonGroup.add(cButton);
			tdButtonGroup.add(dButton);
		} // if
	}
	
	/**
	 * This method initializes tdInputPanel	
	 * 	
	 * @return JPanel	
	 */
	private JPanel getTdInputPanel() {
		if (tdInputPanel == null) {
			try {
				jLabel2 = new JLabel();
				jLabel10 = new JLabel();
				jLabel9 = new JLabel();
				jLabel8 = new JLabel();
				jLabel7 = new JLabel();
				jLabel6 = new JLabel();
				jLabel5 = new JLabel();
				jLabel4 = new JLabel();
				tdInputPanel = new JPanel();
				tdInputPanel.setLayout(null);
				tdInputPanel.setBounds(19, 431, 816, 140);
				tdInputPanel.setBorder(BorderFactory.createTitledBorder("InPut Tracing Date"));
				
				jLabel4.setBounds(92, 70, 133, 22);
				jLabel4.setText("EleStr (eg. \"x\",\"{x,y}\"):");
				jLabel5.setBounds(339, 70, 254, 22);
				jLabel5.setText("Constraints (eg. \"(=)x 5\", \"((=)x 5), ((>)y 7)\"):");
				jLabel6.setBounds(92, 48, 418, 22);
				jLabel6.setText("(Expressing the tracing data is all data In the target schema object )");
				jLabel7.setBounds(92, 92, 67, 22);
				jLabel7.setText("Data \"a\" is");
				jLabel8.setBounds(92, 114, 67, 22);
				jLabel8.setText("Data \"a\" is");
				jLabel9.setBounds(341, 114, 53, 22);
				jLabel9.setText("EleStr=");
				jLabel10.setBounds(512, 114, 78, 22);
				jLabel10.setText("Constraints=");
				jLabel2.setBounds(340, 92, 455, 22);
				jLabel2.setText("(The tracing data is a 2-item tuple with the 1st item fixed, input the 1st item.)");
				tdInputPanel.add(rButton, null);
				tdInputPanel.add(aButton, null);
				tdInputPanel.add(bButton, null);
				tdInputPanel.add(cButton, null);
				tdInputPanel.add(dButton, null);
				tdInputPanel.add(getRdTextField(), null);
				tdInputPanel.add(jLabel4, null);
				tdInputPanel.add(getVcStrTextField(), null);
				tdInputPanel.add(jLabel5, null);
				tdInputPanel.add(getVcConTextField(), null);
				tdInputPanel.add(jLabel6, null);
				tdInputPanel.add(jLabel7, null);
				tdInputPanel.add(getAVaTextField(), null);
				tdInputPanel.add(jLabel8, null);
				tdInputPanel.add(getAVcaTextField(), null);
				tdInputPanel.add(jLabel9, null);
				tdInputPanel.add(getAVcStrTextField(), null);
				tdInputPanel.add(jLabel10, null);
				tdInputPanel.add(getAVcConTextField(), null);
				tdInputPanel.add(jLabel2, null);
			} catch (Throwable e) {
			}
		}
		return tdInputPanel;
	}
	
	// Sets up the radio buttons with their listeners and builds the frame
	private void initialize() {
		rButton.setText("Real Data");
		rButton.setBounds(5, 26, 81, 22);
		aButton.setText("$V");
		aButton.setBounds(5, 48, 81, 22);
		bButton.setText("$Vc");
		bButton.setBounds(5, 70, 81, 22);
		cButton.setText("{a,$V}");
		cButton.setBounds(5, 92, 81, 22);
		dButton.setText("{a,$Vc}");
		dButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				// Same toggle rule as Real Data: the three {a,$Vc} fields are editable only while
				// this button is selected, and are emptied when it is deselected.
				if ( aVcaTextField.isEditable() ){
					aVcaTextField.setEditable(false);
					aVcStrTextField.setEditable(false);
					aVcConTextField.setEditable(false);
					aVcaTextField.setText("");
					aVcStrTextField.setText("");
					aVcConTextField.setText("");				
				} // if
				else {
					aVcaTextField.setEditable(true);
					aVcStrTextField.setEditable(true);
					aVcConTextField.setEditable(true);
					
					selectedButtonNum = 5;
					
					// Reset all state
					chkTDResult.setText("");
					dltButton.setEnabled(false);
					dltTextField.setText("");							
				} // else
			} // itemStateChanged()
		});
		// $V has no input field to toggle, so an action listener is enough. It fires on a user
		// click or doClick, not on deselection.
		aButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				selectedButtonNum = 2;
				
				// Reset all state
				chkTDResult.setText("");
				dltButton.setEnabled(false);
				dltTextField.setText("");
			} // action
		});
		cButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				// Same toggle rule: aVaTextField is editable only while {a,$V} is selected, and is
				// emptied on deselection.
				if ( aVaTextField.isEditable() ){
					aVaTextField.setEditable(false);					
					aVaTextField.setText("");				
				}
				else {
					aVaTextField.setEditable(true);
					
					selectedButtonNum = 4;
					
					// Reset all state
					chkTDResult.setText("");
					dltButton.setEnabled(false);
					dltTextField.setText("");						
				} // else
			} // itemStateChanged()
		});
		bButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				// Same toggle rule for the two $Vc fields.
				if ( vcStrTextField.isEditable() ){
					vcStrTextField.setEditable(false);
					vcStrTextField.setText("");
					
					vcConTextField.setEditable(false);
					vcConTextField.setText("");					
				} // if
				else {
					vcStrTextField.setEditable(true);	
					vcConTextField.setEditable(true);
					
					selectedButtonNum = 3;
					
					//Reset all state
					chkTDResult.setText("");
					dltButton.setEnabled(false);
					dltTextField.setText("");							
				} // else
			} // action
		});
		rButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				// This listener runs for both SELECTED and DESELECTED events. It toggles on the
				// field's current editability instead of reading e.getStateChange(). The field
				// starts non-editable and the ButtonGroup alternates select and deselect, so the
				// field is editable exactly while Real Data is selected. Setting its editability
				// anywhere else would break that pairing.
				if ( rdTextField.isEditable() ){
					rdTextField.setEditable(false);
					rdTextField.setText("");					
				} // if
				else {
					rdTextField.setEditable(true);					
					selectedButtonNum = 1;
					
					//Reset all state
					chkTDResult.setText("");
					dltButton.setEnabled(false);
					dltTextField.setText("");							
				} // else
			} // itemStateChanged()
		});
		dButton.setBounds(5, 114, 81, 22);
		this.setSize(872, 849);
		// The content pane is built last. The listeners registered above use components created in
		// it, but they run only on events, after construction.
		this.setContentPane(getJContentPane());
		this.setTitle("AutoMed: Data Lineage Tracing Demo");
	}
	
	/**
	 * This method initializes rdTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getRdTextField() {
		if (rdTextField == null) {
			try {
				rdTextField = new JTextField();
				rdTextField.setBounds(92, 26, 703, 22);
				rdTextField.setEditable(false);
				rdTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Any caret movement, including one caused by setText in code, makes the last
					// check void. The result text is cleared, and DLT must be enabled again
					// through Check Input Tracing Data.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return rdTextField;
	}

	/**
	 * This method initializes vcStrTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getVcStrTextField() {
		if (vcStrTextField == null) {
			try {
				vcStrTextField = new JTextField();
				vcStrTextField.setBounds(225, 70, 114, 22);
				vcStrTextField.setEditable(false);
				vcStrTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same as the real data field: any caret change clears the check result and
					// disables DLT.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return vcStrTextField;
	}

	/**
	 * This method initializes vcConTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getVcConTextField() {
		if (vcConTextField == null) {
			try {
				vcConTextField = new JTextField();
				vcConTextField.setBounds(593, 70, 202, 22);
				vcConTextField.setEditable(false);
				vcConTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same invalidation on any caret change.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return vcConTextField;
	}

	/**
	 * This method initializes aVaTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getAVaTextField() {
		if (aVaTextField == null) {
			try {
				aVaTextField = new JTextField();
				aVaTextField.setBounds(161, 92, 178, 22);
				aVaTextField.setEditable(false);
				aVaTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same invalidation on any caret change.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return aVaTextField;
	}

	/**
	 * This method initializes aVcaTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getAVcaTextField() {
		if (aVcaTextField == null) {
			try {
				aVcaTextField = new JTextField();
				aVcaTextField.setBounds(161, 114, 178, 22);
				aVcaTextField.setEditable(false);
				aVcaTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same invalidation on any caret change.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return aVcaTextField;
	}

	/**
	 * This method initializes aVcStrTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getAVcStrTextField() {
		if (aVcStrTextField == null) {
			try {
				aVcStrTextField = new JTextField();
				aVcStrTextField.setBounds(396, 114, 114, 22);
				aVcStrTextField.setEditable(false);
				aVcStrTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same invalidation on any caret change.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return aVcStrTextField;
	}

	/**
	 * This method initializes aVcConTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getAVcConTextField() {
		if (aVcConTextField == null) {
			try {
				aVcConTextField = new JTextField();
				aVcConTextField.setBounds(592, 114, 204, 22);
				aVcConTextField.setEditable(false);
				aVcConTextField.addCaretListener(new javax.swing.event.CaretListener() {
					// Same invalidation on any caret change.
					public void caretUpdate(javax.swing.event.CaretEvent e) {
						// Reset all state
						chkTDResult.setText("");
						dltButton.setEnabled(false);
						dltTextField.setText("");						
						
					} // caretUpdate
				});
			} catch (Throwable e) {
			}
		}
		return aVcConTextField;
	}

	/**
	 * This method initializes dltIniTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getDltIniTextField() {
		if (dltIniTextField == null) {
			try {
				dltIniTextField = new JTextField();
				dltIniTextField.setBounds(266, 148, 387, 25);
				dltIniTextField.setEditable(false);
			} catch (Throwable e) {
			}
		}
		return dltIniTextField;
	}

	/**
	 * This method initializes dataLineageTable	
	 * 	
	 * @return JTable	
	 */
	private JTable getDataLineageTable() {
		if (dataLineageTable == null) {
			try {
				dataLineageTable = new JTable();
				dataLineageTable.setAutoscrolls(true);
			} catch (Throwable e) {
			}
		}
		return dataLineageTable;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			try {
				jScrollPane = new JScrollPane();
				jScrollPane.setBounds(19, 635, 816, 166);
				jScrollPane.setBorder(BorderFactory.createTitledBorder("The Result of Data Lineage"));
				jScrollPane.setViewportView(getDataLineageTable());
			} catch (Throwable e) {
			}
		}
		return jScrollPane;
	}

	/**
	 * This method initializes dltTextField	
	 * 	
	 * @return JTextField	
	 */
	private JTextField getDltTextField() {
		if (dltTextField == null) {
			try {
				dltTextField = new JTextField();
				dltTextField.setBounds(249, 605, 565, 25);
				dltTextField.setEditable(false);
			} catch (Throwable e) {
			}
		}
		return dltTextField;
	}

	/**
	 * This method initializes extentTable	
	 * 	
	 * @return JTable	
	 */
	private JTable getExtentTable() {
		if (extentTable == null) {
			try {
				extentTable = new JTable();
				extentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			} catch (Throwable e) {
			}
		}
		return extentTable;
	}

	/**
	 * This method initializes jScrollPane4	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane4() {
		if (jScrollPane4 == null) {
			try {
				jScrollPane4 = new JScrollPane();
				jScrollPane4.setViewportView(getExtentTable());
			} catch (Throwable e) {
			}
		}
		return jScrollPane4;
	}

	/**
	 * This method initializes showExtentButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getShowExtentButton() {
		if (showExtentButton == null) {
			try {
				showExtentButton = new JButton();
				showExtentButton.setBounds(651, 397, 163, 27);
				showExtentButton.setText("Show Extent");
				showExtentButton.setEnabled(false);
				showExtentButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// The selected item is the toString text of a target schema object,
						// trimmed before the extent lookup.
						String objName = ((String)objInTargetCBox.getSelectedItem()).trim();
						try {
							ASG objExt = dlt.getExtentOf(objName);
							ArrayList objExtAry = Tools4DW.getArray4List(objExt);
							String[] columnNames = {"Extent"};
							String[][] data = new String[objExtAry.size()][1];
							for(int i=0; i<objExtAry.size(); i++){
								data[i] = new String[]{ASG.fromASG((Cell)objExtAry.get(i))};							
							} // for
		        					
		        			// Build the extent table; a selected value is copied into the real data field
		        			extentTable = new JTable(data, columnNames);
		        			extentTable.addMouseListener(new MouseAdapter() {
		        				public void mouseClicked(MouseEvent e) {
		        					// A selected cell is copied into the real data field only
		        					// while Real Data is selected, since only then is the field
		        					// editable. The setText triggers that field's caret listener,
		        					// which clears any earlier check result.
		        					if(rdTextField.isEditable()){
		        						rdTextField.setForeground(Color.BLUE);
		        						rdTextField.setText((String)extentTable.getValueAt(extentTable.getSelectedRow(), extentTable.getSelectedColumn()));		        			
		        					}//if
		        				} // mouseClicked()
		        			});
		        			
		        			extentTable.addKeyListener(new KeyAdapter(){
		        				public void keyReleased(KeyEvent e) {
		        					// Keyboard navigation copies the selected cell as well, under
		        					// the same rule as a mouse click.
		        					if(rdTextField.isEditable()){
		        						rdTextField.setForeground(Color.BLUE);
		        						rdTextField.setText((String)extentTable.getValueAt(extentTable.getSelectedRow(), extentTable.getSelectedColumn()));		        			
		        					}//if
		        				} // keyReleased()
		        			});
		        			
		        			// Display the Extent
		        			jScrollPane4.setViewportView(extentTable);
		        			// Stays disabled until another target object is selected.
		        			showExtentButton.setEnabled(false);
		        			

						} // try
						catch (Exception e1) {
							// Errors here are only printed to the console, and the extent tab
							// keeps its previous content.
							e1.printStackTrace();
						} // catch
					} // action
				});
			} catch (Throwable e) {
			}
		}
		return showExtentButton;
	}
	


	/* Main method */
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		dltInterface mainGUI = new dltInterface();
		// Closing the window ends the program, as the Exit button does.
		mainGUI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainGUI.setLocation(200, 100); 
		mainGUI.setVisible(true);
	}
	
	/* Constructor */
	public dltInterface(){
		initialize();
	}

	/* Constructing a GUI */ 
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// The labels must exist before getJPanel runs, because that panel adds jLabel and
			// jLabel1.
			jLabel3 = new JLabel();
			jLabel1  = new JLabel();
			jLabel   = new JLabel();
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jLabel.setText("Input Source Schema:");
			jLabel.setBounds(21, 14, 154, 26);
			jLabel1.setText("Input Target Schema:");
			jLabel1.setBounds(21, 43, 154, 26);
			jLabel3.setBounds(39, 397, 230, 27);
			jLabel3.setText("Select an Object in Target Schema:");
			jContentPane.setSize(668, 715);
			jContentPane.add(getDltIniButton(), null);
			jContentPane.add(getJTabbedPane1(), null);
			jContentPane.add(getDltButton(), null);
			jContentPane.add(getJPanel(), null);
			jContentPane.add(jLabel3, null);
			jContentPane.add(getObjInTargetCBox(), null);
			jContentPane.add(getChkTDButton(), null);
			jContentPane.add(getChkTDResult(), null);
			jContentPane.add(getTdInputPanel(), null);
			jContentPane.add(getDltIniTextField(), null);
			jContentPane.add(getExitButton(), null);
			jContentPane.add(getJScrollPane(), null);
			jContentPane.add(getDltTextField(), null);
			jContentPane.add(getShowExtentButton(), null);
			
			// The ButtonGroup makes the five radio buttons exclusive, so selecting one deselects
			// the previous one and fires its item listener. The editability toggles depend on that
			// deselect event.
			this.setButtonGroup();
			
		}

		return jContentPane;
	} // getJContentPane
	
} // Class dltInterface
