package uk.ac.ic.doc.automed.wrappers;

import java.io.InputStream;
import java.net.URL;

import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import uk.ac.ic.doc.automed.reps.AccessMethod;

/**
 * Wrapper of an OWL-DL ontology file (a URL, or a file name): loads it into a Protege OWL
 * model, from which ICOWLDLWrapperFactory builds the schema.
 */
public class ICOWLDLWrapper extends AutoMedWrapper {

	private OWLModel owlModel;

	public ICOWLDLWrapper() {
	}

	public ICOWLDLWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	public OWLModel getOWLModel() {
		return owlModel;
	}

	protected void connect() throws DataSourceException {
		try {
			InputStream in = url.indexOf(':') > 1 ? new URL(url).openStream() : new java.io.FileInputStream(url);
			owlModel = ProtegeOWL.createJenaOWLModelFromInputStream(in);
			in.close();
		} catch (Exception e) {
			throw new DataSourceException("Cannot load the ontology " + url, e);
		}
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new ICOWLDLWrapperFactory();
	}

	public String getProtocolName() {
		return "ProtegeOWL";
	}
}
