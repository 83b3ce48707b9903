package uk.ac.evmerel.dcs.automed.hdmstore;

/**
 * Diagnostic output of the HDM store at a chosen level: errors always, messages from level 1,
 * verbose detail ("waffle") from level 2.
 */
public class Debug {

	private int level;

	/**
	 * @param pLevel 0 errors only, 1 also messages, 2 or more also verbose detail
	 */
	public Debug(int pLevel) {
		level = pLevel;
	}

	public void error(String s) {
		// Errors are printed to standard error at every level, including 0.
		System.err.println(s);
	}

	public void msg(String s) {
		// A level below 1 prints neither messages nor verbose detail.
		if (level >= 1)
			System.out.println(s);
	}

	public void waffle(String s) {
		if (level >= 2)
			System.out.println(s);
	}
}
