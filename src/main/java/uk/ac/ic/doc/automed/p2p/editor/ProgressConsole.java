/*
 * Shows a non-modal dialog with an animated "Executing" label and a read-only text area, and is
 * meant to run on its own thread. run shows the dialog, optionally redirects System.out into the
 * text area, and then changes the label every 300 ms until the volatile _stop flag is set. It
 * shows one of the four icons in turn, or a text spinner when the icons could not be loaded. stop
 * is called directly or when the window is closed; it sets the flag, hides the dialog and ends the
 * redirection. start only clears the flag, so run must be invoked again to resume, as main's
 * construct, thread start, work, stop sequence shows.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import uk.ac.ic.doc.automed.editor.GUITool;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * This class implements a simple GUI used to indicate that task is being processed 
 * by displaying an animation. 
 * It can be used to display a progress bar or any image indicating task execution is in progress.
 *
 */
public class ProgressConsole implements Runnable
{
	/**
	 * Volatile so the animation thread sees a stop requested from another thread.
	 */
	private volatile boolean _stop = false;
	private JLabel _lbl;
	private JTextArea _textEditor;
	private JScrollPane _scrollPane;
	private JDialog _dialog;
	private JButton _btnDetails;
	/**
	 * If true redirect System.out.println to the text area.
	 */
	private boolean _redirectLogging;
	
	/**
	 * Stays null when any icon resource is not found, because the constructor then throws
	 * NullPointerException, which is caught below.
	 */
	private ImageIcon[] _icons;
	
	/**
	 * Text spinner frames used when no icons are loaded; "|" appears twice, so the cycle has five
	 * steps.
	 */
	private static final String[] SYMBS = {"|","/","-","\\","|"};
	
	/**
	 * @param parentFrame
	 * @param redirectLogging If true redirect System.out.println to the text area.
	 */
	public ProgressConsole(JFrame parentFrame,boolean redirectLogging)
	{
		// Applies to every JDialog created afterwards, not only this one.
		JDialog.setDefaultLookAndFeelDecorated(true);

		_dialog = new JDialog(parentFrame, "Performing task...");//do not wait for disposal
		_dialog.setModal(false);
		
		_dialog.setResizable(false);
		
		JPanel panel = new JPanel(new BorderLayout());
		boolean wrapped = true;
		boolean editable = false;
		int width = 50;
		int height = 15;

		_textEditor = getTextArea("",editable,wrapped,width,height);
		
		_lbl = new JLabel();
		
		_scrollPane = new JScrollPane(_textEditor,
									 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
									 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		_scrollPane.setViewportView(_textEditor);
		_scrollPane.setVisible(true);
		
		panel.add(_lbl,BorderLayout.PAGE_START);
		panel.add(_scrollPane,BorderLayout.LINE_END);
		
		_dialog.getContentPane().add(panel);
		
		Point p = parentFrame.getLocation(); 
		// Places the dialog's corner halfway across and 80% down the parent; for a parent at
		// (100,100) of size 200x300 this gives (200,340).
		_dialog.setLocation((int)(p.getX()+parentFrame.getWidth()*0.5),
							(int)(p.getY()+parentFrame.getHeight()*0.8));
		
		// Closing the window calls stop, which ends the run loop and the logging redirection.
		_dialog.addWindowListener( new WindowAdapter() { public void windowClosing( WindowEvent e ) {stop();}});

		_dialog.pack();
		
		try
		{
			Class cls = getClass();
			
			_icons = new ImageIcon[] {
					new ImageIcon(cls.getResource("Refresh24_1.gif")),
					new ImageIcon(cls.getResource("Refresh24_2.gif")),
					new ImageIcon(cls.getResource("Refresh24_3.gif")),
					new ImageIcon(cls.getResource("Refresh24_4.gif"))
			};
		}
		catch(NullPointerException nex)
		{
			nex.printStackTrace();
		}
		
		_redirectLogging = redirectLogging;
	}
	
	protected static JTextArea getTextArea(String value, boolean editable, boolean wrapped, int width, int height)
	{
		// JTextArea takes rows before columns, so height becomes the row count and width the
		// column count.
		JTextArea textEditor = new JTextArea(value,height,width);
		textEditor.setBackground(Color.WHITE);
		textEditor.setEditable(editable);
		textEditor.setVisible(true);
		textEditor.setLineWrap(wrapped);
		textEditor.setOpaque(true);
		textEditor.setCaretPosition(0);
		return textEditor;
	}
	
	/**
	 * Recursively walks comp's containment tree, and a JMenu's menu items, detaching each
	 * AbstractButton from its parent; each child array is a copy taken before the loop, so
	 * removals do not disturb the iteration.
	 */
	public void removeButtons(Component comp, int indent) 
	{
		if(comp instanceof AbstractButton)
		{
			comp.getParent().remove(comp);
		}
		if(comp instanceof Container)
		{
			Component[] children = ((Container)comp).getComponents();
			for (int i = 0; i < children.length; i++) 
			{
				removeButtons(children[i],indent);
			}
		}
		if(comp instanceof JMenu)
		{
			Component[] children = ((JMenu)comp).getMenuComponents();
			for (int i = 0; i < children.length; i++) 
			{
				removeButtons(children[i],indent);
			}
		}
	}
	
	public void stop()
	{
		_stop = true;
		if(_dialog.isVisible())
			_dialog.setVisible(false);
		// run also stops the redirection once its loop ends, so it may be stopped twice.
		if(_redirectLogging)
			GUITool.stopRedirectSystemout(_textEditor);
	}

	public void start()
	{
		// Only clears the flag; it does not show the dialog or restart the animation.
		if(_stop)
		{
			_stop = false;
		}
	}	
	
	public void run() 
	{
		_dialog.setVisible(true);
		_lbl.setForeground(Color.BLUE);
		_lbl.setBackground(Color.WHITE);
		//append all System.out.println to _textEditor
		if(_redirectLogging)
			GUITool.redirectSystemOut(_textEditor);
		int count = 1;
		int MAX_COUNT = 999999;
		StringBuffer strbuf = new StringBuffer();
		while(!_stop)
		{
			// Wrapping keeps count from overflowing; with four icons, count 1 shows icon 1, then
			// 2, 3, 0 and so on.
			if(count >= MAX_COUNT)
				count = 0;
			if(_icons!=null)
			{
				_lbl.setText("Executing ");
				_lbl.setIcon(_icons[count%_icons.length]);
			}
			else 
				_lbl.setText("Executing "+SYMBS[count%SYMBS.length]);
			count++;
			try
			{
				// Sets the 300 ms frame interval; interrupts are ignored, so only _stop ends the
				// loop.
				Thread.sleep(300);
			}catch(InterruptedException ex){}
		}
		if(_redirectLogging)
			GUITool.stopRedirectSystemout(_textEditor);
	}	

	public void setVisible(boolean visible)
	{
		if(_dialog!=null)
			_dialog.setVisible(visible);
	}
	
	public static void main(String[] args) 
	{
		JFrame f = new JFrame("test progress console");
		f.setSize(200,300);
		f.getContentPane().add(new JLabel("Testing progress console"));
		f.setVisible(true);
		
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Debugger.setDebugLevel(10);

		ProgressConsole pc = new ProgressConsole(f,true);
		Thread pct = new Thread(pc);
		pct.start();
		
		for(int i = 0; i < 10; i++)
		{
			Logger.debug("Doing some task ...T"+i);
			try 
			{
				Thread.sleep(5000);
			} 
			catch (InterruptedException ex) 
			{
				ex.printStackTrace();
			}		
		}
		// Reached after ten 5-second steps, roughly 50 seconds.
		pc.stop();
	}

}
