package uk.ac.ic.doc.automed.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Global and per-section debug levels. Code asks whether a section (an int chosen by each part of
 * the toolkit) is at a given level; a section without a level of its own follows the global level.
 * The -d option sets them: "5" sets the global level, "3.5" (or "3:5") sets section 3 to level 5;
 * several settings are separated by spaces or commas, e.g. "3.5 20.8".
 */
public class Debugger {

	public static final int INFO = 1;
	public static final int ERROR = 6;
	public static final int DETAILED = 8;
	public static final int ALL = 10;

	private static int debugLevel = 0;
	private static final Map sectionLevels = new HashMap();

	private Debugger() {
	}

	public static synchronized void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static synchronized boolean atDebugLevel(int level) {
		// The global level starts at 0, so every check from INFO up is false until a level is set.
		return debugLevel >= level;
	}

	public static synchronized void setSectionDebugLevel(int section, int level) {
		sectionLevels.put(new Integer(section), new Integer(level));
	}

	/** The level of the section, or the global level when the section has none of its own. */
	public static synchronized int getSectionDebugLevel(int section) {
		Integer l = (Integer) sectionLevels.get(new Integer(section));
		return (l == null) ? debugLevel : l.intValue();
	}

	/**
	 * Not synchronized itself; it reads through the synchronized getter.
	 */
	public static boolean atSectionDebugLevel(int section, int level) {
		return getSectionDebugLevel(section) >= level;
	}

	/**
	 * Reads the value that follows "-d" in the arguments (see the class comment); other arguments
	 * are ignored. A setting that is not a number is reported and skipped.
	 */
	public static void setSectionDebugLevel(String[] args) {
		// "i + 1 < length" ignores a trailing "-d" that has no value. Several "-d" options each
		// apply, and later settings win.
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			if (!"-d".equals(args[i]))
				continue;
			// ++i skips the value, so it is not read again as an option.
			StringTokenizer st = new StringTokenizer(args[++i], " ,");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				try {
					// With both separators present the later one is used. For example, "3:5.2"
					// splits at '.', so "3:5" fails to parse and the setting is reported. "3."
					// parses an empty level, which is also reported.
					int sep = Math.max(s.indexOf('.'), s.indexOf(':'));
					if (sep < 0)
						setDebugLevel(Integer.parseInt(s));
					else
						setSectionDebugLevel(Integer.parseInt(s.substring(0, sep)),
								Integer.parseInt(s.substring(sep + 1)));
				} catch (NumberFormatException e) {
					System.err.println("Ignoring bad debug setting \"" + s + "\"");
				}
			}
		}
	}

	public static boolean isDebugInfo(int section) {
		return atSectionDebugLevel(section, INFO);
	}

	public static boolean isDebugError(int section) {
		return atSectionDebugLevel(section, ERROR);
	}

	public static boolean isDebugDetailed(int section) {
		return atSectionDebugLevel(section, DETAILED);
	}

	public static boolean isDebugAll(int section) {
		return atSectionDebugLevel(section, ALL);
	}
}
