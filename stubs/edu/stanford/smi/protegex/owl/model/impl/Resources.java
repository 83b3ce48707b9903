// Stand-in for the Protege 3 OWL API resource classes (named classes, properties, datatypes,
// individuals), which no registry serves: each wraps one Jena resource of a JenaOWLModel.
package edu.stanford.smi.protegex.owl.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.OWL2;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.RDFIndividual;
import edu.stanford.smi.protegex.owl.model.RDFProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.RDFSDatatype;
import edu.stanford.smi.protegex.owl.model.RDFSNamedClass;

final class Resources {

    private Resources() {
    }

    /** Any resource of the model. */
    abstract static class Res implements RDFResource {
        final JenaOWLModel model;
        final Resource r;

        Res(JenaOWLModel model, Resource r) {
            this.model = model;
            this.r = r;
        }

        public String getName() {
            return model.name(r);
        }

        public String getURI() {
            return model.name(r);
        }

        public String getNamespace() {
            return r.isURIResource() ? r.getNameSpace() : "";
        }

        public String getLocalName() {
            return r.isURIResource() ? r.getLocalName() : getName();
        }

        public String getPrefixedName() {
            return model.prefixedName(r);
        }

        public String getBrowserText() {
            return getPrefixedName();
        }

        public Collection getRDFTypes() {
            return model.linked(r, RDF.type, false);
        }

        public Collection getRDFProperties() {
            Set<RDFResource> s = new LinkedHashSet<>();
            for (Statement st : model.graph.listStatements(r, null, (RDFNode) null).toList())
                s.add(model.resource(st.getPredicate()));
            return s;
        }

        public Collection getPropertyValues(RDFProperty property) {
            List<Object> l = new ArrayList<>();
            Resource p = ((Res) property).r;
            for (RDFNode n : model.graph.listObjectsOfProperty(r, model.graph.createProperty(p.getURI())).toList())
                l.add(model.value(n));
            return l;
        }

        public Object getPropertyValue(RDFProperty property) {
            Collection values = getPropertyValues(property);
            return values.isEmpty() ? null : values.iterator().next();
        }

        public Collection getReferences() {
            Set<RDFResource> s = new LinkedHashSet<>();
            for (Statement st : model.graph.listStatements(null, null, r).toList())
                s.add(model.resource(st.getSubject()));
            return s;
        }

        public boolean equals(Object o) {
            return o instanceof Res && ((Res) o).r.equals(r);
        }

        public int hashCode() {
            return r.hashCode();
        }

        public String toString() {
            return getBrowserText();
        }
    }

    /** Any class, named or anonymous. */
    abstract static class ClassRes extends Res implements RDFSClass {
        ClassRes(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public boolean isSystem() {
            return JenaOWLModel.isSystem(r);
        }

        /** Individuals typed with this class or, if asked, with one of its asserted subclasses. */
        public Collection getInstances(boolean includingSubclasses) {
            Set<RDFResource> s = new LinkedHashSet<>();
            if (r.equals(OWL.Thing)) {
                s.addAll(model.getUserDefinedRDFIndividuals(true));
                return s;
            }
            Set<Resource> classes = new LinkedHashSet<>();
            classes.add(r);
            if (includingSubclasses)
                for (Object sub : subclasses())
                    classes.add(((Res) sub).r);
            for (Resource c : classes)
                for (Resource i : model.graph.listSubjectsWithProperty(RDF.type, c).toList())
                    if (model.resource(i) instanceof RDFIndividual)
                        s.add(model.resource(i));
            return s;
        }

        private Collection subclasses() {
            Set<RDFResource> s = new LinkedHashSet<>();
            List<Resource> todo = new ArrayList<>(List.of(r));
            while (!todo.isEmpty())
                for (Resource sub : model.graph.listSubjectsWithProperty(RDFS.subClassOf, todo.remove(0)).toList())
                    if (s.add(model.resource(sub)))
                        todo.add(sub);
            return s;
        }

        /** The asserted superclasses: rdfs:subClassOf objects and owl:equivalentClass partners. */
        public Collection getSuperclasses(boolean transitive) {
            Set<RDFResource> s = new LinkedHashSet<>();
            List<Res> todo = new ArrayList<>(List.of(this));
            while (!todo.isEmpty()) {
                Res c = todo.remove(0);
                Set<RDFResource> direct = new LinkedHashSet<>(model.linked(c.r, RDFS.subClassOf, false));
                direct.addAll(model.linked(c.r, OWL.equivalentClass, true));
                for (RDFResource d : direct)
                    if (!d.equals(this) && s.add(d) && transitive && d instanceof ClassRes)
                        todo.add((Res) d);
            }
            return s;
        }
    }

    /** A class named in an RDF Schema only (rdfs:Class). */
    static class RDFSNamed extends ClassRes implements RDFSNamedClass {
        RDFSNamed(JenaOWLModel model, Resource r) {
            super(model, r);
        }
    }

    /** A named OWL class. */
    static class NamedClass extends RDFSNamed implements OWLNamedClass {
        NamedClass(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public Collection getInferredSuperclasses() {
            return model.inferredSuperclasses(r);
        }

        public Collection getDisjointClasses() {
            Set<RDFResource> s = new LinkedHashSet<>(model.linked(r, OWL.disjointWith, true));
            for (Resource all : model.graph.listSubjectsWithProperty(RDF.type, OWL2.AllDisjointClasses).toList()) {
                List<RDFResource> members = model.list(all.getPropertyResourceValue(OWL2.members));
                if (members.contains(this))
                    s.addAll(members);
            }
            s.remove(this);
            return s;
        }
    }

    /** A property; an rdf:Property when it is neither an object nor a datatype property. */
    static class Property extends Res implements RDFProperty {
        Property(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        private Collection classes(org.apache.jena.rdf.model.Property which, boolean includingSuperproperties) {
            Set<RDFResource> s = new LinkedHashSet<>(model.linked(r, which, false));
            if (includingSuperproperties)
                for (RDFResource sup : model.linked(r, RDFS.subPropertyOf, false))
                    if (sup instanceof Property && !sup.equals(this))
                        s.addAll(((Property) sup).classes(which, true));
            return s;
        }

        public Collection getDomains(boolean includingSuperproperties) {
            return classes(RDFS.domain, includingSuperproperties);
        }

        public Collection getRanges(boolean includingSuperproperties) {
            return classes(RDFS.range, includingSuperproperties);
        }

        public Collection getEquivalentProperties() {
            return model.linked(r, OWL.equivalentProperty, true);
        }

        public Collection getSubproperties(boolean transitive) {
            Set<RDFResource> s = new LinkedHashSet<>();
            List<Resource> todo = new ArrayList<>(List.of(r));
            while (!todo.isEmpty())
                for (Resource sub : model.graph.listSubjectsWithProperty(RDFS.subPropertyOf, todo.remove(0)).toList())
                    if (!sub.equals(r) && s.add(model.resource(sub)) && transitive)
                        todo.add(sub);
            return s;
        }

        public RDFProperty getInverseProperty() {
            for (RDFResource p : model.linked(r, OWL.inverseOf, true))
                if (p instanceof RDFProperty)
                    return (RDFProperty) p;
            return null;
        }

        public boolean isFunctional() {
            return model.graph.contains(r, RDF.type, OWL.FunctionalProperty);
        }

        public boolean isObjectProperty() {
            return false;
        }

        public RDFSDatatype getRangeDatatype() {
            for (RDFNode n : model.graph.listObjectsOfProperty(r, RDFS.range).toList())
                if (n.isResource() && model.isDatatype(n.asResource()))
                    return (RDFSDatatype) model.resource(n.asResource());
            return null;
        }
    }

    static class ObjectProperty extends Property implements OWLObjectProperty {
        ObjectProperty(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public boolean isObjectProperty() {
            return true;
        }

        public boolean isTransitive() {
            return model.graph.contains(r, RDF.type, OWL.TransitiveProperty);
        }

        public boolean isSymmetric() {
            return model.graph.contains(r, RDF.type, OWL.SymmetricProperty);
        }

        public boolean isInverseFunctional() {
            return model.graph.contains(r, RDF.type, OWL.InverseFunctionalProperty);
        }
    }

    static class DatatypeProperty extends Property implements OWLDatatypeProperty {
        DatatypeProperty(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        /** The one domain, a union of the domains when there are several, or null when none. */
        public RDFSClass getDomain(boolean includingSuperproperties) {
            List<RDFResource> domains = new ArrayList<>(getDomains(includingSuperproperties));
            if (domains.isEmpty())
                return null;
            if (domains.size() == 1)
                return (RDFSClass) domains.get(0);
            return new DefaultOWLUnionClass(model, model.graph.createResource(), domains);
        }
    }

    static class Datatype extends Res implements RDFSDatatype {
        Datatype(JenaOWLModel model, Resource r) {
            super(model, r);
        }
    }

    static class Individual extends Res implements OWLIndividual {
        Individual(JenaOWLModel model, Resource r) {
            super(model, r);
        }

        public Collection getDifferentFrom() {
            return model.linked(r, OWL.differentFrom, true);
        }
    }
}
