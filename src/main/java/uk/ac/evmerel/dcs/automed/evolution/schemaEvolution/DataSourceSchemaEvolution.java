package uk.ac.evmerel.dcs.automed.evolution.schemaEvolution;

import java.util.Map;

import uk.ac.evmerel.dcs.automed.evolution.EvolutionException;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * <p>Evolution of a data source schema, carried up to a new derived (global) schema. An object
 * the source gains (add or extend) is added to the derived schema by an extend step, unless the
 * derived schema has it already; an object the source loses (delete or contract) is contracted
 * from the derived schema, with the objects that depend on it, when removeDescendants is set; a
 * renamed object is renamed there too. The domain knowledge maps a source scheme to the scheme
 * of the derived schema's object that stands for it (the same scheme when not given). Each
 * change makes the next derived schema; the last one is the new derived schema.</p>
 */
public class DataSourceSchemaEvolution extends SchemaEvolution {

  /**
   * Maps a source scheme string to a derived scheme; mapped values are used through toString. A
   * null map leaves every scheme as it is.
   */
  Map domainKnowledge;
  boolean removeDescendants;
  boolean removeOldPathway;
  private Schema newDerivedSchema;

  public DataSourceSchemaEvolution() {
  }

  public boolean getNewDerivedSchemaCreated() {
    return newDerivedSchema != null;
  }

  public Schema getNewDerivedSchema() {
    return newDerivedSchema;
  }

  private Schema current() {
    // Before any change the base derived schema is used, and after that the latest one, so each
    // change builds on the previous.
    return newDerivedSchema != null ? newDerivedSchema : derivedSchema;
  }

  /** The derived schema's scheme for a source object. */
  private String derivedScheme(SchemaObject so) {
    String s = so.getSchemeNamesString();
    Object mapped = domainKnowledge == null ? null : domainKnowledge.get(s);
    return mapped != null ? mapped.toString() : s;
  }

  private void addToDerived(Transformation t) throws EvolutionException {
    try {
      SchemaObject so = t.getSchemaObject(t.getSchemas()[1]);
      Schema d = current();
      // An object the derived schema already holds under the mapped scheme is not added again.
      if (d.contains(derivedScheme(so)))
        return;
      Object[] scheme = so.getSchemeDefinition();
      // References are mapped to the derived schema's objects, so the new object refers into d
      // rather than into the source.
      for (int i = 0; i < scheme.length; i++)
        if (scheme[i] instanceof SchemaObject)
          scheme[i] = d.getSchemaObject(derivedScheme((SchemaObject) scheme[i]));
      logger.fine("   [DataSourceSchemaEvolution] extending derived schema " + d.getName() + " with " + so);
      // The extend step is given no queries.
      newDerivedSchema = d.applyExtendTransformation(so.getConstruct(), scheme, null, null);
    } catch (AutoMedException e) {
      throw new EvolutionException("Cannot add the object of " + t + " to the derived schema: " + e.getMessage());
    }
  }

  /** Contracts the object and, first, the objects depending on it. */
  private void contract(SchemaObject o) throws AutoMedException {
    // Dependents are contracted first, so no remaining object refers to one being removed. Each is
    // looked up again in the current schema, because an earlier contract may already have removed
    // it.
    SchemaObject[] deps = current().getDependentSchemaObjects(o);
    for (int i = 0; i < deps.length; i++)
      if (current().contains(deps[i].getSchemeNamesString()))
        contract(current().getSchemaObject(deps[i].getSchemeNamesString()));
    // The object is read again from the current schema, since contracting the dependents made
    // newer schemas.
    o = current().getSchemaObject(o.getSchemeNamesString());
    logger.fine("   [DataSourceSchemaEvolution] contracting " + o + " from derived schema " + current().getName());
    newDerivedSchema = current().applyContractTransformation(o, null, null);
  }

  private void removeFromDerived(Transformation t) throws EvolutionException {
    // Without removeDescendants, deletions and contractions are not carried to the derived schema
    // at all.
    if (!removeDescendants)
      return;
    try {
      SchemaObject so = t.getSchemaObject(t.getSchemas()[0]);
      if (current().contains(derivedScheme(so)))
        contract(current().getSchemaObject(derivedScheme(so)));
    } catch (AutoMedException e) {
      throw new EvolutionException("Cannot remove the object of " + t + " from the derived schema: " + e.getMessage());
    }
  }

  protected void processAddTransformation(Transformation t) throws EvolutionException {
    // The base class handles the step first; only then is the derived schema changed.
    super.processAddTransformation(t);
    addToDerived(t);
  }

  protected void processExtendTransformation(Transformation t) throws EvolutionException {
    super.processExtendTransformation(t);
    addToDerived(t);
  }

  protected void processDeleteTransformation(Transformation t) throws EvolutionException {
    super.processDeleteTransformation(t);
    removeFromDerived(t);
  }

  protected void processContractTransformation(Transformation t) throws EvolutionException {
    super.processContractTransformation(t);
    removeFromDerived(t);
  }

  protected void processRenameTransformation(Transformation t) {
    super.processRenameTransformation(t);
    try {
      Schema[] ss = t.getSchemas();
      SchemaObject from = t.getSchemaObject(ss[0]), to = t.getSchemaObject(ss[1]);
      // The rename is carried only when the derived schema holds the old object and not yet the
      // new scheme. The new scheme is checked as it is, not through domainKnowledge.
      if (!current().contains(derivedScheme(from)) || current().contains(to.getSchemeNamesString()))
        return;
      Object[] scheme = to.getSchemeDefinition();
      for (int i = 0; i < scheme.length; i++)
        if (scheme[i] instanceof SchemaObject)
          scheme[i] = current().getSchemaObject(derivedScheme((SchemaObject) scheme[i]));
      newDerivedSchema = current().applyRenameTransformation(current().getSchemaObject(derivedScheme(from)), scheme);
    } catch (AutoMedException e) {
      // A failure is logged, not thrown, and the rename is then left out of the derived schema.
      logger.fine("   [DataSourceSchemaEvolution] rename " + t + " not carried to the derived schema: " + e.getMessage());
    }
  }
}
