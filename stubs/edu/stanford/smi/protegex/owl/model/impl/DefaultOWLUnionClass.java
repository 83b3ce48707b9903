// Stand-in for the Protege 3 OWL API class of this name, which no registry serves: a union class
// (owl:unionOf) read from a Jena graph, or made from several domains of one property.
package edu.stanford.smi.protegex.owl.model.impl;

import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;

import edu.stanford.smi.protegex.owl.model.OWLUnionClass;
import edu.stanford.smi.protegex.owl.model.RDFResource;

public class DefaultOWLUnionClass extends LogicalClasses.NAry implements OWLUnionClass {

    DefaultOWLUnionClass(JenaOWLModel model, Resource r, List<RDFResource> operands) {
        super(model, r, OWL.unionOf, operands);
    }

    public char getOperatorSymbol() {
        return '\u2294';
    }

    String word() {
        return "or";
    }
}
