package uk.ac.ic.doc.automed.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the log lines of a Logger. The handler type is a bit mask of outputs: FILE (1) appends or
 * writes to the file named by the system property "log.file" (default "log.txt"), CONSOLE (2)
 * prints to the console (System.out at the time of writing, unless setConsole gave another
 * stream), REMOTE (4) marks remote logging (Logger.isRemoteLogging), MEMORY (8) keeps the lines for
 * getMemoryLog().
 */
public class LogOutputHandler {

	public static final int FILE = 1;
	public static final int CONSOLE = 2;
	public static final int REMOTE = 4;
	public static final int MEMORY = 8;

	private final int handlerType;
	private PrintStream console;
	private PrintStream file;
	private final StringBuffer memory = new StringBuffer();

	public LogOutputHandler(int handlerType) {
		this(handlerType, true);
	}

	public LogOutputHandler(int handlerType, boolean append) {
		this.handlerType = handlerType;
		// The property is read once, at construction; later changes to it are ignored.
		if ((handlerType & FILE) != 0) {
			String name = System.getProperty("log.file", "log.txt");
			try {
				// Autoflush, so each line reaches the file as soon as it is written.
				file = new PrintStream(new FileOutputStream(name, append), true);
			} catch (IOException e) {
				// The file then stays null and FILE output is skipped, while the other outputs
				// still work.
				System.err.println("Cannot open log file " + name + ": " + e.getMessage());
			}
		}
	}

	public int getHandlerType() {
		return handlerType;
	}

	public PrintStream getConsole() {
		// System.out is read on every call, so a later System.setOut takes effect.
		return (console != null) ? console : System.out;
	}

	public void setConsole(PrintStream ps) {
		console = ps;
	}

	public synchronized String getMemoryLog() {
		return memory.toString();
	}

	public void output(String[] elements) {
		write(format(elements));
	}

	public void outputError(String[] elements, Throwable t) {
		String line = format(elements);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			// A blank message gives only the trace. The trace is trimmed so it does not end in an
			// extra newline.
			line = (line.length() == 0 ? "" : line + "\n") + sw.toString().trim();
		}
		write(line);
	}

	/** Joins the elements that are not empty with single spaces. */
	private static String format(String[] elements) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; elements != null && i < elements.length; i++) {
			// Null and empty elements are skipped so no double spaces appear.
			if (elements[i] == null || elements[i].length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(elements[i]);
		}
		return sb.toString();
	}

	/**
	 * Synchronized so lines from several threads do not interleave and the memory buffer stays
	 * whole. REMOTE produces no output here.
	 */
	private synchronized void write(String line) {
		if ((handlerType & CONSOLE) != 0)
			getConsole().println(line);
		if (file != null)
			file.println(line);
		if ((handlerType & MEMORY) != 0)
			memory.append(line).append('\n');
	}
}
