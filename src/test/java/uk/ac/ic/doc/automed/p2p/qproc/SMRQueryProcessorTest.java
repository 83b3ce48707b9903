package uk.ac.ic.doc.automed.p2p.qproc;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;

/** The P2P query processor evaluates the wrapper subqueries of a query concurrently. */
public class SMRQueryProcessorTest {

	@Test(expected = QProcException.class)
	public void aQueryNoSourceAnswersFailsInsteadOfStayingUnevaluated() throws Exception {
		new SMRQueryProcessor().evaluate(new ASG("[x | x <- [1,2]]"), new QueryProcessorConfiguration());
	}
}
