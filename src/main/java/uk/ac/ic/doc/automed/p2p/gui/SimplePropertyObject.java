/*
 * Name/value property that can write edits through to a RuntimeParameters object. setValue changes
 * the value only when the property is editable, and then, if parameters were given, stores it
 * there under the property name. Instances sort by name.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.io.Serializable;

import uk.ac.ic.doc.automed.p2p.gui.graph.GVisualisable;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

public class SimplePropertyObject implements PropertyObject, Serializable,
        Comparable {
    protected Object value;
    protected String name;
    /**
     * Not assigned in this class, so getAllowedValues returns null unless a subclass sets it.
     */
    protected Object[] allowedValues;
    private boolean editable;
    private RuntimeParameters params;


    public SimplePropertyObject() {
        this(null, null, true, null);
    }

    public SimplePropertyObject(String name, String value, boolean editable,
                                RuntimeParameters params) {
        this.name = name;
        this.value = value;
        this.editable = editable;
        this.params = params;
    }

    /**
     * Shared divider entry with an empty name and a row of '=' characters. It is editable through
     * the default constructor, but getValue is overridden, so setValue never changes what it
     * shows.
     */
    public static final PropertyObject SEPARATOR = new SimplePropertyObject() {
        public String getName() { return ""; }

        public Object getValue() { return "=============="; }
    };

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object newValue) {
        if (isEditable()) {
            value = newValue;
            if (params != null)
                params.setParameter(getName(), value);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public Object[] getAllowedValues() {
        return allowedValues;
    }

    public Object[] handleEvent(GVisualisable source, Object data) {
        return null;
    }


    /**
     * Compares names only. The argument must be a SimplePropertyObject and both names must be
     * non-null, because the cast and String.compareTo are unchecked. SEPARATOR's empty name sorts
     * before any non-empty name.
     */
    public int compareTo(Object o2) {
        int r = -1;
        SimplePropertyObject po2 = (SimplePropertyObject) o2;
        String n1 = getName();
        String n2 = po2.getName();
        r = n1.compareTo(n2);
        return r;
    }
}
