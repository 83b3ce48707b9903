package uk.ac.evmerel.dcs.automed.xml.sca;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.xml.XMLException;

/**
 * <p>
 * This class provides functionality for handling the Schema Conformance rules
 * that can specify how semistructured data can be conformed to an ontology.
 * Each rule holds the original construct, its extent and a path, from which
 * the new construct name is derived.
 * </p>
 */
public class SchemaConformanceRule {
    /**
     * All fields are set once in the constructor, except path and newConstructName, which setPath
     * changes together.
     */
    private SchemeInfo construct;
    private ASG extent;
    private ASG path;
    private int type;
    private String newConstructName;

    /**
     * The algorithm also dispatches on types 4 to 7, two of which are written as these values plus
     * 3.
     */
    public final static int RULE_ELEMENT = 1;
    public final static int RULE_ATTRIBUTE = 2;
    public final static int RULE_ELEMENTREL = 3;

    /**
     * <p>
     * Creates a new <code>SchemaConformanceRule</code> object.
     * </p>
     * 
     * @param construct
     * @param extent
     * @param path
     * @throws XMLException
     */
    public SchemaConformanceRule(String construct, String extent, String path)
            throws XMLException {
        try {
            // Nine characters are cut from the front for "<![CDATA[" and three from the end for
            // "]]>", so "<![CDATA[[x|x<-a]]]>" becomes "[x|x<-a]". This assumes the marker opens
            // the string and "]]>" closes it; if the marker appears elsewhere, the same characters
            // are still cut.
            if (extent.indexOf("<![CDATA[") != -1) {
                // then there is CDATA
                extent = extent.substring(9, extent.length() - 3);
            }
            if (path.indexOf("<![CDATA[") != -1) {
                // then there is CDATA
                path = path.substring(9, path.length() - 3);
            }

            // The construct text must parse to a cell holding SchemeInfo. Anything else throws
            // ClassCastException, which is not turned into XMLException.
            this.construct = (SchemeInfo) new ASG(construct).root().data();
            this.extent = new ASG(extent);
            this.path = new ASG(path);

            // The checks run in this order. No comma means an element. With a comma, the text from
            // index 2 to the first comma decides: an integer, as in "<<12,a,b>>", makes an element
            // relationship, and anything else makes an attribute.
            if (isElement()) {
                this.type = RULE_ELEMENT;
            } else if (isAttribute()) {
                this.type = RULE_ATTRIBUTE;
            } else if (isElementRel()) {
                this.type = RULE_ELEMENTREL;
            } else {
                throw new RuntimeException("Unexpected construct: " + construct);
            }

            // The name is derived last because it reads both the parsed path and the construct.
            this.newConstructName = deriveName(this.path, this.construct);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new XMLException("Unable to read rule.");
        }
    }

    /**
     * <p>
     * Returns the original construct name.
     * </p>
     * 
     * @return
     */
    public SchemeInfo getConstruct() {
        return this.construct;
    }

    /**
     * <p>
     * Returns the extent.
     * </p>
     * 
     * @return
     */
    public ASG getExtent() {
        return this.extent;
    }

    /**
     * <p>
     * Returns the path.
     * </p>
     * 
     * @return
     */
    public ASG getPath() {
        return this.path;
    }

    /**
     * <p>
     * Returns the type of this rule. See the class's public static fields for
     * possible type values.
     * </p>
     * 
     * @return
     */
    public int getType() {
        return this.type;
    }

    /**
     * <p>
     * Returns the new construct name, as derived from the path.
     * </p>
     * 
     * @return
     */
    public String getNewConstructName() {
        return this.newConstructName;
    }

    /**
     * <p>
     * Determines if the original construct is an element.
     * </p>
     * 
     * @return
     */
    protected boolean isElement() {
        if (construct.toString().indexOf(',') == -1) {
            // then must be an element
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * Determines if the original construct is an attribute.
     * </p>
     * 
     * @return
     */
    protected boolean isAttribute() {
        String s = construct.toString();

        // if no comma, can't be an attribute
        if (s.indexOf(',') == -1) {
            return false;
        }
        try {
            // The first comma must be at index 2 or later, or substring throws
            // StringIndexOutOfBoundsException, which is not caught. isElementRel applies the same
            // test with the opposite result, so the two must change together.
            Integer.parseInt(s.substring(2, s.indexOf(',')));
            return false;
        } catch (NumberFormatException e) {
            // then can't be an element relationship, must be an attribute
            return true;
        }
    }

    /**
     * <p>
     * Determines if the original construct is an element relationship.
     * </p>
     * 
     * @return
     */
    protected boolean isElementRel() {
        String s = construct.toString();

        // if no comma, can't be an element relationship
        if (s.indexOf(',') == -1) {
            return false;
        }
        try {
            Integer.parseInt(s.substring(2, s.indexOf(',')));
            return true;
        } catch (NumberFormatException e) {
            // then is not an element relationship (is an attribute instead)
            return false;
        }
    }

    /**
     * <p>
     * Sets the path of this rule, and the updates the new name attribute.
     * </p>
     * 
     * @param value
     * @throws XMLException
     */
    public void setPath(ASG value) throws XMLException {
        this.path = value;
        // The name is rederived on every change so that it follows the current path.
        this.newConstructName = deriveName(value, this.construct);
    }

    /**
     * <p>
     * Returns a tabbed <code>String</code> representation of this object.
     * </p>
     * 
     * @return
     */
    public String toString() {
        return "Rule:" + "\n - Construct: " + this.construct + "\n - Extent: "
                + this.extent + "\n - Path: " + this.path
                + "\n - New construct name: " + this.newConstructName;
    }

    // ---------------------------------------------------------
    // ---------- STATIC METHODS FOR PATH OPERATION ------------
    // ---------------------------------------------------------

    /**
     * <p>
     * This static is passed an <code>ASG</code> representing the path from
     * the XSCs and returns the new name of the construct.
     * </p>
     * 
     * @param g
     * @param oldSchemeInfo
     * @return
     * @throws XMLException
     */
    protected static String deriveName(ASG g, SchemeInfo oldSchemeInfo)
            throws XMLException {
        try {
            QProcLogger.getLogger().finest(
                    "[SchemaConfromanceRule] deriveName input: " + g);

            // Member predicates give each variable a class, and that class replaces the one held
            // in a generator's scheme items.
            List gens = ASG.getGenerators(g.root());
            List preds = ASG.getPredicates(g.root());
            Map varSubclassMap = processMemberPredicates(preds);

            // A path with no generator is rewrapped as a one-generator comprehension over itself,
            // so <<a>> becomes [o|o<-<<a>>]. The recursive call then takes the single-generator
            // branch, so it ends after one step. The comma test looks at the whole path text.
            if (gens.size() == 0) {
                // then dodgy path like [BinaryParent|<everything>] - just
                // create a generator using the construct name
                if (g.toString().indexOf(',') == -1) {
                    // i.e. this is an an element
                    return deriveName(
                            new ASG("[o|o<-" + g.toString().trim() + "]"),
                            oldSchemeInfo);
                } else {
                    // i.e. is an attribute or element rel: use {o1,o2}
                    return deriveName(
                            new ASG("[{o1,o2}|{o1,o2}<-" + g.toString().trim()
                                    + "]"), oldSchemeInfo);
                }
            }

            if (gens.size() == 1) {
                // then is simply a renaming of a scheme name like:
                // [{x,y}|{x,y}<-me_market; fluent_in(x,y)]
                // or maybe an intra-value restructuring like:
                // [[y,x]|[x,y]<-contact]
                // or an element renaming with a selection predicate like:
                // [x|x<-me_joint_venture,x member joint_venture]
                // with 2+ predicates
                Cell gen = (Cell) gens.get(0);
                // A single generator is always treated as the last one, so a tuple pattern binds
                // both of its classes.
                Cell head = ASG.getHead(g.root());
                boolean lastGen = true;
                String newName = getPartialNameFromGenerator(lastGen, gen,
                        getInitialVarCell(gens, head).text(), varSubclassMap);

                // A non-tuple head gives just the partial name, so "fluent_in" becomes
                // "<<fluent_in>>". A tuple head puts the first item of the original construct in
                // front of it.
                if (head.representsTuple() == -1) {
                    // [fluent_in_x|x<-fluent_in]
                    newName = "<<" + newName + ">>";
                    return newName;
                } else {
                    // [{x,y}|{x,y}<-me_market; [x,y] member joint_venture]
                    newName = "<<"
                            + oldSchemeInfo.getSchemeItems()[0]
                            + ","
                            + newName
                            + ">>";
                    return newName;
                }
            } else {
                // assume is not a simple restructuring/renaming operation on a
                // single scheme: is of the general form
                // <<c,t>> <- <<c',t'>> <- ... <<x,y>>
                Cell head = ASG.getHead(g.root());
                // Generators are walked from last to first, and each partial name is put in front,
                // so the final name reads in generator order. The current variable starts at the
                // head and moves to the other variable of each pattern it passes. It does not move
                // across datatype properties, which bind no further variable.
                Cell currentVarCell = getInitialVarCell(gens, head);
                String newName = "";
                for (int i = gens.size() - 1; i >= 0; i--) {
                    Cell gen = (Cell) gens.get(i);
                    Cell genpat = gen.l().r();
                    Cell genbody = gen.r();
                    QProcLogger.getLogger().finest(
                            "[SchemaConformanceRule] Gen: " + gen);
                    boolean lastGen = false;
                    // The last generator binds both ends. When the last one is a datatype
                    // property, the one before it is also treated as last, since the property only
                    // adds ".name".
                    if (i == gens.size() - 1) {
                        // then working at the last (literal?) generator
                        lastGen = true;
                    } else if (i == gens.size() - 2
                            && isDataTypeProperty((Cell) gens.get(gens.size()
                                    - 1))) {
                        lastGen = true;
                    }

                    newName = getPartialNameFromGenerator(lastGen, gen,
                            currentVarCell.text(), varSubclassMap)
                            + newName;

                    if (!isDataTypeProperty(gen)) {
                        currentVarCell = getNextVar(currentVarCell, genpat);
                    }
                }
                QProcLogger.getLogger().finest(
                        "[SchemaConformanceRule] New name: " + newName);
                if (head.representsTuple() == -1) {
                    // [{[y,h]}|h<-[...]]
                    newName = "<<" + newName + ">>";
                } else {
                    // [[x,{[y,h]}]|x<-<<...>>]
                    newName = "<<" + oldSchemeInfo.getSchemeItems()[0] + ","
                            + newName + ">>";
                }
                return newName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new XMLException("Unable to derive name.");
        }
    }

    /**
     * <p>
     * This static method returns a <code>Map</code> with variables relating
     * to class members as keys, and the classes they are members of as the
     * objects. For example, in the following query [ {x,y} | {x,y} <-
     * me_market; [x,y] member joint_venture; my = x or mhly = y], the variables
     * x and y are associated with joint_venture.
     * </p>
     * 
     * @param preds
     * @return
     */
    protected static Map processMemberPredicates(List preds) {
        Map m = new HashMap();
        Iterator it = preds.iterator();
        while (it.hasNext()) {
            Cell pred = (Cell) it.next();

            // For a member predicate, the variable is its right operand and the class is the first
            // scheme item of its left argument. A later predicate on the same variable overwrites
            // an earlier one.
            if (pred.representsFunction("member", new StandardFunctionTable())) {
                // then add to Map
                String var = pred.r().text();
                String subclass = ((SchemeInfo) pred.l().r().data())
                        .getSchemeItems()[0];
                m.put(var, subclass);
                QProcLogger.getLogger().finest(
                        "[SchemaConformanceRule] var/subclass: " + var + "/"
                                + subclass);
            }
        }
        return m;
    }

    /**
     * <p>
     * This method returns the next variable from a generator pattern.
     * It expects to be passed a cell like <code>[x,y]</code>, whereas if
     * it is passed a cell like <code>x</code>, it will throw an exception.
     * </p>
     * 
     * @param currentVarCell
     * @param genpat
     * @return
     */
    protected static Cell getNextVar(Cell currentVarCell, Cell genpat) {
        String currentVar = currentVarCell.text();

        // This returns the other variable of a two-variable pattern: with currentVar x and pattern
        // [x,y], the result is y. If currentVar is neither variable, an exception is thrown.
        if (genpat.representsTuple() == -1) {
            throw new RuntimeException("Unexpected - not a pattern: " + genpat);
        }
        String genpatVar1 = genpat.l().r().text();
        String genpatVar2 = genpat.r().text();
        if (currentVar.equals(genpatVar1)) {
            return genpat.r();
        }
        if (currentVar.equals(genpatVar2)) {
            return genpat.l().r();
        }
        throw new RuntimeException("Unexpected: currentVar " + currentVar
                + " is not equal to any pattern variable from " + genpat);
    }

    /**
     * <p>
     * This method gets the variable cell for the start of the generator
     * pattern, ie. this will return the first <code>x</code> in the following
     * pattern: <code>[y,h] &lt;- [x, {y,h}]</code>.
     * </p>
     * 
     * @param gens
     * @param head
     * @return
     */
    protected static Cell getInitialVarCell(List gens, Cell head) {
        Cell returnCell;
        if (head.representsTuple() == -1) {
            // then is a cell like [fluent_in_x|x<-fluent_in]
            if (lastGenIsLiteralValuedProperty(gens)) {
                // deal with extra generator from extent like
                // [{[x,y]}|{x,y}<-[...]; x.dob = y]
                // where head will be y.dob and so you will need to get the x
                // rather than the head var y
                Cell lastGenPat = ((Cell) gens.get(gens.size() - 1)).l().r();
                returnCell = lastGenPat.l().r();
            } else {
                returnCell = head;
            }
        } else {
            // A tuple head yields its first component, such as x for the head [x,y].
            returnCell = head.l().r();
        }
        QProcLogger.getLogger().finest(
                "[SchemaConformanceRule] Initial variable: " + returnCell);
        return returnCell;
    }

    /**
     * <p>
     * This method takes a list of generator cells, where the head cell rep is
     * <code>[y.dob | {x,y} <- me_customer; x &lt; something]</code>, and
     * returns <code>true</code> if the last generator has a literal-valued
     * property as it's SchemeInfo, eg. <code>dob</code> in this case.
     * </p>
     * 
     * @param gens
     * @return
     */
    protected static boolean lastGenIsLiteralValuedProperty(List gens) {
        // gens must not be empty; deriveName only reaches this after handling the no-generator
        // case. This test must agree with isDataTypeProperty.
        Cell lastGen = (Cell) gens.get(gens.size() - 1);
        Cell lastGenBody = lastGen.r();

        if (lastGenBody.isScheme()) {
            String[] schemeItems = ((SchemeInfo) lastGenBody.data())
                    .getSchemeItems();
            if (schemeItems.length == 3 && schemeItems[2].equals("Literal")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * <p>
     * This takes a cell generator and a variable bound to the start of the
     * generator (eg. y in [y,x]<-[x,y]) and returns a <code>String</code>
     * with the partial name for that generator. The <code>lastGen</code>
     * variable defines if this is the last generator a sequence within a path,
     * and <code>varSubclassMap</code> relates variables to classes.
     * </p>
     * 
     * <p>
     * For example, given the First member predicate in
     * <code>[x | x<-me_market; x member joint_venture; x.mhly > 10000]</code>,
     * this will return <code>joint_venture</code>. Likewise, for the first
     * generator in <code>[x | {x,y} <- me_market; x member joint_venture; x.mhly > 10000]</code>,
     * with the second member predicate being <code>y member joint_venture</code>,
     * will return <code>joint_venture.market.joint_venture</code>.
     * </p>
     * 
     * @param lastGen
     * @param gen
     * @param currentVar
     * @param varSubclassMap
     * @return
     */
    protected static String getPartialNameFromGenerator(boolean lastGen,
            Cell gen, String currentVar, Map varSubclassMap) {
        // The generator body must be a scheme cell. For a tuple pattern, its items are read as
        // property name, first class and second class.
        SchemeInfo si = (SchemeInfo) gen.r().data();
        Cell genPat = gen.l().r();
        String[] schemeItems = si.getSchemeItems();
        String partialName;

        if (genPat.representsTuple() == -1) {
            // Generator pattern is simply a variable, eg. fluent_in_x <-
            // fluent_in, so use the member predicate class for that variable if
            // there is one, else CDM class name (ie. fluent_in in this case).
            partialName = varSubclassMap.containsKey(genPat.text()) ? varSubclassMap
                    .get(genPat.text()).toString() : schemeItems[0];
        } else {
            // Must be a tuple generator
            String firstVar = genPat.l().r().text();
            String secondVar = genPat.r().text();
            String firstClass = schemeItems[1];
            String secondClass = schemeItems[2];
            String propName = schemeItems[0];

            // Classes from member predicates take precedence over those in the scheme.
            if (varSubclassMap.containsKey(firstVar)) {
                firstClass = varSubclassMap.get(firstVar).toString();
            }
            if (varSubclassMap.containsKey(secondVar)) {
                secondClass = varSubclassMap.get(secondVar).toString();
            }

            // A literal-valued property gives ".prop", with a leading dot so it attaches to the
            // partial name placed in front of it.
            if (secondClass.equals("Literal")) {
                // then a dangling attribute (eg. y <- dob<-age<-age2)
                partialName = "." + propName;
            } else {
                // an element relationship or dangling attribute path
                // using transitive closure approach (eg. y <- dob_age<-age<-age2)
                boolean lastIsFirst;
                if (firstVar.equals(currentVar)) {
                    lastIsFirst = true;
                } else {
                    lastIsFirst = false;
                }

                // The class bound to currentVar goes last. With items
                // ["knows","person","company"], pattern [x,y] and currentVar x, the last generator
                // gives "company.knows.person". An earlier generator gives "company.knows.", whose
                // trailing dot joins it to the partial name that follows. If currentVar matches
                // neither variable, the first class is put first.
                if (lastGen) {
                    // then need to bind last var
                    if (lastIsFirst) {
                        partialName = secondClass + "." + propName + "."
                                + firstClass;
                    } else {
                        partialName = firstClass + "." + propName + "."
                                + secondClass;
                    }
                } else {
                    // still trying to reach second-last var
                    if (lastIsFirst) {
                        partialName = secondClass + "." + propName + ".";
                    } else {
                        partialName = firstClass + "." + propName + ".";
                    }
                }
            }
        }

        QProcLogger.getLogger().finest(
                "[SchemaConfromanceRule] currentVar: " + currentVar);
        QProcLogger.getLogger().finest(
                "[SchemaConfromanceRule]    Partial name: " + partialName);

        return partialName;
    }

    /**
     * <p>
     * Returns <code>true</code> if the generator is a data type property,
     * eg. <code>y &lt;- dob</code> rather than, say, <code>y &lt;-
     * age_friend</code>.
     * </p>
     * 
     * @param c
     * @return
     */
    protected static boolean isDataTypeProperty(Cell c) {
        // This is true only for a generator whose body is a scheme of exactly three items ending
        // in "Literal"; every other cell gives false.
        if (c.representsGenerator()) {
            Cell genBody = c.r();
            if (genBody.isScheme()) {
                // is a cell scheme of <<name,urn:,Literal>>
                SchemeInfo si = (SchemeInfo) genBody.data();
                String[] schemeItems = si.getSchemeItems();
                if (schemeItems.length == 3) {
                    // must be <<name,urn:,Literal>>
                    if (schemeItems[2].equals("Literal")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * <p>
     * This returns a <code>List</code> containing the <code>Cell</code>s of
     * the member predicates.
     * </p>
     * 
     * @param g
     * @return
     */
    protected static List getMemberFilters(ASG g) {
        // collect the member predicates
        List gens = new LinkedList();
        Cell c = g.root();

        // This walks the right spine of nested comprehension cells and stops at the first cell
        // that is not one. The list holds the comprehension cells whose qualifier is a
        // two-argument member call, not the predicates alone.
        while (c.representsComprehension()) {
            if (c.l().r().representsFunction("member", 2)) {
                gens.add(c);
            }
            c = c.r();
        }
        return gens;
    }

    /**
     * <p>
     * This method returns an Element object containing the construct, extent
     * and path of this rule.
     * </p>
     * 
     * @param d
     * @return
     */
    public Element toXMLElement(Document d) {
        // construct
        Element rule = d.createElement("rule");
        Element construct = d.createElement("construct");
        construct.setAttribute("construct",
                this.getConstruct().getSchemeNamesString(false));
        rule.appendChild(construct);

        // extent
        Element extent = d.createElement("extent");
        // The CDATA markers are ordinary text here, not a CDATA section, so a serialiser escapes
        // them. The constructor strips them again when such text is read back.
        extent.setTextContent(
                "<![CDATA[" + this.getExtent().toString() + "]]>");
        rule.appendChild(extent);

        // path
        Element path = d.createElement("path");
        path.setTextContent("<![CDATA[" + this.getPath().toString() + "]]>");
        rule.appendChild(path);

        return rule;
    }
    
}
