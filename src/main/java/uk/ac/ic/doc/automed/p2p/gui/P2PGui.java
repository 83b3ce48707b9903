package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import uk.ac.ic.doc.automed.editor.ReportException;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Static helpers for showing messages and confirmations in the P2P GUI
 *
 */
public class P2PGui 
{
	/**
	 * One ReportException is created on first use and reused for later errors.
	 */
	static ReportException re = null;
	
	
	
	/**
	 * Method to be used to report an Exception; hands it to the ReportException and logs it
	 * @param frame
	 * @param title
	 * @param exception
	 */
	public static void error(JFrame frame, String title, Exception exception)
	{
		 
		// frame is not used here; the ReportException receives only the title and exception.
		if(re==null)
			re = new ReportException(title,exception);
		else
			re.setException(title,exception);
		Logger.error(exception);
		 
	}
	/**
	 * Use this method to show an Error Message on the screen
	 * @param frame
	 * @param title
	 * @param message
	 */
	public static void error(JFrame frame,String title,String message)
	{
		// Blocks until the user dismisses the dialog.
		JOptionPane.showMessageDialog( frame, message, title, JOptionPane.ERROR_MESSAGE );
	}
	
	/**
	 * Tell the user that an operation was successful
	 * @param frame
	 */
	public static void informSuccess(JFrame frame)
	{
		inform(frame,"Success","Operation was successful");
	}
	
	
	/**
	 * Inform user about something
	 * @param frame
	 * @param title
	 * @param message
	 */
	public static void inform(JFrame frame,String title,String message)
	{
		JOptionPane.showMessageDialog( frame, message, title, JOptionPane.INFORMATION_MESSAGE );
	}
	
	/**
	 * Ask user for confirmation
	 * @param parent
	 * @param message
	 * @return true if the user answered yes
	 */
	public static boolean confirm(Component parent,Object message)
	{
		int ans = JOptionPane.showConfirmDialog(parent,message,"Confirm",JOptionPane.YES_NO_OPTION);
		// Closing the dialog without answering counts as no.
		return ans==JOptionPane.YES_OPTION?true:false;
	}
	/**
	 * Ask user for confirmation
	 * @param message
	 * @return true if the user answered yes
	 */
	public static boolean confirm(Object message)
	{
		
		// A null parent makes Swing use its default frame for the dialog.
		return confirm(null,message);
	}
}
