package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The MenuPopUpHelper class encapsulates the logic for displaying a popup menu, eg, 
 * to show a list of operations upon the mouse released event.
 */
public class MenuPopUpHelper
{

	/**
	 * The component with which the popup menu to be associated.
	 */
	private Component host;

	/**
	 * The menu items corresponding to the operations.
	 */
	private JMenuItem[] jmenuItems;

	/**
	 * The popup menu. 
	 */
	private JPopupMenu popup;

	/**
	 * The mouse event handler used with the popup menu.
	 */
	private MouseContentHandler mouseHandler;

	/**
	 * The point where the mouse has been released.
	 */
	private Point point;
	
	public MenuPopUpHelper(Component host)
	{
		this(host,null,null);
	}
	
	/**
	 * Constructs a MenuPopUpHelper with the given host and menu items.
	 * @param host The component with which the popup menu to be associated.
	 * @param menuItems The menu items corresponding to the operations.
	 */
	public MenuPopUpHelper(Component host, String[] menuItems)
	{
		this(host,menuItems,null);
	}

	/**
	 * Constructs a MenuPopUpHelper with the given host, menu items and mouse event handler.
	 * @param host The component with which the popup menu to be associated.
	 * @param menuItems The menu items corresponding to the operations.
	 * @param mouseHandler The mouse event handler used with the popup menu.
	 */
	public MenuPopUpHelper(Component host,String[] menuItems, MouseContentHandler mouseHandler)
	{
		this.host = host;
		this.mouseHandler = mouseHandler;
		
		popup = new JPopupMenu();
		
		String text = "";
		
		Font font = popup.getFont();
		// Keeps the font name and style; only the size becomes 11.
		Font smallFont = new Font(font.getFontName(),font.getStyle(),11);
		popup.setFont(smallFont);

        float[] hsb = Color.RGBtoHSB(255, 255, 220, null);
        Color lightYellow = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		popup.setBackground(lightYellow);
				
		MouseListener popupListener = new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e) 
            {
	          maybeShowPopup(e);
            }
            private void maybeShowPopup(MouseEvent e) 
            {
            	// Only mouseReleased is handled, so the menu opens only on platforms that report
            	// the popup trigger on release.
            	if(e.isPopupTrigger())
            	{
            		// Stored before the handler runs and the menu shows. getMousePoint returns
            		// null until the first popup, and the point is relative to the event's
            		// component.
            		point = e.getPoint();
            		if(mouseHandler != null)
            			mouseHandler.getContent(e);
            		popup.show(e.getComponent(),e.getX(), e.getY()); 
            	}
            }
       };

       host.addMouseListener(popupListener);
	   if(menuItems!=null)
	   {
		   setMenuItems(menuItems);
	   }
	}
	
	/**
	 * Sets the menu items of this MenuPopUpHelper to the given collection of operations.
	 * @param menuItems The collection of operations
	 */
	public void setMenuItems(String[] menuItems)
	{
		// Items are appended to the popup, so a second call adds to those already shown while
		// jmenuItems holds only the new ones.
		jmenuItems = new JMenuItem[menuItems.length];
		
	    for(int i = 0; i <  menuItems.length; i++)
	    {
	    	JMenuItem jmenuItem = new JMenuItem(menuItems[i]);
	    	jmenuItems[i] = jmenuItem;
	    	popup.add(jmenuItem);
	    }
	}
	
	public void addActionListeners(ActionListener[] listeners)
	{
		// Requires setMenuItems to have been called. Surplus listeners or items are ignored and
		// null listeners are skipped.
		int count = Math.min(jmenuItems.length,listeners.length);
	    for(int i = 0; i <  count; i++)
	    {
	    	JMenuItem menuItem = jmenuItems[i];
	    	if(listeners[i]!=null)
	    		menuItem.addActionListener(listeners[i]);
	    }
	}
	
	public Point getMousePoint()
	{
		return point;
	}
	
    /**
	 * This interface is used to implement specific mouse event handling on a mouse event.
	 *
	 */
	public interface MouseContentHandler
	{
		/**
		 * @param e the Mouse event.
		 * @return	the text string representation of the mouse event.
		 */
		String getContent(MouseEvent e);
	}
}
