package uk.ac.evmerel.dcs.automed.qproc;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Holder of the query processing logger shared by the qproc, wrapper and network classes.
 */
public class QProcLogger {

	public static final String LOGGER_NAME = "qproc";

	/** The shared logger. */
	public static Logger getLogger() {
		return Logger.getLogger(LOGGER_NAME);
	}

	/** A logger that also writes, formatted by QProcFormatter, to the given file. */
	public static synchronized Logger getLogger(String logFileName) {
		Logger l = Logger.getLogger(LOGGER_NAME + "." + logFileName);
		if (l.getHandlers().length == 0) {
			try {
				FileHandler fh = new FileHandler(logFileName, true);
				fh.setFormatter(new QProcFormatter());
				l.addHandler(fh);
			} catch (IOException e) {
				getLogger().warning("Cannot log to " + logFileName + ": " + e.getMessage());
			}
		}
		return l;
	}
}
