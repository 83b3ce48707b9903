/*
 * Checks that Logger sends messages through the LogOutputHandler it is given. In the first test
 * the handler writes to a console stream and Debugger's global and per-section levels filter what
 * appears; in the second it writes to a file named by the log.file system property. The reset
 * method runs after each test and puts back level 0 and a plain console handler, so the static
 * logging state set by one test does not reach the next.
 */
package uk.ac.ic.doc.automed.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {

	@After
	public void reset() {
		Debugger.setDebugLevel(0);
		Logger.setOutputHandler(new LogOutputHandler(LogOutputHandler.CONSOLE));
	}

	@Test
	public void logsToConsoleByLevelAndSection() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LogOutputHandler h = new LogOutputHandler(LogOutputHandler.CONSOLE);
		h.setConsole(new PrintStream(out, true));
		Logger.setOutputHandler(h);
		// Going by the assertions, these arguments set global level 1 and give section 7 level 5:
		// info passes at 1 and warn is hidden, and a debug call shows only for section 7 at level
		// 5, not at level 6 or in section 8.
		Debugger.setSectionDebugLevel(new String[] {"-x", "-d", "1 7.5"});
		Logger.info("shown");
		Logger.warn("hidden: global level 1 < 2");
		Logger.debug("C", "m", "section shown", 7, 5);
		Logger.debug("C", "m", "section hidden", 7, 6);
		Logger.debug("C", "m", "other section hidden", 8, 5);
		String s = out.toString();
		assertTrue(s, s.contains("[INFO] shown"));
		assertTrue(s, s.contains("[DEBUG] C m section shown"));
		assertFalse(s, s.contains("hidden"));
		assertTrue(Debugger.isDebugInfo(8));
		assertFalse(Debugger.isDebugError(7));
	}

	@Test
	public void logsToFile() throws Exception {
		File f = File.createTempFile("log", ".txt");
		// The property is set before the handler is made and the error is logged, and it is
		// cleared in finally so later tests do not pick up this file.
		System.setProperty("log.file", f.getPath());
		try {
			Logger.setOutputHandler(new LogOutputHandler(LogOutputHandler.FILE, false));
			Logger.error("C", "m", "went wrong", new IllegalStateException("cause"));
		} finally {
			System.clearProperty("log.file");
		}
		String s = new String(Files.readAllBytes(f.toPath()));
		assertTrue(s, s.startsWith("[ERROR] C m went wrong"));
		assertTrue(s, s.contains("IllegalStateException: cause"));
		f.delete();
	}
}
