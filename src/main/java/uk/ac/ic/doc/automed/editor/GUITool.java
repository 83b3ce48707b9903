package uk.ac.ic.doc.automed.editor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Base of the editor's tool windows. The constructor lays the frame out on a grid, calls
 * {@link #createFields()} and then {@link #updateFields()}, and shows the frame when asked to.
 * Subclasses place their components with {@link #constrain} on row {@link #line}.
 */
public abstract class GUITool extends JFrame implements ActionListener {
	/** the grid row the next component goes to */
	protected int line = 0;
	private Component parent;
	private static PrintStream originalOut;

	/** A bare frame, not shown and without fields. */
	public GUITool() {
	}

	public GUITool(String title) {
		this(title, true, null);
	}

	/**
	 * createFields and updateFields run inside this super constructor, before any subclass field
	 * initialisers, so they must not rely on values those initialisers set.
	 */
	public GUITool(String title, boolean show, Component parent) {
		super(title);
		this.parent = parent;
		getContentPane().setLayout(new GridBagLayout());
		createFields();
		updateFields();
		if (show) {
			pack();
			display();
		}
	}

	protected abstract void createFields();

	protected abstract void updateFields();

	protected void constrain(Component c, int gridx, int gridy, int gridw, int gridh) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = gridw;
		gc.gridheight = gridh;
		gc.fill = GridBagConstraints.BOTH;
		// Only column 0 takes extra width; every row takes extra height.
		gc.weightx = gridx == 0 ? 1.0 : 0.0;
		gc.weighty = 1.0;
		gc.insets = new Insets(2, 2, 2, 2);
		getContentPane().add(c, gc);
	}

	/** Shows the frame next to its parent, or in the middle of the screen. */
	public void display() {
		// A null parent centres the frame on the screen.
		setLocationRelativeTo(parent);
		setVisible(true);
		toFront();
	}

	public void reportException(Exception e) {
		reportException(null, e);
	}

	/** An error dialog with the message and the chain of causes of the exception. */
	public void reportException(String msg, Exception e) {
		StringBuffer sb = new StringBuffer();
		if (msg != null)
			sb.append(msg).append('\n');
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t != e)
				sb.append("Caused by: ");
			sb.append(t.getClass().getName());
			if (t.getMessage() != null)
				sb.append(": ").append(t.getMessage());
			sb.append('\n');
			// Stops on a cause that is the exception itself.
			if (t.getCause() == t)
				break;
		}
		JOptionPane.showMessageDialog(this, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** From now on System.out is shown in the area too. */
	public static synchronized void redirectSystemOut(JTextArea area) {
		// The console stream is recorded only once, so a second redirect replaces the first area
		// instead of writing into it.
		if (originalOut == null)
			originalOut = System.out;
		System.setOut(new RedirectOutput(originalOut, area));
	}

	/** Gives System.out back to the console, if it writes into the area. */
	public static synchronized void stopRedirectSystemout(JTextArea area) {
		// Only the area currently receiving output can undo it; originalOut is then cleared so a
		// later redirect records the console afresh.
		if (System.out instanceof RedirectOutput && ((RedirectOutput) System.out).getTextArea() == area) {
			System.setOut(originalOut);
			originalOut = null;
		}
	}
}
