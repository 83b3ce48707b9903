/*
 * Checks how QueryDecomposer splits an IQL query into a top query and its subqueries; decompose
 * runs the decomposer and prints each returned cell back as query text, so every test compares
 * strings. The first string is the rewritten top query, which refers to its parts by names made of
 * $Query0_ and a number; the strings after it are those parts.
 */
package uk.ac.evmerel.dcs.automed.dataWarehousing.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

public class QueryDecomposerTest {

	/**
	 * Each element of the decomposer's list is cast to Cell, so the list may hold cells only; an
	 * empty list gives an empty array.
	 */
	private static String[] decompose(String q) throws Exception {
		ArrayList l = new QueryDecomposer().queryDecomposer(q);
		String[] s = new String[l.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = ASG.fromASG((Cell) l.get(i));
		return s;
	}

	@Test
	public void appendOfComprehensionsSplitsIntoNamedSubqueries() throws Exception {
		// An append of two comprehensions gives three strings: the append over two named
		// subqueries, then each comprehension on its own.
		String[] s = decompose("[{id,'comp'}|id<-<<comp>>]++[{id,'math'}|id<-<<math>>]");
		assertEquals(3, s.length);
		assertEquals("$Query0_1 ++ $Query0_2", s[0]);
		assertEquals("[{id,'comp'} | id <- <<comp>>]", s[1]);
		assertEquals("[{id,'math'} | id <- <<math>>]", s[2]);
	}

	@Test
	public void incompleteComprehensionBecomesMapOverItsGenerators() throws Exception {
		// the head drops the variables s2, n2: the comprehension is rewritten as a map over one
		// whose head keeps every generator variable, and its sources become subqueries
		String[] s = decompose("[s1|{n1,s1}<-(e1++e2);{n2,s2}<-(e3--e4);n1 = n2]");
		assertEquals("map (lambda {{n1,s1},{n2,s2}} s1) $Query0_1", s[0]);
		assertEquals("[{{n1,s1},{n2,s2}} | {n1,s1} <- $Query0_2; {n2,s2} <- $Query0_3; n1 = n2]", s[1]);
		assertEquals("e1 ++ e2", s[2]);
		assertEquals("e3 -- e4", s[3]);
	}

	@Test
	public void tupleWithSubqueriesBindsEachByItsName() throws Exception {
		String[] s = decompose("[{'Math',avg [s|{m,s}<-<<math,salary>>],max [s|{m,s}<-<<comp,salary>>]}]");
		// Each aggregate in the tuple becomes a variable, X and a number, bound by a generator
		// over the subquery with the same number; the two aggregated comprehensions come out later
		// in the list, at indexes 4 and 7.
		assertEquals("[{'Math',X2,X5} | X2 <- $Query0_2; X5 <- $Query0_5]", s[1]);
		assertEquals("[{m,s} | {m,s} <- <<math,salary>>]", s[4]);
		assertEquals("[{m,s} | {m,s} <- <<comp,salary>>]", s[7]);
	}

	@Test
	public void nestedOperandsAndLetAreSplit() throws Exception {
		String[] s = decompose("(e1++(D1++D2))--(e2--(D1++D2))");
		assertEquals("$Query0_1 -- $Query0_2", s[0]);
		assertEquals(4, s.length);
		// The body of a let becomes a query over the subquery made from the bound expression,
		// whatever the variable is called, so a and n give the same text.
		assertEquals("count $Query0_1", decompose("let a = e1++e2 in count a")[0]);
		assertEquals("count $Query0_1", decompose("let n = e1++e2 in count n")[0]);
	}
}
