package it.zenvetec.cs.belief;

/**
 * A frame of discernment: the named, mutually exclusive hypotheses that propositions are subsets
 * of. Frames are compared by identity.
 */
public class Frame {
	private final String[] names;

	public Frame(String[] names) {
		// The array is cloned, so later changes to the caller's array do not alter the frame.
		this.names = (String[]) names.clone();
	}

	/** Number of hypotheses in the frame. */
	public int size() {
		return names.length;
	}

	/** Name of the hypothesis at position pos. */
	public String getName(int pos) {
		return names[pos];
	}
}
