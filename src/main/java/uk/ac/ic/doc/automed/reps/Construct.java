/*
 * Models one construct of a model and keeps it in step with MDR. Each scheme position, constraint
 * definition and editor property is written to MDR first and only then cached in the object.
 * Constraints and properties are read from MDR lazily, on first use. A static registry maps CID to
 * construct for every construct built with a model, and getConstruct makes the models load before
 * it looks one up. write and read work as a pair over the textual model syntax: write emits a
 * construct block of scheme, constraint and property lines, and read parses such a block back
 * through the same setters that write to MDR.
 */
package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * A construct of a model: its class (1 nodal, 2 link-nodal, 3 link, 4 constraint), whether it is
 * a root, its scheme (a list of ConstructScheme), constraint definitions, the drawable classes and
 * colours of the editor. Constructs are registered by CID and compared by CID, which is also the
 * order they were created in.
 */
public class Construct implements Positionable, Comparator {
    /**
     * Construct classes, held in cClass and written as the number after "class" in the text form.
     */
    public static final int NODAL = 1, LINK_NODAL = 2, LINK = 3, CONSTRAINT = 4;
    /** Kinds of scheme position; a constraint position has HDM type 9. */
    public static final int SCHEME_NODE_NAME = 1, SCHEME_LABEL = 2, SCHEME_REFERENCE = 3,
            SCHEME_EDGE_NAME = 4, SCHEME_CONSTRAINT = 9;

    /**
     * Registry from Integer CID to construct, filled by the constructor and emptied by retract or
     * clearConstructs. ConstructArray is never in it, because its model is null.
     */
    private static final Map constructs = new HashMap();

    /** The construct of "array" schema objects; it belongs to no model. */
    public static final Construct ConstructArray = new Construct(null, -1, "array", NODAL, true);

    private final Model model;
    private final int cid;
    private final String name;
    private final int cClass;
    private final boolean isRoot;
    /**
     * Scheme positions in the order they were added; the entry at index i has position i + 1.
     */
    List conScheme = new ArrayList();
    /**
     * Constraint name to definition, null until constraints() first loads it.
     */
    private Map constraints;
    /**
     * Property name to Integer or String, null until properties() first loads it.
     */
    private Map properties;

    public Construct(Model model, int cid, String name, int cClass, boolean isRoot) {
        this.model = model;
        this.cid = cid;
        this.name = name;
        this.cClass = cClass;
        this.isRoot = isRoot;
        // Only constructs that belong to a model are registered, so the shared ConstructArray
        // cannot shadow a real CID.
        if (model != null)
            constructs.put(new Integer(cid), this);
    }

    public static Construct getConstruct(int cid) {
        Model.loadModels();     // the constructs register themselves as the models load
        // Null when no loaded construct has this CID, including -1 of ConstructArray.
        return (Construct) constructs.get(new Integer(cid));
    }

    public static void clearConstructs() {
        // Only forgets the in-memory lookup; nothing is removed from MDR, and constructs built
        // later register again.
        constructs.clear();
    }

    public int getCID() { return cid; }
    public String getName() { return name; }
    public int getConstructClass() { return cClass; }
    public boolean isRoot() { return isRoot; }
    public Model getModel() { return model; }

    public ConstructScheme[] getScheme() {
        // A fresh array on each call, so changing it leaves the scheme list as it is.
        return (ConstructScheme[]) conScheme.toArray(new ConstructScheme[0]);
    }

    public int compare(Object a, Object b) {
        // Orders by CID, so sorting gives creation order; for example, CIDs 3 and 7 give -4,
        // putting 3 first.
        return ((Construct) a).cid - ((Construct) b).cid;
    }

    public String toString() {
        // ConstructArray prints as "construct:array"; any other construct prints its model name
        // first, as in "construct:sql.table".
        return "construct:" + (model == null ? "" : model.getName() + ".") + name;
    }

    // ------------------------------------------------------------------ scheme definition

    private void addScheme(int type, int hdmType, Construct arg, int lowerBound, int upperBound, boolean isKey) {
        // The first position added gets 1, the second gets 2, and so on.
        int position = conScheme.size() + 1;
        // MDR takes argument CID 0 to mean that the position has no argument construct.
        int argCID = arg == null ? 0 : arg.getCID();
        try {
            // MDR is written before the local list, so a failure leaves conScheme unchanged and
            // the next call retries the same position number.
            MDR.createConstructScheme(cid, position, type, isKey, hdmType, lowerBound, upperBound, argCID);
        } catch (Exception e) {
            throw new InconsistentException("Unable to add scheme position " + position + " to " + this, e);
        }
        // The argument CID is kept as text, for example "12", or null when there is no argument.
        ConstructScheme cs = new ConstructScheme(cid, position, type, arg == null ? null : argCID + "", isKey,
                hdmType, lowerBound, upperBound);
        // Keeps the argument object itself, so getArgConstruct needs no lookup by CID.
        cs.setArgConstruct(arg);
        conScheme.add(cs);
    }

    /**
     * The defaults are exactly one value (bounds 1 and 1) and part of the key.
     */
    public void addNodeNameScheme() { addNodeNameScheme(1, 1, true); }
    public void addNodeNameScheme(int lowerBound, int upperBound, boolean isKey) {
        addScheme(SCHEME_NODE_NAME, SCHEME_NODE_NAME, null, lowerBound, upperBound, isKey);
    }

    public void addEdgeNameScheme(boolean isKey) {
        addScheme(SCHEME_EDGE_NAME, SCHEME_EDGE_NAME, null, 1, 1, isKey);
    }

    public void addLabelScheme() { addLabelScheme(true); }
    public void addLabelScheme(boolean isKey) { addLabelScheme(1, 1, isKey); }
    public void addLabelScheme(int lowerBound, int upperBound, boolean isKey) {
        addScheme(SCHEME_LABEL, SCHEME_LABEL, null, lowerBound, upperBound, isKey);
    }

    public void addReferenceScheme(Construct arg) { addReferenceScheme(arg, true); }
    public void addReferenceScheme(Construct arg, boolean isKey) { addReferenceScheme(arg, 1, 1, isKey); }
    public void addReferenceScheme(Construct arg, int lowerBound, int upperBound, boolean isKey) {
        addScheme(SCHEME_REFERENCE, SCHEME_REFERENCE, arg, lowerBound, upperBound, isKey);
    }

    /**
     * The HDM type of a constraint position is 9, the same as its kind.
     */
    public void addConstraintScheme(boolean isKey) { addConstraintScheme(1, 1, isKey); }
    public void addConstraintScheme(int lowerBound, int upperBound, boolean isKey) {
        addScheme(SCHEME_CONSTRAINT, SCHEME_CONSTRAINT, null, lowerBound, upperBound, isKey);
    }

    // ------------------------------------------------------------------ constraint definitions

    private Map constraints() {
        // Loaded once and cached. ConstructArray, with a negative CID, gets an empty map without
        // asking MDR.
        if (constraints == null) {
            try {
                constraints = cid < 0 ? new HashMap() : MDR.getConstraintDefinitions(cid);
            } catch (Exception e) {
                throw new InconsistentException("Unable to read the constraints of " + this, e);
            }
        }
        return constraints;
    }

    /** The definition of the named constraint, null when there is none. */
    public String getConstraintDefinition(String constraintName) {
        return (String) constraints().get(constraintName);
    }

    public void setConstraintDefinition(String constraintName, String definition) {
        try {
            // The cache is loaded after the MDR write, so it may already hold the new value; the
            // put keeps it right either way.
            MDR.setConstraintDefinition(cid, constraintName, definition);
        } catch (Exception e) {
            throw new InconsistentException("Unable to set constraint " + constraintName + " of " + this, e);
        }
        constraints().put(constraintName, definition);
    }

    // ------------------------------------------------------------------ properties

    /** Property name to Integer or String value, read from MDR on first use. */
    private Map properties() {
        // A TreeMap keeps the names sorted, so write emits the properties in name order.
        if (properties == null) {
            properties = new TreeMap();
            // With no model there is no MID to ask for, so ConstructArray keeps an empty map.
            if (model != null) {
                String[] names = {"fgColor", "bgColor", "txtColor", "xpos", "ypos", "lblxpos", "lblypos"};
                try {
                    for (int i = 0; i < names.length; i++) {
                        Integer v = MDR.getIntegerConstructProperty(model.getMID(), cid, names[i]);
                        // Properties that MDR does not hold are left out, so the getters fall back
                        // to their defaults.
                        if (v != null)
                            properties.put(names[i], v);
                    }
                    String[] texts = {"vertexDrawable", "arcDrawable"};
                    for (int i = 0; i < texts.length; i++) {
                        String v = MDR.getStringConstructProperty(model.getMID(), cid, texts[i]);
                        if (v != null)
                            properties.put(texts[i], v);
                    }
                } catch (Exception e) {
                    throw new InconsistentException("Unable to read the properties of " + this, e);
                }
            }
        }
        return properties;
    }

    /**
     * value must be an Integer or a String. Any other type, or ConstructArray's null model, fails
     * inside the try and is reported as InconsistentException.
     */
    void setProperty(String pname, Object value) {
        try {
            // An Integer goes to the integer column with the string column null, and a String goes
            // the other way round.
            if (value instanceof Integer)
                MDR.setConstructProperty(model.getMID(), cid, pname, (Integer) value, null);
            else
                MDR.setConstructProperty(model.getMID(), cid, pname, null, (String) value);
        } catch (Exception e) {
            throw new InconsistentException("Unable to set " + pname + " of " + this, e);
        }
        // The cache changes only after MDR accepted the value.
        properties().put(pname, value);
    }

    private int intProperty(String pname) {
        Integer v = (Integer) properties().get(pname);
        // A missing position reads as 0.
        return v == null ? 0 : v.intValue();
    }

    private Color colorProperty(String pname, Color dflt) {
        Integer v = (Integer) properties().get(pname);
        // The stored int is read as ARGB with alpha, as getRGB wrote it; opaque red is stored as
        // -65536 (0xFFFF0000) and comes back as opaque red.
        return v == null ? dflt : new Color(v.intValue(), true);
    }

    /** Class name of the editor's vertex drawable, null for the default of the construct class. */
    public String getVertexDrawable() { return (String) properties().get("vertexDrawable"); }
    public void setVertexDrawable(String className) { setProperty("vertexDrawable", className); }
    /** Class name of the editor's arc drawable, null for the default of the construct class. */
    public String getArcDrawable() { return (String) properties().get("arcDrawable"); }
    public void setArcDrawable(String className) { setProperty("arcDrawable", className); }

    public Color getForegroundColor() { return colorProperty("fgColor", Color.BLACK); }
    /**
     * Stores the ARGB int, so alpha survives the round trip.
     */
    public void setForegroundColor(Color c) { setProperty("fgColor", new Integer(c.getRGB())); }
    public Color getBackgroundColor() { return colorProperty("bgColor", Color.WHITE); }
    public void setBackgroundColor(Color c) { setProperty("bgColor", new Integer(c.getRGB())); }
    public Color getTextColor() { return colorProperty("txtColor", Color.BLACK); }
    public void setTextColor(Color c) { setProperty("txtColor", new Integer(c.getRGB())); }

    public int getXPos() { return intProperty("xpos"); }
    public int getYPos() { return intProperty("ypos"); }
    /**
     * Keeps the current y, and both coordinates are written again.
     */
    public void setXPos(int x) { setPosition(x, getYPos()); }
    public void setYPos(int y) { setPosition(getXPos(), y); }
    public void setPosition(int x, int y) {
        // These are two separate MDR writes; if the second fails, the new xpos is already stored
        // and cached.
        setProperty("xpos", new Integer(x));
        setProperty("ypos", new Integer(y));
    }
    /**
     * Absolute and relative positions are the same, because a construct is positioned relative to
     * nothing.
     */
    public void setAbsolutePosition(int x, int y) { setPosition(x, y); }
    public Point getPosition() { return new Point(getXPos(), getYPos()); }
    public Point getAbsolutePosition() { return getPosition(); }
    public Positionable getPositionedRelativeTo() { return null; }
    public int getLabelXPos() { return intProperty("lblxpos"); }
    public int getLabelYPos() { return intProperty("lblypos"); }
    public Point getLabelPosition() { return new Point(getLabelXPos(), getLabelYPos()); }
    public void setLabelXPos(int x) { setLabelPosition(x, getLabelYPos()); }
    public void setLabelYPos(int y) { setLabelPosition(getLabelXPos(), y); }
    /**
     * Like setPosition, these are two separate writes and the first is not undone when the second
     * fails.
     */
    public void setLabelPosition(int x, int y) {
        setProperty("lblxpos", new Integer(x));
        setProperty("lblypos", new Integer(y));
    }
    public String getLabel() { return name; }
    /** Does nothing; the label of a construct is its name. */
    public void setLabel(String label) { }
    public Object getRepObject() { return this; }

    // ------------------------------------------------------------------ removal

    /**
     * Removes the construct from MDR and from its model.
     */
    public void retract() {
        // The registry entry is dropped only after both the MDR removal and the model's map
        // removal succeed; a failure in either keeps it registered.
        try {
            MDR.removeConstruct(cid);
            model.removeConstructFromMap(name);
        } catch (Exception e) {
            throw new InconsistentException("Failed to retract " + this, e);
        }
        constructs.remove(new Integer(cid));
    }

    // ------------------------------------------------------------------ text forms

    public String getConstructDescription(String prefix, boolean full) {
        // Example: prefix "", CID 5, name "table", class 1 and root give "5 table class 1 root".
        StringBuffer sb = new StringBuffer(prefix + cid + " " + name + " class " + cClass + (isRoot ? " root" : ""));
        if (full) {
            sb.append(" <<");
            ConstructScheme[] s = getScheme();
            for (int i = 0; i < s.length; i++) {
                // With full set, a name position and then a reference to "table" add "
                // <<name,ref:table>>".
                sb.append(i > 0 ? "," : "").append(schemeKindName(s[i].getType()));
                if (s[i].getArgConstruct() != null)
                    sb.append(':').append(s[i].getArgConstruct().getName());
            }
            sb.append(">>");
        }
        return sb.append('\n').toString();
    }

    private static String schemeKindName(int type) {
        switch (type) {
        case SCHEME_NODE_NAME: return "name";
        case SCHEME_LABEL: return "label";
        case SCHEME_REFERENCE: return "ref";
        case SCHEME_EDGE_NAME: return "edge";
        case SCHEME_CONSTRAINT: return "constraint";
        }
        // An unknown kind is shown as its number, for example "7".
        return "" + type;
    }

    /**
     * Emits the block that read parses back: a header, then scheme, constraint and property lines,
     * then a closing brace.
     */
    public void write(PrintWriter pw, String prefix) {
        pw.println(prefix + "construct " + Syntax.makeIdentifierSafe(name) + " class " + cClass
                + (isRoot ? " root" : "") + " {");
        ConstructScheme[] s = getScheme();
        for (int i = 0; i < s.length; i++) {
            // Example: a reference position that is a key, with bounds 1 and 1, is written as "
            // scheme 3 3 1 1 key arg table".
            String line = prefix + "  scheme " + s[i].getType() + " " + s[i].getHDMType() + " "
                    + s[i].getLowerBound() + " " + s[i].getUpperBound() + (s[i].isKey() ? " key" : "");
            Construct arg = s[i].getArgConstruct();
            if (arg != null) {
                line += " arg " + Syntax.makeIdentifierSafe(arg.getName());
                // "of" is added only for an argument from another model; read looks up an argument
                // without "of" in the construct's own model.
                if (arg.getModel() != model)
                    line += " of " + Syntax.makeIdentifierSafe(arg.getModel().getName());
            }
            pw.println(line);
        }
        // The constraints are copied into a TreeMap so that they are written in name order.
        for (Iterator i = new TreeMap(constraints()).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            pw.println(prefix + "  constraint " + Syntax.makeIdentifierSafe((String) e.getKey()) + " "
                    + Syntax.escapeString((String) e.getValue()));
        }
        for (Iterator i = properties().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            // Integers are written bare and strings escaped, so read restores the type from the
            // token kind (NUMBER or STRING).
            pw.println(prefix + "  property " + e.getKey() + " "
                    + (v instanceof Integer ? v.toString() : Syntax.escapeString((String) v)));
        }
        pw.println(prefix + "}");
    }

    private static int number(Syntax.Token t) throws AutoRepException {
        try {
            // Parses the token's text, so the parse fails with the token in the message when the
            // text is not a whole number.
            return Integer.parseInt(t.sval);
        } catch (NumberFormatException e) {
            throw new AutoRepException("expected a number but found " + t);
        }
    }

    /**
     * Reads one construct definition into model, starting at its "construct" keyword, and moves
     * past its closing brace.
     */
    static void read(Model model, Syntax.Tokenizer in) throws IOException, AutoRepException, AutoMedException, SQLException {
        // The tokenizer must already stand on the construct keyword; the name may be an identifier
        // or a quoted string.
        in.getCurrentToken(Syntax.CONSTRUCT);
        String cName = in.getNextToken(Syntax.IDENTIFIER, Syntax.STRING).sval;
        in.getNextToken(Syntax.CLASS);
        int cClass = number(in.getNextToken(Syntax.NUMBER));
        // Looks ahead one token; if it is "root", it steps past it, so the current token is the
        // brace either way.
        boolean root = in.getNextToken().type == Syntax.ROOT;
        if (root)
            in.getNextToken();
        in.getCurrentToken(Syntax.LBRACE);
        // The construct is created in the model before the body is read, so each body line is
        // written to MDR as it is parsed.
        Construct c = model.createConstruct(cName, cClass, root);
        Syntax.Token t = in.getNextToken();
        // t always holds the first token after the last entry parsed.
        while (t.type != Syntax.RBRACE) {
            if (t.type == Syntax.SCHEME) {
                int type = number(in.getNextToken(Syntax.NUMBER));
                int hdmType = number(in.getNextToken(Syntax.NUMBER));
                int lower = number(in.getNextToken(Syntax.NUMBER));
                int upper = number(in.getNextToken(Syntax.NUMBER));
                // After the four numbers, an optional "key" may come, then an optional "arg"; this
                // is the order write uses.
                t = in.getNextToken();
                boolean key = t.type == Syntax.KEY;
                if (key)
                    t = in.getNextToken();
                Construct arg = null;
                if (t.type == Syntax.ARG) {
                    String argName = in.getNextToken(Syntax.IDENTIFIER, Syntax.STRING).sval;
                    Model argModel = model;
                    t = in.getNextToken();
                    // An optional "of" names the model that holds the argument construct;
                    // otherwise it is the construct's own model.
                    if (t.type == Syntax.OF) {
                        argModel = Model.getModel(in.getNextToken(Syntax.IDENTIFIER, Syntax.STRING).sval);
                        t = in.getNextToken();
                    }
                    arg = argModel.getConstruct(argName);
                }
                // Positions are numbered in the order their scheme lines appear.
                c.addScheme(type, hdmType, arg, lower, upper, key);
            } else if (t.type == Syntax.CONSTRAINT) {
                String consName = in.getNextToken(Syntax.IDENTIFIER, Syntax.STRING).sval;
                c.setConstraintDefinition(consName, in.getNextToken(Syntax.STRING).sval);
                t = in.getNextToken();
            } else if (t.type == Syntax.PROPERTY) {
                String pname = in.getNextToken(Syntax.IDENTIFIER).sval;
                Syntax.Token v = in.getNextToken(Syntax.NUMBER, Syntax.STRING);
                // A NUMBER becomes an Integer and a STRING stays a String, matching the two MDR
                // columns.
                c.setProperty(pname, v.type == Syntax.NUMBER ? (Object) new Integer(number(v)) : v.sval);
                t = in.getNextToken();
            } else {
                // Entries already read stay written to MDR and the construct stays created when
                // this error is thrown.
                throw new AutoRepException("expected scheme, constraint, property or } in construct "
                        + cName + " but found " + t);
            }
        }
        // Steps past the closing brace, so the caller starts at the next token.
        in.getNextToken();
    }
}
