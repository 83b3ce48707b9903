// Stand-in for the Protege 3 OWL API anonymous class expressions (intersection, complement,
// enumeration), which no registry serves: each wraps one Jena blank node of a JenaOWLModel.
package edu.stanford.smi.protegex.owl.model.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;

import edu.stanford.smi.protegex.owl.model.OWLAnonymousClass;
import edu.stanford.smi.protegex.owl.model.OWLComplementClass;
import edu.stanford.smi.protegex.owl.model.OWLEnumeratedClass;
import edu.stanford.smi.protegex.owl.model.OWLIntersectionClass;
import edu.stanford.smi.protegex.owl.model.OWLNAryLogicalClass;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.RDFSNamedClass;

final class LogicalClasses {

    private LogicalClasses() {
    }

    /** Browser text of an operand: nested expressions in brackets. */
    static String text(Object operand) {
        String t = String.valueOf(operand);
        return operand instanceof Anonymous ? "(" + t + ")" : t;
    }

    abstract static class Anonymous extends Resources.ClassRes implements OWLAnonymousClass {
        Anonymous(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public boolean hasEquivalentClass(RDFSClass other) {
            Resource o = ((Resources.Res) other).r;
            return model.graph.contains(o, OWL.equivalentClass, r) || model.graph.contains(r, OWL.equivalentClass, o);
        }
    }

    /** Union or intersection over an explicit operand list, or over the one in the graph. */
    abstract static class NAry extends Anonymous implements OWLNAryLogicalClass {
        private final List<RDFResource> operands;

        NAry(JenaOWLModel model, Resource r, org.apache.jena.rdf.model.Property listProperty, List<RDFResource> operands) {
            super(model, r);
            this.operands = operands != null ? operands : model.list(r.getPropertyResourceValue(listProperty));
        }

        public Collection getOperands() {
            return operands;
        }

        public Collection getNamedOperands() {
            return operands.stream().filter(o -> o instanceof RDFSNamedClass).collect(Collectors.toList());
        }

        abstract String word();

        public String getBrowserText() {
            return operands.stream().map(LogicalClasses::text).collect(Collectors.joining(" " + word() + " "));
        }
    }

    static class Intersection extends NAry implements OWLIntersectionClass {
        Intersection(JenaOWLModel model, Resource r) {
            super(model, r, OWL.intersectionOf, null);
        }

        public char getOperatorSymbol() {
            return '\u2293';
        }

        String word() {
            return "and";
        }
    }

    static class Complement extends Anonymous implements OWLComplementClass {
        Complement(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public RDFSClass getComplement() {
            return (RDFSClass) model.resource(r.getPropertyResourceValue(OWL.complementOf));
        }

        public char getOperatorSymbol() {
            return '\u00ac';
        }

        public String getBrowserText() {
            return "not " + text(getComplement());
        }
    }

    static class Enumeration extends Anonymous implements OWLEnumeratedClass {
        Enumeration(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public Collection getOneOf() {
            return model.list(r.getPropertyResourceValue(OWL.oneOf));
        }

        public Iterator listOneOf() {
            return getOneOf().iterator();
        }

        public String getBrowserText() {
            return "{" + ((Collection<?>) getOneOf()).stream().map(String::valueOf).collect(Collectors.joining(" ")) + "}";
        }
    }
}
