package uk.ac.ic.doc.automed.wrappers;

import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.model.OWLModel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Wrapper of an OWL-DL ontology file, read with the Protege OWL API. ICOWLDLWrapperFactory builds
 * its schema, individuals, class memberships and property values included. A class scheme
 * <<c>> gives the individuals that are members of c, a property scheme gives the pairs
 * {individual, value} of its property tuples. Chosen by giving this class's name as the driver.
 */
public class ICOWLDLWrapper extends AutoMedWrapper {
	public final static String protocolString = "ProtegeOWLDL";
	protected OWLModel myOWLModel;

	public ICOWLDLWrapper() {
		super();
	}

	public ICOWLDLWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	public OWLModel getOWLModel() {
		return myOWLModel;
	}

	/** Reads the ontology file named by the url (a path, or a file: URL). */
	protected void connect() throws DataSourceException {
		// Strips the "file:" prefix, so "file:/data/o.owl" becomes "/data/o.owl". Any other url is
		// taken as a plain path.
		String path = url.startsWith("file:") ? url.substring(5) : url;
		// The stream is closed once the model is built, whether or not loading succeeds.
		try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
			myOWLModel = ProtegeOWL.createJenaOWLModelFromInputStream(is);
		} catch (IOException e) {
			throw new DataSourceException("Failed to read the ontology " + url, e);
		} catch (Exception e) {
			throw new DataSourceException("Failed to load the ontology " + url, e);
		}
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new ICOWLDLWrapperFactory();
	}

	public String getProtocolName() {
		return protocolString;
	}

	/** Answers a class or property scheme from the membership and property-tuple objects. */
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		// Only a bare scheme is answered. Any composed query is rejected here.
		if (!q.root().isScheme())
			throw new DataSourceException(getClass().getName() + " answers single schemes only: " + q);
		SchemaObject so = s.getSchemaObject(((SchemeInfo) q.root().data()).getSchemeNamesString(false));
		String kind = so.getConstruct().getName();
		SchemaObject[] all = s.getSchemaObjects();
		List result = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			String c = all[i].getConstruct().getName();
			Object[] scheme = all[i].getSchemeDefinition();
			// In a memberof object, component 1 is the individual and component 2 is the class.
			// The class is matched by identity with the queried object.
			if (kind.equals("class") && c.equals("memberof") && scheme[2] == so)
				result.add(string(((SchemaObject) scheme[1]).getValue()));
			else if ((c.equals("propertytuple") || c.equals("datatypepropertytuple")) && scheme[1] == so) {
				List pair = new ArrayList();
				pair.add(string(((SchemaObject) scheme[2]).getValue()));
				pair.add(string(scheme[3] instanceof SchemaObject ? ((SchemaObject) scheme[3]).getValue()
						: scheme[3].toString()));
				result.add(ASG.toASGTuple(pair).root());
			}
		}
		return ASG.toASGList(result);
	}

	private static Cell string(String text) {
		// The text is wrapped in single quotes, so Bob becomes the IQL string 'Bob'.
		return new Cell(Cell.STRING, "'" + text + "'");
	}
}
