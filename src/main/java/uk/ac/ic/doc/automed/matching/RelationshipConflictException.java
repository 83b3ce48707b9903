package uk.ac.ic.doc.automed.matching;

/**
 * Raised when the evidence about a pair rules out every candidate relationship.
 */
public class RelationshipConflictException extends MatchException {
  /**
   * As a MatchException, it can be thrown from RelationshipExtractor.getRelationships.
   */
  public RelationshipConflictException(String msg) {
    super(msg);
  }
}
