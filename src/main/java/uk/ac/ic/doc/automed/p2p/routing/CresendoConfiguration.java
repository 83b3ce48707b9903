package uk.ac.ic.doc.automed.p2p.routing;

import ow.routing.chord.ChordConfiguration;

/**
 * Configuration of the Cresendo routing algorithm: the Chord settings, with no members of its own.
 */
public class CresendoConfiguration extends ChordConfiguration {
}
