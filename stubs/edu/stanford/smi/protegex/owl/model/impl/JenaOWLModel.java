// Stand-in for the Protege 3 OWL model (JenaOWLModel), which no registry serves. It answers the
// OWLModel calls of this project from an Apache Jena graph read from the ontology file, and
// classifies the taxonomy with Jena's OWL rule reasoner.
package edu.stanford.smi.protegex.owl.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFList;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.reasoner.ReasonerRegistry;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.OWL2;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.XSD;

import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLProperty;
import edu.stanford.smi.protegex.owl.model.RDFIndividual;
import edu.stanford.smi.protegex.owl.model.RDFProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSNamedClass;

/**
 * Answers the OWLModel calls from a Jena graph by giving each graph resource a single cached
 * wrapper, whose kind create() picks by testing, in order, for a restriction, an anonymous union,
 * intersection, complement or one-of class, a named class, an RDFS class, the property kinds, a
 * datatype, and finally an individual. The listing methods walk the graph's subjects through these
 * wrappers and keep those of the wanted interface, leaving out system or anonymous ones where
 * asked. classify() must run before inferredSuperclasses() gives anything, because until then the
 * map it reads is null and every class gets an empty set. Unlike Protege, the classification uses
 * Jena's rule reasoner, not Pellet.
 */
public class JenaOWLModel implements OWLModel {

    static final String[] SYSTEM_NAMESPACES = { RDF.getURI(), RDFS.getURI(), OWL.getURI(), XSD.getURI() };

    final Model graph;
    private final Map<Resource, RDFResource> wrappers = new HashMap<>();
    private final String defaultNamespace;
    /** Named superclasses of each named class as the reasoner infers them; null until classified. */
    private Map<Resource, Set<Resource>> inferred;

    public JenaOWLModel(Model graph) {
        this.graph = graph;
        String[][] prefixes = { { "rdf", RDF.getURI() }, { "rdfs", RDFS.getURI() }, { "owl", OWL.getURI() },
                { "xsd", XSD.getURI() } };
        for (String[] p : prefixes)
            if (graph.getNsURIPrefix(p[1]) == null && graph.getNsPrefixURI(p[0]) == null)
                graph.setNsPrefix(p[0], p[1]);
        String ns = graph.getNsPrefixURI("");
        if (ns == null) {
            List<Resource> ontologies = graph.listSubjectsWithProperty(RDF.type, OWL.Ontology).toList();
            if (!ontologies.isEmpty() && ontologies.get(0).isURIResource()) {
                String uri = ontologies.get(0).getURI();
                ns = uri.endsWith("#") || uri.endsWith("/") ? uri : uri + "#";
            }
        }
        defaultNamespace = ns;
    }

    // ---- wrapping Jena nodes --------------------------------------------------------------

    /** A literal becomes its Java value, a resource its wrapper. */
    Object value(RDFNode node) {
        return node.isLiteral() ? node.asLiteral().getValue() : resource(node.asResource());
    }

    RDFResource resource(Resource r) {
        r = r.inModel(graph);
        RDFResource w = wrappers.get(r);
        if (w == null) {
            w = create(r);
            wrappers.put(r, w);
        }
        return w;
    }

    private boolean typed(Resource r, Resource... types) {
        for (Resource t : types)
            if (graph.contains(r, RDF.type, t))
                return true;
        return false;
    }

    private RDFResource create(Resource r) {
        if (typed(r, OWL.Restriction) || r.hasProperty(OWL.onProperty)) {
            if (r.hasProperty(OWL.someValuesFrom))
                return new Restrictions.SomeValuesFrom(this, r);
            if (r.hasProperty(OWL.allValuesFrom))
                return new Restrictions.AllValuesFrom(this, r);
            if (r.hasProperty(OWL.hasValue))
                return new Restrictions.HasValue(this, r);
            if (r.hasProperty(OWL.minCardinality) || r.hasProperty(OWL2.minQualifiedCardinality))
                return new Restrictions.MinCardinality(this, r);
            if (r.hasProperty(OWL.maxCardinality) || r.hasProperty(OWL2.maxQualifiedCardinality))
                return new Restrictions.MaxCardinality(this, r);
            return new Restrictions.Cardinality(this, r);
        }
        if (r.isAnon()) {
            if (r.hasProperty(OWL.unionOf))
                return new DefaultOWLUnionClass(this, r, null);
            if (r.hasProperty(OWL.intersectionOf))
                return new LogicalClasses.Intersection(this, r);
            if (r.hasProperty(OWL.complementOf))
                return new LogicalClasses.Complement(this, r);
            if (r.hasProperty(OWL.oneOf))
                return new LogicalClasses.Enumeration(this, r);
        }
        if (r.equals(OWL.Thing) || r.equals(OWL.Nothing) || typed(r, OWL.Class)
                || (r.isURIResource() && (graph.contains(r, RDFS.subClassOf) || graph.contains(null, RDFS.subClassOf, r))
                        && !typed(r, RDFS.Class)))
            return new Resources.NamedClass(this, r);
        if (typed(r, RDFS.Class))
            return new Resources.RDFSNamed(this, r);
        if (typed(r, OWL.ObjectProperty, OWL.TransitiveProperty, OWL.SymmetricProperty, OWL.InverseFunctionalProperty))
            return new Resources.ObjectProperty(this, r);
        if (typed(r, OWL.DatatypeProperty))
            return new Resources.DatatypeProperty(this, r);
        if (typed(r, OWL.FunctionalProperty)) {
            for (Statement s : graph.listStatements(r, RDFS.range, (RDFNode) null).toList())
                if (isDatatype(s.getResource()))
                    return new Resources.DatatypeProperty(this, r);
            return new Resources.ObjectProperty(this, r);
        }
        if (typed(r, RDF.Property, OWL.AnnotationProperty) || r.equals(RDFS.label) || (r.isURIResource() && graph.contains(null, graph.createProperty(r.getURI()))))
            return new Resources.Property(this, r);
        if (isDatatype(r))
            return new Resources.Datatype(this, r);
        return new Resources.Individual(this, r);
    }

    boolean isDatatype(Resource r) {
        return (r.isURIResource() && (XSD.getURI().equals(r.getNameSpace()) || r.equals(RDFS.Literal)))
                || typed(r, RDFS.Datatype);
    }

    List<RDFResource> list(RDFNode head) {
        List<RDFResource> l = new ArrayList<>();
        if (head != null && head.canAs(RDFList.class))
            for (RDFNode n : head.as(RDFList.class).asJavaList())
                if (n.isResource())
                    l.add(resource(n.asResource()));
        return l;
    }

    /** Objects of (r p ?) and, when both is set, subjects of (? p r), each once. */
    Collection<RDFResource> linked(Resource r, org.apache.jena.rdf.model.Property p, boolean both) {
        Set<RDFResource> s = new LinkedHashSet<>();
        for (RDFNode n : graph.listObjectsOfProperty(r, p).toList())
            if (n.isResource())
                s.add(resource(n.asResource()));
        if (both)
            for (Resource n : graph.listSubjectsWithProperty(p, r).toList())
                s.add(resource(n));
        return s;
    }

    // ---- names ---------------------------------------------------------------------------

    static boolean isSystem(Resource r) {
        if (!r.isURIResource())
            return false;
        for (String ns : SYSTEM_NAMESPACES)
            if (r.getURI().startsWith(ns))
                return true;
        return false;
    }

    String name(Resource r) {
        return r.isURIResource() ? r.getURI() : "@" + r.getId().getLabelString();
    }

    String prefixedName(Resource r) {
        if (!r.isURIResource() || r.getLocalName().isEmpty())
            return name(r);
        String ns = r.getNameSpace();
        if (ns.equals(defaultNamespace))
            return r.getLocalName();
        String prefix = graph.getNsURIPrefix(ns);
        return prefix != null && !prefix.isEmpty() ? prefix + ":" + r.getLocalName() : r.getURI();
    }

    // ---- reasoning ------------------------------------------------------------------------

    /** Runs Jena's OWL rule reasoner and keeps, for every named class, its inferred named superclasses. */
    public void classify() {
        InfModel inf = ModelFactory.createInfModel(ReasonerRegistry.getOWLReasoner(), graph);
        Map<Resource, Set<Resource>> result = new HashMap<>();
        for (Object o : getRDFSClasses()) {
            Resource c = ((Resources.Res) o).r;
            Set<Resource> supers = new LinkedHashSet<>();
            for (RDFNode n : inf.listObjectsOfProperty(c, RDFS.subClassOf).toList())
                if (n.isURIResource() && !n.equals(c) && !isSystem(n.asResource())
                        && !inf.contains(n.asResource(), RDFS.subClassOf, c))
                    supers.add(n.asResource());
            // Keep the direct ones: drop a superclass that is above another superclass.
            Set<Resource> direct = new LinkedHashSet<>(supers);
            for (Resource d : supers)
                for (Resource e : supers)
                    if (!d.equals(e) && inf.contains(e, RDFS.subClassOf, d))
                        direct.remove(d);
            result.put(c, direct);
        }
        inferred = result;
    }

    Collection<RDFResource> inferredSuperclasses(Resource c) {
        Set<RDFResource> s = new LinkedHashSet<>();
        if (inferred != null && inferred.containsKey(c))
            for (Resource d : inferred.get(c))
                s.add(resource(d));
        return s;
    }

    // ---- OWLModel -------------------------------------------------------------------------

    public OWLNamedClass getOWLThingClass() {
        return (OWLNamedClass) resource(OWL.Thing);
    }

    public OWLNamedClass getOWLNothing() {
        return (OWLNamedClass) resource(OWL.Nothing);
    }

    public RDFResource getRDFResource(String name) {
        Resource r = null;
        if (name.startsWith("@")) {
            for (Resource s : graph.listSubjects().toList())
                if (s.isAnon() && name.equals(name(s)))
                    r = s;
        } else {
            int colon = name.indexOf(':');
            String uri = null;
            if (colon > 0 && graph.getNsPrefixURI(name.substring(0, colon)) != null && !name.startsWith("http:"))
                uri = graph.getNsPrefixURI(name.substring(0, colon)) + name.substring(colon + 1);
            else if (colon > 0)
                uri = name;
            else if (defaultNamespace != null)
                uri = defaultNamespace + name;
            if (uri != null)
                r = graph.createResource(uri);
        }
        if (r == null || !(r.equals(OWL.Thing) || r.equals(OWL.Nothing) || r.equals(RDFS.label) || graph.containsResource(r)))
            return null;
        return resource(r);
    }

    private <T> Collection<T> subjects(Class<T> kind, boolean userDefined) {
        Set<T> s = new LinkedHashSet<>();
        if (!userDefined && kind.isAssignableFrom(Resources.NamedClass.class)) {
            s.add(kind.cast(getOWLThingClass()));
            s.add(kind.cast(getOWLNothing()));
        }
        for (Resource r : graph.listSubjects().toList()) {
            if (userDefined && (isSystem(r) || r.isAnon()))
                continue;
            RDFResource w = resource(r);
            if (kind.isInstance(w))
                s.add(kind.cast(w));
        }
        return s;
    }

    public Collection getRDFSClasses() {
        Collection<RDFSNamedClass> all = subjects(RDFSNamedClass.class, false);
        all.removeIf(c -> ((Resources.Res) c).r.isAnon());
        return all;
    }

    public Collection getUserDefinedOWLNamedClasses() {
        return subjects(OWLNamedClass.class, true);
    }

    public Collection getUserDefinedRDFSNamedClasses() {
        Collection<RDFSNamedClass> s = subjects(RDFSNamedClass.class, true);
        s.removeIf(c -> c instanceof OWLNamedClass);
        return s;
    }

    public Collection getUserDefinedOWLProperties() {
        return subjects(OWLProperty.class, true);
    }

    public Collection getUserDefinedRDFProperties() {
        Collection<RDFProperty> s = subjects(RDFProperty.class, true);
        s.removeIf(p -> p instanceof OWLProperty);
        return s;
    }

    /**
     * The onlyVisibleClasses flag is ignored in this stub, and every non-system resource typed
     * with an ontology class, owl:Thing or owl:NamedIndividual is returned; in Protege, setting
     * the flag leaves out individuals whose classes are hidden.
     */
    public Collection getUserDefinedRDFIndividuals(boolean onlyVisibleClasses) {
        Collection<RDFIndividual> s = subjects(RDFIndividual.class, false);
        s.removeIf(i -> isSystem(((Resources.Res) i).r) || !isIndividualType(((Resources.Res) i).r));
        return s;
    }

    /** Typed with a class of the ontology, or with owl:Thing or owl:NamedIndividual. */
    private boolean isIndividualType(Resource r) {
        for (RDFNode t : graph.listObjectsOfProperty(r, RDF.type).toList())
            if (!isSystem(t.asResource()) || t.equals(OWL.Thing) || t.equals(OWL2.NamedIndividual))
                return true;
        return false;
    }
}
