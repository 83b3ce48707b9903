package uk.ac.evmerel.dcs.automed.xml.sca;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Denotes a group of associated schema conformance rules.
 * </p>
 */
public class SchemaConformanceRuleGroup
{
	/** The list of rules comprising this group. */
	protected List rules;
	/** The type of this rule group. */
	protected int type;
	
	
	/**
	 * Creates a rule group.
	 * @param rules the rule list
	 */
	public SchemaConformanceRuleGroup(List rules)
	{
		this.rules = rules;
		// The type is derived once here, so later changes to the rule list do not update it.
		type = deriveType(rules);
	}
	
	
	/**
	 * Returns the list of rules comprising this group.
	 * @return the list of schema conformance rules
	 */
	public List getRules()
	{
		return rules;
	}
	
	
	/**
	 * Returns the type of this group.
	 * @return the rule group type
	 */
	public int getType()
	{
		return type;
	}


	/**
	 * Prints this rule group.
	 * @return the printable rule group
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nSchema Conformance Rule Group");
		Iterator it = rules.iterator();
		while (it.hasNext())
			sb.append("\n" + ((SchemaConformanceRule)it.next()).toString());
		return sb.toString();
	}


	/**
	 * Derives the type of this rule group.
	 * @param rules the rule list
	 * @return the type of this rule group
	 */
	protected int deriveType(List rules)
	{
		// Type codes: 1 to 3 for a single rule (element, attribute, elementrel); 4 or 5 when the
		// first two rules share a construct name; 6 or 7 when they differ. An empty list throws.
		if (rules.size() == 1)
		{
			// e.g. A
			SchemaConformanceRule scr = (SchemaConformanceRule)rules.get(0);
			// Used only in the error message.
			String construct = scr.getConstruct().getSchemeNamesString(false);
			if (scr.isElement())
				return 1;
			else if (scr.isAttribute())
				return 2;
			else if (scr.isElementRel()) 
				return 3;
			else 
				throw new RuntimeException("Unexpected construct: " + construct);
		}
		else if (rules.size()>1)
		{
			// is this one A -> A or A -> C ?
			SchemaConformanceRule scr1 = (SchemaConformanceRule)rules.get(0);
			SchemaConformanceRule scr2 = (SchemaConformanceRule)rules.get(1);
			// Only the first two rules are compared; any further rules do not affect the type.
			if (scr1.getConstruct().getSchemeNamesString(false).equals(scr2.getConstruct().getSchemeNamesString(false)))
			{
				if (scr1.isElement())
					return 4;
				else if (scr1.isAttribute())
					return 5;
				else throw new RuntimeException("Unexpected construct: " + scr1.getConstruct().getSchemeNamesString(false));
			}
			else
			{
				if (scr1.isElement())
					return 6;
				else if (scr1.isAttribute())
					return 7;
				else throw new RuntimeException("Unexpected construct: " + scr1.getConstruct().getSchemeNamesString(false));
			}
		}
		else throw new RuntimeException("Unexpected number of rules: " + rules.size());
	}
}
