package uk.ac.ic.doc.automed.matching.relationships;

/**
 * A semantic relationship between two schema elements. Each kind is a singleton, compared by
 * identity; its name is unique and is shown in the matching tool.
 */
public abstract class SemanticRelationship {
  private final String name;

  /**
   * Protected, so kinds are created only through subclasses. Each shown subclass makes its one
   * INSTANCE.
   */
  protected SemanticRelationship(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    // The name is the text shown for the relationship.
    return name;
  }
}
