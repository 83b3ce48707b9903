/*
 * Checks KQueryParser range expressions: one-sided ranges match the data ranges they overlap, and
 * two-sided ranges are scored by how much their widths overlap.
 */
package uk.ac.ic.doc.automed.p2p.qproc;

import static org.junit.Assert.*;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;

public class KRangeMatchTest {

	/**
	 * Parses both sides and scores the query against the data; 0 means no match.
	 */
	private static double match(String query, String data) throws Exception {
		return KQueryParser.parseKExpression(query).match(KQueryParser.parseKExpression(data), null);
	}

	@Test
	public void oneSidedAndTwoSidedRangesMatchOverlappingDataRanges() throws Exception {
		// one-sided: > [1990] meets 1995..2000 and 1980..2000, not 1970..1980
		assertTrue(match(">[1990]", "in[1995,2000]") > 0);
		assertTrue(match(">=[1990]", "in[1980,2000]") > 0);
		assertEquals(0.0, match(">[1990]", "in[1970,1980]"), 0.0);
		assertTrue(match("<[1990]", "in[1970,1980]") > 0);
		assertEquals(0.0, match("<[1990]", "in[1995,2000]"), 0.0);
		// two-sided: Jaccard of the widths
		assertEquals(1.0, match("in[1990,2000)", "in[1990,2000)"), 0.0);
		// [1990,2000) is 10 wide and 1990..1995 is 5 wide and lies inside it, so the overlap is 5,
		// the union 10, and the score 0.5.
		assertEquals(0.5, match("in[1990,2000)", "in[1990,1995]"), 1e-9);
		assertEquals(0.0, match("in[1990,2000)", "in[2001,2010]"), 0.0);
	}
}
