package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.simpleCompAppendMonus.SimpleCompAppendMonus;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.wrappers.TranslationException;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;

public abstract class NXDBWrapper extends XMLWrapper
{	
	Collection col;

	NXDBWrapper()
	{
		super();
	}
	
	//general variables...
	private boolean deepQuery=true;
	
	/**
	 * The parser reads the text that ASG.toString produces, so it sees the query exactly as
	 * printed.
	 */
	public QueryParser getQueryParser(ASG query)
	{
		Reader r = new BufferedReader(new StringReader(query.toString()));
		return (QueryParser)(new SimpleCompAppendMonus(r));
	}	
	
	/**
	 * Returns every instance of the text construct. Any failure, including an IQL string that does
	 * not parse, is rethrown as TranslationException.
	 */
	protected ASG textQuery() throws TranslationException
	{
		String newQuery = "[$xqw|$xqw<-<<text>>]";
		try
		{
			return compositeQuery(new ASG(newQuery));
		}
		catch (Exception e)
		{
			throw new TranslationException("Problem evaluating query",e);
		}
	}
	
	protected ASG elementQuery(String searchNode) throws TranslationException
	{
		try
		{
			// searchNode is inserted verbatim between the scheme brackets, so it must already be a
			// valid IQL scheme name.
			return compositeQuery(new ASG("[$xqw|$xqw<-<<"+searchNode+">>]"));
		}
		catch (Exception e)
		{
			throw new TranslationException("Problem evaluating query",e);
		}
	}

	protected ASG elementPCDataQuery(String searchNode1, int order) throws TranslationException
	{
		try
		{
			//existence checking, not plenary, ignore order...
			return compositeQuery(new ASG("[{$xqw1,$xqw2t}|{$xqw1,$xqw2t}<-<<"+searchNode1+","+"text"+">>]"));
		}
		catch (Exception e)
		{
			throw new TranslationException("Problem evaluating query",e);
		}
	}
	
	protected ASG elementAttributeQuery(String searchNode1, String searchNode2) throws TranslationException
	{
		String newQuery;
		newQuery = "[{$xqw1,$xqw2a}|{$xqw1,$xqw2a}<-<<"+searchNode1+","+searchNode2+">>]";
		try
		{
			return compositeQuery(new ASG(newQuery));
		}
		catch (Exception e)
		{
			throw new TranslationException("Problem evaluating query",e);
		}		
	}
	
	protected ASG elementElementQuery(String searchNode1,String searchNode2, int order) throws TranslationException
	{
		String newQuery;
	
		newQuery = "[{$xqw1,$xqw2}|{$xqw1,$xqw2}<-<<"+searchNode1+","+searchNode2+">>]";
		
		try
		{
			//compositeQuery will realise this is an edge query
			return compositeQuery(new ASG(newQuery));
		}
		catch (Exception e)
		{
			throw new TranslationException("Problem evaluating query",e);
		}
	}
	
	/**
	 * Rewrites every scheme cell in the tree in place to its names-only string. Non-scheme cells
	 * recurse into both children, and a null child ends that branch.
	 */
	private void replace(Cell c)
	{
		if (c == null) return;
		else if (c.isScheme())
		{
			String scheme = ((SchemeInfo)c.data()).getSchemeNamesString(false);
			((SchemeInfo)c.data()).setSchemeString(scheme);
		}
		else
		{
			replace(c.l());
			replace(c.r());
		}
	}
	
	/**
	 * A composite query could be an element retrieval, text retrieval or edge retrieval.
	 * Translates the query into XQuery and executes it; queries combining
	 * comprehensions with (++), (--) or intersect are run as collection queries
	 * and yield null.
	 */
	protected ASG compositeQuery(ASG query) throws TranslationException
	{
		// Schemes are rewritten before the shape tests and the translation, so the generated
		// XQuery is built from the rewritten scheme strings.
		replace(query.root());
		
		//test if this is a coherent iql query i.e. one of many components, not e.g. iql--iql...
		//if a coherent iql query, then there will be one or more comprehensions...
		//otherwise the comprehensions may be combined by (++), (--) or intersect
		if (!query.root().representsComprehension())
		{
			// Only these three binary operators are accepted at a non-comprehension root. The
			// translated query runs as a collection query and null is returned instead of a result
			// ASG.
			if (query.root().representsFunction("(++)",2)
					|| query.root().representsFunction("(--)",2)
					|| query.root().representsFunction("intersect",2) )
			{
				IQL2XQuery translator = new IQL2XQuery(this,null,deepQuery);
				String xquery;
				try
				{
					translator.translate(query);
					xquery = translator.getQuery();
					logger.fine("[NXDBWrapper] IQL: "+query);
					logger.fine("[NXDBWrapper] XQuery: "+xquery);
				}
				catch (QProcException e)
				{
					throw new TranslationException("Error translating IQL query into XQuery",e);
				}
				executeCollectionQuery(xquery);
				return null;
			}
			{
				// Any other non-comprehension root ends here.
				throw new TranslationException("Cannot handle query: "+query);
			}
		}
		else
		{
			// deepQuery is read on each call, so setDeepQuery affects only queries translated
			// afterwards.
			IQL2XQuery translator = new IQL2XQuery(this,null,deepQuery);
			String xquery;
			try
			{
				translator.translate(query);
				xquery = translator.getQuery();
				logger.fine("[NXDBWrapper] IQL: "+query);
				logger.fine("[NXDBWrapper] XQuery: "+xquery);
			}
			catch (QProcException e)
			{
				throw new TranslationException("Error translating IQL query into XQuery",e);
			}
			
			// can be one cons, or two cons
			// could be element, edge or pcdata request.
			
			//retrieve the rightmost construct, i.e. iterate to the end of the query:
			Cell headPattern = query.root();
			// Following the right child through the comprehension cells ends at the head pattern,
			// whose shape decides which execute method runs.
			while (headPattern.representsComprehension())
			{
				headPattern = headPattern.r(); //advance to the rightmost expression...
			}		
			if (headPattern.isVariable() || headPattern.isSysVariable())
			{
				//look for the construct...
				String consName;
				consName = translator.deriveVarToConstructMapping(headPattern.toString());
				String consNameTailRemoved = translator.getIQLConsNameFromXPath(consName);
				// The construct name is compared after conversion from its XPath form, so only the
				// bare name "text" selects a text query.
				if ("text".equals(consNameTailRemoved))
				{
					//execute textQuery
					return executeTextQuery(xquery);
				}
				else
				{
					//an element query
					return executeElementQuery(xquery);
				}
			}
			else if (headPattern.representsTuple()==1)
			{
				throw new TranslationException("Bug: single-variable queries should not have Tuple1 format. Notify wrapper developer.");
			}
			else if (headPattern.representsTuple()==2)
			{
				//an edge query
				String consNameVariable;
				// For a pair head, l().r() gives the first component and r() the second. Only the
				// second component decides the edge kind.
				consNameVariable = headPattern.l().r().toString();
				String consName = translator.deriveVarToConstructMapping(consNameVariable);
								
				consNameVariable = headPattern.r().toString();
				String secondResConsName = translator.deriveVarToConstructMapping(consNameVariable);

				consName = translator.getIQLConsNameFromXPath(consName);
				secondResConsName = translator.getIQLConsNameFromXPath(secondResConsName);

				// Text and attribute targets both pass attEdge true. Only element-to-element edges
				// pass false.
				if ((secondResConsName).equals("text"))
				{
					return executeEdgeQuery(xquery,true);//request is for text
				}
				else if (UIDUtility.isAttribute(secondResConsName))
				{
					return executeEdgeQuery(xquery, true); //request is for parent-attribute link
				}
				else //edge query..
				{
					return executeEdgeQuery(xquery, false);
				}
			}
			else
			{
				// Any other head shape, including tuples longer than two, is rejected.
				throw new TranslationException("Cannot handle Tuple"+headPattern.representsTuple()+" queries.");
			}

		}
	}

	/**
	 * model-specific implementations.
	 */
	abstract ASG executeElementQuery(String query) throws TranslationException;
	abstract ASG executeTextQuery(String query) throws TranslationException;
	abstract ASG executeEdgeQuery(String query, boolean attEdge) throws TranslationException;
	abstract ASG executeCollectionQuery(String query) throws TranslationException;
	
	abstract void insertDocument(Collection collection, Document aDoc, String docName) throws XMLException;
	abstract void removeDocument(Collection collection, Document aDoc, String docName) throws XMLException;
	
	public boolean getDeepQuery()
	{
		return deepQuery;
	}
	
	public void setDeepQuery(boolean value)
	{
		deepQuery = value;
	}
}
