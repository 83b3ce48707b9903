/*
 * Popup holding one text field that opens when a key is pressed on a host component other than the
 * field. It seeds the field with the typed character. Escape clears and hides the popup, and Enter
 * calls notifyListeners. Ctrl replaces the text with the result of postProcess when that result is
 * non-null. The base postProcess returns null, so only subclasses such as SearchPopUp change the
 * text this way. This object is the key listener for both the host and its own field, and
 * keyPressed tells them apart by comparing the event source with the field.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Toggle popup holding a text field.
 * Subclasses can complete the typed text by overriding postProcess.
 */
public class TextFieldPopUp extends ComponentPopUp {
    private JTextField txt;
    private static final String DEFAULT_TXT = "";
    private static final int[] PRINTABLE =  {222};
    protected String defaultText;

    public TextFieldPopUp() {
        this(null);
    }

    public TextFieldPopUp(String label) {
        super(label,null);

        Dimension d = new Dimension(100,30);
        popup.setPreferredSize(d);
        popup.setSize(d);

        txt = new JTextField(10);
        txt.setFont(DEFAULT_FONT1);
        txt.setForeground(TXTCOLOR);
        txt.setBackground(BGCOLOR);

        defaultText = DEFAULT_TXT;
        // Passing true selects all the text, so the next keystroke typed in the field replaces it.
        setText(DEFAULT_TXT,true);

        txt.addKeyListener(this);

        popup.add(txt);
        com = txt;
    }

    public String getText() {
        // Trimmed, so leading and trailing spaces never reach callers.
        return txt.getText().trim();
    }

    public void clear(){
        try { setText(DEFAULT_TXT,false); }
        catch (Exception ex)
            { /*ignore */  }
    }

    public void setText(String str){
        // Null or empty input clears the field instead, leaving DEFAULT_TXT unselected.
        if (str != null && !str.equals(""))
            setText(str,true);
        else
            clear();
    }

    protected void setText(String str,boolean highlighted) {
        txt.setText(str);
        if (highlighted)
        txt.selectAll();
        // Focus is requested on every call, which moves later typing into the field.
        txt.requestFocus();
    }

    public void keyPressed(KeyEvent ke) {
        Component host = (Component) ke.getSource();
        // getMousePosition returns null when the pointer is outside the host, and the popup then
        // opens at the coordinates kept from before.
        Point hp = host.getMousePosition();
        if (hp != null)
            p.setLocation(hp.getX(), hp.getY());
        int x = (int) p.getX();
        int y = (int) p.getY();
        int kc = ke.getKeyCode();
        boolean fromText = host.equals(txt);
        if ( !fromText && !isVisible()) {  // don't call repeateadly when already visible
            setVisible(true, host, x, y);
            try {
                char ch = ke.getKeyChar();
                // The opening keystroke went to the host, not the field, so its character is
                // appended by hand. Passing false leaves it unselected, so the next key adds to it
                // rather than replacing it.
                setText(getText()+ch,false);
                }
            catch (Exception ex)
                { ex.printStackTrace();  }
        }
        // process special keys
        if (kc == 27)       {
            clear();       // ESC=27, then hide
            hide();
        }
        else
            if (kc == 10) { // ENTER
               notifyListeners();
            }
            else
                if (kc == 17) //  ctrl
                try {
                    String lastRead = txt.getText();
                    // postProcess receives the untrimmed text. A null result leaves the field
                    // unchanged, and a non-null completion is shown fully selected.
                    String newWrite = postProcess(lastRead);
                    if (newWrite != null)
                        setText(newWrite,true);
                } catch (Exception ex)
                    { /* ignore*/    }
    }

    private void debugPrint() {
        String tstr = txt.getText();
        System.out.println("text: "+ tstr + " ("+tstr.length()+")" );
    }

    protected String postProcess(String txtStr){ return null; }
}
