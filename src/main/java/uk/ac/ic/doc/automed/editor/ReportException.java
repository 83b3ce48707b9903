package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * An error-report window: the message of an exception and its stack trace (with causes). One
 * window can be reused: setException replaces the content and shows it again.
 */
public class ReportException extends JDialog {
	private final JLabel message = new JLabel();
	private final JTextArea trace = new JTextArea(15, 60);

	public ReportException(String title, Exception e) {
		this(null, title, e);
	}

	/** A report owned by owner, so that it takes input while owner is a modal dialog. */
	public ReportException(Window owner, String title, Exception e) {
		super(owner);
		trace.setEditable(false);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(close);
		getContentPane().add(message, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(trace), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setException(title, e);
	}

	public void setException(String title, Exception e) {
		setTitle(title);
		message.setText(e == null ? "" : String.valueOf(e.getMessage()));
		StringWriter sw = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(sw));
		trace.setText(sw.toString());
		trace.setCaretPosition(0);
		pack();
		setVisible(true);
	}
}
