package uk.ac.evmerel.dcs.automed.qproc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per log record: time, level, message (and the stack trace of an attached exception).
 */
public class QProcFormatter extends Formatter {

	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

	public String format(LogRecord r) {
		StringBuffer sb = new StringBuffer();
		synchronized (format) {
			sb.append(format.format(new Date(r.getMillis())));
		}
		sb.append(' ').append(r.getLevel()).append(' ').append(formatMessage(r)).append('\n');
		if (r.getThrown() != null) {
			java.io.StringWriter sw = new java.io.StringWriter();
			r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
