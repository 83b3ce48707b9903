// Stand-in for the Protege 3 OWL API entry class of this name, which no registry serves: reads an
// ontology (RDF/XML) into an Apache Jena graph and hands it back as an OWLModel.
package edu.stanford.smi.protegex.owl;

import java.io.InputStream;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;

import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.impl.JenaOWLModel;

public class ProtegeOWL {

    public static OWLModel createJenaOWLModelFromInputStream(InputStream is) throws Exception {
        Model graph = ModelFactory.createDefaultModel();
        graph.read(is, null);
        return new JenaOWLModel(graph);
    }
}
