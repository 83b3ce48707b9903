/*
 * Mirrors printed output into a Swing text area while still writing it to the original stream.
 * Every print goes through AreaStream, which writes the bytes to the original at once and queues
 * an append of the same text on the event thread, then scrolls the area to its end.
 */
package uk.ac.ic.doc.automed.editor;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A PrintStream that appends everything printed to a text area (on the event thread) and passes
 * it on to the original stream.
 */
public class RedirectOutput extends PrintStream {
	private final PrintStream original;
	private final JTextArea area;

	public RedirectOutput(PrintStream original, JTextArea area) {
		// Autoflush is on, so println also flushes the original stream.
		super(new AreaStream(original, area), true);
		this.original = original;
		this.area = area;
	}

	public PrintStream getOriginal() {
		return original;
	}

	public JTextArea getTextArea() {
		return area;
	}

	private static class AreaStream extends OutputStream {
		private final PrintStream original;
		private final JTextArea area;

		AreaStream(PrintStream original, JTextArea area) {
			this.original = original;
			this.area = area;
		}

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			// The original may be null; the text then reaches only the area.
			if (original != null)
				original.write(b, off, len);
			final String s = new String(b, off, len);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					area.append(s);
					area.setCaretPosition(area.getDocument().getLength());
				}
			});
		}

		public void flush() {
			if (original != null)
				original.flush();
		}
	}
}
