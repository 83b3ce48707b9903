/*
 * Places a line-wrapping text area in a scroll pane under a label. The GridBagLayout lets the
 * label span the width while the text area takes all the spare space. addText puts each message on
 * a new line, except a lone DOT character, which joins the current line. addException wraps a
 * stack trace in header and footer markers and appends it the same way.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextConsole {
    private boolean wrapping = true;
    public static final char NEW_LINE = '\n';
    /**
     * Appended without a preceding newline, so repeated DOTs run together on one line.
     */
    public static final char DOT = '!';
    private static final String EXCEPTION_HEADER = "<E<E<E<E< EXCEPTION:\n";
    private static final String EXCEPTION_FOOTER = "\n>E>E>E>E>";

    private JTextArea area;
    private JPanel mainPanel;
    private JLabel label;

    public TextConsole(String label)
    {
        this.label = new JLabel(label);
        init();
    }

    private void init()
        {
        mainPanel = new JPanel(new GridBagLayout());
        area = new JTextArea("",10,10);
        area.setLineWrap(wrapping);
        JScrollPane apane = new JScrollPane(area);

        GridBagConstraints c1 = new GridBagConstraints();
        // The label fills only horizontally and has no vertical weight, so resizing gives all the
        // extra height to the scroll pane in row 1.
        c1.weightx = 1.0;
        c1.insets     = new Insets(10, 0, 10, 0);
        c1.gridx      = 0;
        c1.gridy      = 0;
        c1.fill       = GridBagConstraints.HORIZONTAL;
        mainPanel.add(label,c1);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.weightx = 1.0;
        c2.weighty = 1.0;
        c2.gridx      = 0;
        c2.gridy      = 1;
        c2.fill       = GridBagConstraints.BOTH;
        mainPanel.add(apane,c2);
        }


    public JComponent getUI(){ return mainPanel; }

    public void setText(String txt)
        {
        if (txt != null)
            area.setText(txt);
        else
            area.setText("");
        }

    private void update()
    {
     // additional method, if needed
    }

    public void addText(String txt)
        {
        if (txt != null)
            {
            int txtLen = txt.length();
            String currTxt = area.getText();
            int currLen = currTxt.length();
            // With current text "abc", adding DOT gives "abc!", while adding "xy" gives "abc", a
            // newline, then "xy". Any other string, including an empty one, starts a new line.
            if (txt.length() == 1 && txt.charAt(0) == DOT)
                area.setText(currTxt+ txt);
            else
                area.setText(currTxt+NEW_LINE+ txt);
            area.setCaretPosition(currLen + txtLen - 1);
            }
        }

    /**
     * Char form of addText. Unlike the String form it has no null case, and it puts the caret at
     * currLen + 1.
     */
    public void addText(char c)
    {
     String currTxt = area.getText();
     int currLen = currTxt.length();
     if (c == DOT)
      area.setText(currTxt+ c);
     else
      area.setText(currTxt+NEW_LINE+ c);
     area.setCaretPosition(currLen+1);
    }

    public void addException(Exception ex)
        {
        // The capacity of 10 only sets the starting size; the buffer grows to fit the trace.
        StringBuffer sb = new StringBuffer(10);
        sb.append(EXCEPTION_HEADER);
        sb.append(getStackAsString(ex));
        sb.append(EXCEPTION_FOOTER);
        addText(sb.toString());
        }

    public void clear(){ area.setText("");}

    /**
     * Returns the full printStackTrace output as a string, or an empty string for null.
     */
    public static String getStackAsString(Throwable t) {

        if(t == null){
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        return sw.toString();
    }

}
