package uk.ac.evmerel.dcs.automed.xml.functions;

import uk.ac.evmerel.dcs.automed.owl.OWLFunctionTable;

/**
 * The IQL functions of the ontology side of schema conformance: conformance paths are
 * reformulated over pathways between ontologies, whose queries call the OWL built-ins
 * (<code>generateEnumeration generatePairingTuple generateTruncatedTuple</code>). Membership of
 * a class (<code>member</code>) and the UID functions are standard.
 */
public class OntologyFunctionTable extends OWLFunctionTable {
}
