/*
 * Exposes a List as a jsom Data set, and reads and writes go straight to the given list, whose
 * entries must be Patterns.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.List;

import jsom.data.Data;
import jsom.data.Pattern;

public class Vectors implements Data {

	List data = null;

	public Vectors(List data) {
		this.data = data;
	}

	public int count() {
		return data.size();
	}

	public Pattern get(int index) {
		return (Pattern)data.get(index);
	}

	public void set(int index, Pattern pattern) {
		data.set(index, pattern);
	}

}
