/*
 * Evaluates two IQL comprehensions that call generateGID with a source, a type, a local key and
 * the remaining values. It checks that ids are numbered on from the current size of the static
 * newId table, and that equal values from different sources share one id.
 */
package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.wrappers.ssdfunctions.generateGID;

/** Global identifiers given by generateGID in IQL queries over two sources. */
public class GenerateGIDTest {

	private static String eval(String iql) throws Exception {
		QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
		qpc.addFunctionTable(new SSDFunctionTable());
		ASG g = new ASG(iql);
		new Evaluator().evaluate(g, qpc);
		return g.toString();
	}

	@Test
	public void sameNaturalKeyGetsTheSameGlobalId() throws Exception {
		// generateGID keeps its tables in static state from one test to the next, so the expected
		// ids are offset from the size before this test.
		int before = generateGID.getnewId().size();
		String a = eval("[generateGID 'src1' 'person' k {n,c} | {k,n,c} <- [{1,'ann','uk'},{2,'bob','fr'}]]");
		String b = eval("[generateGID 'src2' 'person' k {n,c} | {k,n,c} <- [{7,'bob','fr'},{8,'cy','de'}]]");
		int g1 = before + 1;
		assertEquals("[" + g1 + "," + (g1 + 1) + "]", a);
		// {'bob','fr'} from src2 reuses g1+1, which the same values from src1 already got, so only
		// cy gets a new id, g1+2.
		assertEquals("[" + (g1 + 1) + "," + (g1 + 2) + "]", b);
		assertEquals(Arrays.asList("'person'", "'bob'", "'fr'"), generateGID.getnewId().get(Integer.valueOf(g1 + 1)));
		// oldId is keyed by the local key, the source and the type, in that order, and holds the
		// remaining values.
		Vector sid = new Vector(Arrays.asList("7", "'src2'", "'person'"));
		assertEquals(Arrays.asList("'bob'", "'fr'"), generateGID.getoldId().get(sid));
	}
}
