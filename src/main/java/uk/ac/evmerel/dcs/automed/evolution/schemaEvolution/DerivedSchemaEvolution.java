package uk.ac.evmerel.dcs.automed.evolution.schemaEvolution;

import uk.ac.evmerel.dcs.automed.evolution.EvolutionException;
import uk.ac.evmerel.dcs.automed.evolution.EvolutionUtility;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * <p>Evolution of the derived (global) schema. Steps whose objects the old derived schema defines
 * (add, delete, rename, ident) need nothing below it: the evolution pathway itself carries the
 * queries. An extend brings information the sources do not hold, so each union schema is
 * extended with the object too; a contract removes it from the union schemas that hold it. The
 * new union schemas replace the old ones and the steps are appended to the pathways from the
 * data sources.</p>
 */
public class DerivedSchemaEvolution extends SchemaEvolution {

  public DerivedSchemaEvolution() {
  }

  /**
   * The new step is read while unionSchemas[i] still holds the old schema; only then is the
   * pathway extended and the schema replaced.
   */
  private void appendStep(int i, Schema next) throws EvolutionException {
    try {
      Transformation t = Transformation.getTransformation(unionSchemas[i], next);
      Transformation[] p = new Transformation[pathwaysToUnionSchemas[i].length + 1];
      // The old steps are copied into an array one longer, and the new step goes last.
      System.arraycopy(pathwaysToUnionSchemas[i], 0, p, 0, p.length - 1);
      p[p.length - 1] = t;
      pathwaysToUnionSchemas[i] = p;
      unionSchemas[i] = next;
    } catch (AutoMedException e) {
      throw new EvolutionException("Cannot read the new step of union schema " + next.getName());
    }
  }

  protected void processExtendTransformation(Transformation t) throws EvolutionException {
    super.processExtendTransformation(t);
    try {
      SchemaObject so = t.getSchemaObject(t.getSchemas()[1]);
      for (int i = 0; i < unionSchemas.length; i++) {
        // Union schemas that already hold the scheme are skipped.
        if (unionSchemas[i].contains(so.getSchemeNamesString()))
          continue;
        Object[] scheme;
        try {
          scheme = EvolutionUtility.mapScheme(so, unionSchemas[i]);
        } catch (NotFoundException e) {
          continue;
        }
        logger.fine("   [DerivedSchemaEvolution] extending union schema " + unionSchemas[i].getName() + " with " + so);
        // The union extend carries the same query as the evolution step.
        appendStep(i, unionSchemas[i].applyExtendTransformation(so.getConstruct(), scheme, t.getFunction(), null));
      }
    } catch (AutoMedException e) {
      throw new EvolutionException("Cannot extend the union schemas with the object of " + t + ": " + e.getMessage());
    }
  }

  protected void processContractTransformation(Transformation t) throws EvolutionException {
    super.processContractTransformation(t);
    try {
      SchemaObject so = t.getSchemaObject(t.getSchemas()[0]);
      for (int i = 0; i < unionSchemas.length; i++) {
        // Union schemas without the object are skipped.
        if (!unionSchemas[i].contains(so.getSchemeNamesString()))
          continue;
        SchemaObject uso = unionSchemas[i].getSchemaObject(so.getSchemeNamesString());
        // An object that other objects of the union schema depend on is left in place.
        if (unionSchemas[i].getDependentSchemaObjects(uso).length > 0)
          continue;
        logger.fine("   [DerivedSchemaEvolution] contracting " + so + " from union schema " + unionSchemas[i].getName());
        appendStep(i, unionSchemas[i].applyContractTransformation(uso, t.getFunction(), null));
      }
    } catch (AutoMedException e) {
      throw new EvolutionException("Cannot contract the union schemas by the object of " + t + ": " + e.getMessage());
    }
  }
}
