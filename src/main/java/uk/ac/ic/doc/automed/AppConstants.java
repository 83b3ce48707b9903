package uk.ac.ic.doc.automed;

/**
 * Base of the constant holders: p2p.Constants and p2p.qproc.QProcConstants extend it with their own.
 */
public class AppConstants {
}
