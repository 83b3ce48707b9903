// Stand-in for the Protege 3 OWL API restriction classes (some, all, has-value and the
// cardinalities), which no registry serves: each wraps one owl:Restriction node of a JenaOWLModel.
package edu.stanford.smi.protegex.owl.model.impl;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.OWL2;

import edu.stanford.smi.protegex.owl.model.OWLAllValuesFrom;
import edu.stanford.smi.protegex.owl.model.OWLCardinality;
import edu.stanford.smi.protegex.owl.model.OWLCardinalityBase;
import edu.stanford.smi.protegex.owl.model.OWLHasValue;
import edu.stanford.smi.protegex.owl.model.OWLMaxCardinality;
import edu.stanford.smi.protegex.owl.model.OWLMinCardinality;
import edu.stanford.smi.protegex.owl.model.OWLQuantifierRestriction;
import edu.stanford.smi.protegex.owl.model.OWLRestriction;
import edu.stanford.smi.protegex.owl.model.OWLSomeValuesFrom;
import edu.stanford.smi.protegex.owl.model.RDFProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;

final class Restrictions {

    private Restrictions() {
    }

    abstract static class Restriction extends LogicalClasses.Anonymous implements OWLRestriction {
        Restriction(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public RDFProperty getOnProperty() {
            return (RDFProperty) model.resource(r.getPropertyResourceValue(OWL.onProperty));
        }

        abstract String word();

        abstract Object argument();

        public String getBrowserText() {
            return getOnProperty().getPrefixedName() + " " + word() + " " + LogicalClasses.text(argument());
        }
    }

    abstract static class Quantifier extends Restriction implements OWLQuantifierRestriction {
        private final org.apache.jena.rdf.model.Property fillerProperty;

        Quantifier(JenaOWLModel model, Resource r, org.apache.jena.rdf.model.Property fillerProperty) {
            super(model, r);
            this.fillerProperty = fillerProperty;
        }

        public RDFResource getFiller() {
            return model.resource(r.getPropertyResourceValue(fillerProperty));
        }

        Object argument() {
            return getFiller();
        }
    }

    static class SomeValuesFrom extends Quantifier implements OWLSomeValuesFrom {
        SomeValuesFrom(JenaOWLModel model, Resource r) {
            super(model, r, OWL.someValuesFrom);
        }

        public char getOperator() {
            return '\u2203';
        }

        String word() {
            return "some";
        }
    }

    static class AllValuesFrom extends Quantifier implements OWLAllValuesFrom {
        AllValuesFrom(JenaOWLModel model, Resource r) {
            super(model, r, OWL.allValuesFrom);
        }

        public char getOperator() {
            return '\u2200';
        }

        String word() {
            return "only";
        }
    }

    static class HasValue extends Restriction implements OWLHasValue {
        HasValue(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public Object getHasValue() {
            return model.value(r.getProperty(OWL.hasValue).getObject());
        }

        Object argument() {
            return getHasValue();
        }

        public char getOperator() {
            return '\u220b';
        }

        String word() {
            return "value";
        }
    }

    abstract static class CardinalityBase extends Restriction implements OWLCardinalityBase {
        private final org.apache.jena.rdf.model.Property[] numbers;

        CardinalityBase(JenaOWLModel model, Resource r, org.apache.jena.rdf.model.Property... numbers) {
            super(model, r);
            this.numbers = numbers;
        }

        public int getCardinality() {
            for (org.apache.jena.rdf.model.Property p : numbers) {
                Statement s = r.getProperty(p);
                if (s != null && s.getObject().isLiteral())
                    return s.getInt();
            }
            return 0;
        }

        Object argument() {
            return getCardinality();
        }
    }

    static class Cardinality extends CardinalityBase implements OWLCardinality {
        Cardinality(JenaOWLModel model, Resource r) {
            super(model, r, OWL.cardinality, OWL2.qualifiedCardinality);
        }

        public char getOperator() {
            return '=';
        }

        String word() {
            return "exactly";
        }
    }

    static class MinCardinality extends CardinalityBase implements OWLMinCardinality {
        MinCardinality(JenaOWLModel model, Resource r) {
            super(model, r, OWL.minCardinality, OWL2.minQualifiedCardinality);
        }

        public char getOperator() {
            return '\u2265';
        }

        String word() {
            return "min";
        }
    }

    static class MaxCardinality extends CardinalityBase implements OWLMaxCardinality {
        MaxCardinality(JenaOWLModel model, Resource r) {
            super(model, r, OWL.maxCardinality, OWL2.maxQualifiedCardinality);
        }

        public char getOperator() {
            return '\u2264';
        }

        String word() {
            return "max";
        }
    }
}
