package uk.ac.evmerel.dcs.automed.evolution.schemaEvolution;

import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.evolution.EvolutionException;
import uk.ac.evmerel.dcs.automed.evolution.EvolutionInterface;
import uk.ac.evmerel.dcs.automed.evolution.EvolutionUtility;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * <p>Root class for processing of data source and derived schema evolution pathways. </p>
 * <p>Takes a pathway describing schema changes and determines the data integration tasks 
 * resulting from this. Pathways for the integrated resources are re-written and 
 * modified accordingly.
 * </p>
 *
 */
public class SchemaEvolution implements EvolutionInterface {
  
  /**
   * The AutoMed logger.
   */
  protected static Logger logger = QProcLogger.getLogger();
  
  /**
   * The derived schema.
   */
  protected Schema derivedSchema;
  
  /**
   * An array of the union schemas.
   */
  protected Schema[] unionSchemas;
  
  /**
   * The data source schemas.
   */
  protected Schema[] dataSourceSchemas;
  
  /**
   * The pathways from each data source schema to the union schemas.
   */
  protected Transformation[][] pathwaysToUnionSchemas;
  
  /**
   * The pathway to the derived schemas.
   */
  protected Transformation[] pathwayToDerivedSchema;
  
  /**
   * The evolution pathway to process.
   */
  protected Transformation[] evolutionPathway;
  
  /**
   * The evolution types.
   */
  public static final int EVOLUTION_TYPE_SCHEMA_ONLY = 1,
                          EVOLUTION_TYPE_SCHEMA_AND_DATA = 2;
  
  /**
   * The type of the evolution.
   */
  protected int evolutionType = EVOLUTION_TYPE_SCHEMA_AND_DATA;
  
  /**
   * The evolved schema types.
   */
  public static final int EVOLVED_SCHEMA_TYPE_DERIVED          = 1,
                          EVOLVED_SCHEMA_TYPE_DATASOURCE       = 2;
  
  /**
   * The type of the evolved schema.
   */
  protected int evolvedSchemaType;
  
  /**
   * Protected constructor.
   */
  protected SchemaEvolution() {
  }
  
  /**
   * <p>The method available from external classes to process a pathway involving
   * the derived schema.
   * Determines the pathway between the old and new derived schema and updates 
   * the union schemas accordingly. If the pathway represents only schema changes 
   * then the pathways from the union schemas to data source schemas are also modified.
   * </p>
   * @param evolutionType The type of the evolution.
   * @param derivedSchema The derived schema.
   * @param unionSchemas The union schemas as an array.
   * @param pathwaysToUnionSchemas The pathways to the union schemas.
   * @param evolutionPathway The pathway describing the transformations between the old
   * and new derived schema. 
   * @throws EvolutionException if the schemas in the pathway parameter do not
   * match the derivedSchema argument.
   */
  public final static void processDerivedSchemaEvolution (int evolutionType,
      Schema derivedSchema, Schema[] unionSchemas, Transformation[][] pathwaysToUnionSchemas, 
      Transformation[] evolutionPathway
  )
      throws EvolutionException
  {
    logger.fine("[SchemaEvolution] -------------------------------------------");
    logger.fine("[SchemaEvolution] PROCESSING DERIVED SCHEMA EVOLUTION PATHWAY");
    logger.fine("[SchemaEvolution] -------------------------------------------");
    // The schema being evolved is the source schema of the first step of the evolution pathway. An
    // empty pathway therefore fails here with an ArrayIndexOutOfBoundsException, not an
    // EvolutionException.
    Schema evolvedSchema = evolutionPathway[0].getSchemas()[0];
    // This compares by reference, not with equals, so the first step must name the very Schema
    // instance passed as derivedSchema. Both schemas are listed before the throw to show the
    // mismatch.
    if (evolvedSchema != derivedSchema) {
      evolvedSchema.listSchema();
      derivedSchema.listSchema();
      throw new EvolutionException("Incorrect method called - evolved schema is not the derived schema.");
    }
    logger.fine("[SchemaEvolution - LMD] -------------------------------------------");
    logger.fine("[SchemaEvolution - LMD] PRINTING SCHEMA "+evolvedSchema.getName()+" ");
    logger.fine("[SchemaEvolution - LMD] PRINTING SCHEMA "+evolvedSchema.getName()+" detected.");
    logger.fine("[SchemaEvolution - LMD] -------------------------------------------");

    // Each data source schema is the source schema of the first step of its pathway, so every
    // pathway must be non-empty. Index i of the pathways, the data sources and the union schemas
    // must all refer to the same source.
    Schema[] dataSourceSchemas = new Schema[pathwaysToUnionSchemas.length];
    for (int i=0; i<pathwaysToUnionSchemas.length; i++)
      dataSourceSchemas[i] = pathwaysToUnionSchemas[i][0].getSchemas()[0]; 
    if (dataSourceSchemas.length!=unionSchemas.length)
      throw new EvolutionException("The number of extensional schemas are not equal to union schemas.");

    logger.fine("[SchemaEvolution] Evolution of derived schema "+evolvedSchema.getName()+" detected.");
    // The constructor takes no arguments, so every field is assigned directly before any
    // processing starts.
    DerivedSchemaEvolution se = new DerivedSchemaEvolution();
    se.evolvedSchemaType = EVOLVED_SCHEMA_TYPE_DERIVED;
    se.evolutionType = evolutionType;
    se.derivedSchema = derivedSchema;
    se.unionSchemas = unionSchemas;
    se.pathwaysToUnionSchemas = pathwaysToUnionSchemas;
    se.dataSourceSchemas = dataSourceSchemas;
    se.evolutionPathway = evolutionPathway;
    // This must come after derivedSchema and unionSchemas are assigned, because it reads both. It
    // must also come before processEvolution.
    se.setPathwayToDerivedSchema();
    se.processEvolution();

  }
  
  /**
   * <p>The method available from external classes to process a pathway involving
   * a data source schema.
   * Determines the pathway between the old and new derived schema and updates 
   * the union schemas accordingly. If the pathway represents only schema changes 
   * then the pathways from the union schemas to data source schemas are also modified.
   * </p>
   * @param evolutionType The type of the evolution.
   * @param derivedSchema The derived schema.
   * @param unionSchemas The union schemas as an array.
   * @param pathwaysToUnionSchemas The pathways to the union schemas.
   * @param evolutionPathway The pathway describing the transformations between the old
   * and new data source schema.
   * @param domainKnowledge User specified domain knowledge.
   * @param removeDescendants Flag to indicate whether data source schema descendants
   * should be removed following "deletes" at the base of the schema.
   * @param removeOldPathway Flag to indicate whether the old path ways to the derived
   * schema should be deleted. 
   * @return The new derived schema, or null if none was created.
   * @throws EvolutionException 
   */
  public final static Schema processDataSourceSchemaEvolution (int evolutionType, Schema derivedSchema,
      Schema[] unionSchemas, Transformation[][] pathwaysToUnionSchemas, Transformation[] evolutionPathway,
      Map domainKnowledge, boolean removeDescendants, boolean removeOldPathway) 
      throws EvolutionException 
  {
    logger.fine("[SchemaEvolution] ----------------------------------------------");
    logger.fine("[SchemaEvolution] PROCESSING DATASOURCE SCHEMA EVOLUTION PATHWAY");
    logger.fine("[SchemaEvolution] ----------------------------------------------");
    Schema evolvedSchema = evolutionPathway[0].getSchemas()[0];
    // This is a reference comparison, the inverse of the check in processDerivedSchemaEvolution.
    if (evolvedSchema == derivedSchema) {
      throw new EvolutionException("Incorrect method called - evolved schema is the derived schema.");
    }
    Schema[] dataSourceSchemas = new Schema[pathwaysToUnionSchemas.length];
    for (int i=0; i< pathwaysToUnionSchemas.length; i++)
      dataSourceSchemas[i] = pathwaysToUnionSchemas[i][0].getSchemas()[0];
    if (dataSourceSchemas.length!=unionSchemas.length)
      throw new EvolutionException("The number of extensional schemas are not equal to union schemas.");
    
    // check that the evolved schema is one of the data source schemas otherwise throw an exception
    boolean found = false;
    // Membership is tested by reference. If the evolved schema matches none of the sources, the
    // exception below is thrown.
    for (int i=0; i<dataSourceSchemas.length; i++) {
      if (dataSourceSchemas[i]==evolvedSchema) {
        found = true;
        break;
      }
    }
    if (!found)
      throw new EvolutionException("Evolved schema is neither one of the input data source schemas nor the input derived schema.");
    logger.fine("[SchemaEvolution] Evolution of data source schema "+evolvedSchema.getName()+" detected.");
    DataSourceSchemaEvolution se = new DataSourceSchemaEvolution();
    se.evolvedSchemaType = EVOLVED_SCHEMA_TYPE_DATASOURCE;
    se.evolutionType = evolutionType;
    se.derivedSchema = derivedSchema;
    se.unionSchemas = unionSchemas;
    se.pathwaysToUnionSchemas = pathwaysToUnionSchemas;
    se.dataSourceSchemas = dataSourceSchemas;
    se.evolutionPathway = evolutionPathway;
    se.domainKnowledge = domainKnowledge;
    se.removeDescendants = removeDescendants;
    se.removeOldPathway = removeOldPathway;
    se.setPathwayToDerivedSchema();
    se.processEvolution();
    
    // New pathways are built only when processing produced a new derived schema. Otherwise null is
    // returned and removeOldPathway has no effect.
    if (se.getNewDerivedSchemaCreated()) {
      Schema newds = se.getNewDerivedSchema();
      se.processNewPathways(newds);
      
      // REMOVE OLD PATHWAYS if user has selected this option
      if (removeOldPathway){
          logger.fine("[SchemaEvolution] Removing Old Pathways "+evolvedSchema.getName()+" detected.");
          try{
              
              //delete the old pathway between the first data source schema and the old derived schema
              EvolutionUtility.deletePathway(Pathway.findShortestPathway(dataSourceSchemas[0],derivedSchema).getTransformations());
              
              //delete old pathways between the union schemas and other data sources
              
              for (int i=1; i<dataSourceSchemas.length; i++)
                  EvolutionUtility.deletePathway(Pathway.findShortestPathway(dataSourceSchemas[i],unionSchemas[i]).getTransformations());
              
          }
          catch(Exception e){
              // Any failure while deleting old pathways is printed and swallowed, and the new
              // derived schema is still returned.
              e.printStackTrace();
          }
      }
      return se.getNewDerivedSchema();
    }
    return null;
  }

  /**
   * Builds pathways from the data sources to new union schemas and on to the new derived schema,
   * then links them with ident transformations. Every exception is caught and printed inside, so
   * callers never see a failure from this method.
   */
  protected void processNewPathways(Schema newDerivedSchema)
   throws EvolutionException 
   {
       logger.fine("[SchemaEvolution] ----------------------------------------");
       logger.fine("[SchemaEvolution] PROCESSING NEW SCHEMA EVOLTION PATHWAYS ");
       logger.fine("[SchemaEvolution]-----------------------------------------");

       final int DATASOURCETOUNION=1;
       final int UNIONTODERIVED=2;
       int matchcount=0;
       // The slot at the evolved schema's index is filled with the new evolved union schema later.
       Schema[] newschema= new Schema[dataSourceSchemas.length];
       Transformation[][] updatedpathways = new Transformation[pathwaysToUnionSchemas.length][];

       try{
           //Rebuild the set of data source schemas
           Schema[] dataSourceSchemas = new Schema[pathwaysToUnionSchemas.length];
           for (int i=0; i< pathwaysToUnionSchemas.length; i++)
               dataSourceSchemas[i] = pathwaysToUnionSchemas[i][0].getSchemas()[0];

           //Get the set of all contract and delete transformations from the evolution pathway. 
           //Combine these into a single array
           Transformation[] contractTrans=EvolutionUtility.buildPathway(evolutionPathway,5);
           Transformation[] deleteTrans=EvolutionUtility.buildPathway(evolutionPathway,2);
           Transformation[] merged=new Transformation[contractTrans.length+deleteTrans.length];
           for (int i=0;i<contractTrans.length;i++){
               merged[i]=contractTrans[i];
           }
           for (int j=0;j<deleteTrans.length;j++){
               merged[contractTrans.length+j]=deleteTrans[j];
           }

           //Find the position of the evolved schema in the datasourceschema array
           Schema origEvolvedSchema = evolutionPathway[0].getSchemas()[0];
           // The index stays -1 if no source matches, and the lookup below then fails inside the
           // try. There is no break, so the last matching index wins.
           int indexOfOrigEvolvedSchema=-1;
           for (int i=0;i<dataSourceSchemas.length;i++){
               if (origEvolvedSchema==dataSourceSchemas[i]){
                   indexOfOrigEvolvedSchema=i;

               }
           }

           try{
               //get the pathway between the evolved schema and the corresponding union schema
               Transformation[] EvolvedtoUnion = Pathway.findShortestPathway(dataSourceSchemas[indexOfOrigEvolvedSchema],unionSchemas[indexOfOrigEvolvedSchema]).getTransformations();
 
               //Now subtract the evolution pathway from the pathway from the evolved schema to its
               //union schema to leave the new pathway between the new data source schema and 
               //the original union schema. 
               Transformation[] NEWDS3=EvolutionUtility.Pathwaydifference2(EvolvedtoUnion,evolutionPathway,DATASOURCETOUNION);

               //Prune the set of transformations made up of the combined contract and delete transformations
               //from the pathways to the other union schemas
               for (int u=0;u<dataSourceSchemas.length;u++){
                   logger.fine("[SchemaEvolution] Processing new pathway for"+dataSourceSchemas[u]);
                   if (u!=indexOfOrigEvolvedSchema){
                       // Holds indexes into pathwaysToUnionSchemas[u] of steps to drop. Slots at
                       // and beyond matchcount keep the default 0.
                       int match[]=new int[merged.length];
                       matchcount=0;
                       for (int j=0;j<merged.length;j++)
                           for (int i=0;i<pathwaysToUnionSchemas[u].length;i++){
                               // Only add (1) and extend (4) steps are tested, because these are
                               // the steps that can be the inverse of a delete or contract in
                               // merged.
                               if (pathwaysToUnionSchemas[u][i].getActionFrom(pathwaysToUnionSchemas[u][i].getSchemas()[0])==4 ||
                                       pathwaysToUnionSchemas[u][i].getActionFrom(pathwaysToUnionSchemas[u][i].getSchemas()[0])==1){
                                   if (EvolutionUtility.inverseMatch(merged[j], pathwaysToUnionSchemas[u][i])==true){
                                       match[matchcount]=i;	
                                       matchcount++;
                                   }
                               }
                           }
                       Transformation[] newPathway=EvolutionUtility.prunePathway(pathwaysToUnionSchemas[u], match);
                       // The second prune is given action code 6, ident, instead of an index
                       // array.
                       newPathway=EvolutionUtility.prunePathway(newPathway, 6);
                       updatedpathways[u]=newPathway;
                       Schema newus1 = dataSourceSchemas[u];

                       // Applies the pruned pathway to the unevolved data source to give its new
                       // union schema.
                       newschema[u]=EvolutionUtility.applyPathway(newPathway,newus1); 

                   }
               }


               //Obtain the pathway between the new derived schema and the new union schema built earlier.
               int base=(indexOfOrigEvolvedSchema==0)?1:0;
               Transformation[] pathtonewDerived=EvolutionUtility.Pathwaydifference2(
                       Pathway.findShortestPathway(dataSourceSchemas[base],newDerivedSchema).getTransformations(),
                       Pathway.findShortestPathway(dataSourceSchemas[base],newschema[base]).getTransformations(),
                       UNIONTODERIVED
               );

               //Apply the new data source pathway to the evolved schema
               Schema evolvedSchema = evolutionPathway[evolutionPathway.length-1].getSchemas()[1];
               logger.fine("[SchemaEvolution] Processing new pathway for evolved schema");
               Schema NewEvolvedSchema=EvolutionUtility.applyPathway(NEWDS3,evolvedSchema);
               newschema[indexOfOrigEvolvedSchema]=NewEvolvedSchema;
               logger.fine("[SchemaEvolution] Processing new pathway to new evolved derived schema");
               Schema NEWDERIVED = EvolutionUtility.applyPathway(pathtonewDerived,newschema[base]); 


               //Rename results.
               for (int u=0;u<newschema.length;u++)
                   newschema[u].setName("US_"+(u+1)+"_NEW3");
               NEWDERIVED.setName("NEW_DERIVED3");

               //Put ident type transformations in place. 
               logger.fine("[SchemaEvolution] Processing Idents between new US's");
               // Ident transformations connect the new union schemas to each other, and the
               // rebuilt derived schema to the one created by processEvolution.
               for (int u=newschema.length-1;u>=0;u--)
                   if (u!=indexOfOrigEvolvedSchema)
                       NewEvolvedSchema.applyIdentTransformation(newschema[u]);
               for (int u=0;u<newschema.length;u++)
                   for (int v=u+1;v<newschema.length;v++)
                       if (u!=indexOfOrigEvolvedSchema && v!=indexOfOrigEvolvedSchema)
                           newschema[u].applyIdentTransformation(newschema[v]);
               NEWDERIVED.applyIdentTransformation(newDerivedSchema);


           }catch (Exception e){
               e.printStackTrace();  
           }
       } catch(EvolutionException f){
           f.printStackTrace();
       }	
   }
  
  /**
   * Method to process the individual steps of the evolution pathway.
   * @throws EvolutionException If there is a problem processing the pathway.
   */
  protected final void processEvolution() 
    throws EvolutionException
  {
    // Steps are handled strictly in pathway order. Subclass handlers may depend on earlier steps
    // having been processed.
    Transformation[] oldTs = evolutionPathway;
    int action;
    Transformation t;
    for (int i=0; i<oldTs.length; i++) {
      t = oldTs[i];
      // The action is read relative to the step's source schema. Codes outside 1 to 6 are skipped
      // silently.
      action = t.getActionFrom(t.getSchemas()[0]);
      // action codes: 1 add, 2 delete, 3 rename, 4 extend, 5 contract, 6 ident
      switch(action) {
        case 1: logger.fine("[SchemaEvolution] Procesing add transformation: "+t.toString());
                processAddTransformation(t);                    break;
        case 2: logger.fine("[SchemaEvolution] Procesing delete transformation:"+t.toString());
                processDeleteTransformation(t);                break;
        case 3: logger.fine("[SchemaEvolution] Procesing rename transformation:"+t.toString());
                processRenameTransformation(t);                 break;
        case 4: logger.fine("[SchemaEvolution] Procesing extend transformation:"+t.toString());
                processExtendTransformation(t);                 break;
        case 5: logger.fine("[SchemaEvolution] Procesing contract transformation:"+t.toString());
                processContractTransformation(t);               break;
        case 6: logger.fine("[SchemaEvolution] Procesing ident transformation: "+t.toString());
                processIdentTransformation(t);                  break;
        default: break;
      }
    }
  }
  
  /**
   * Method for processing add transformations. Derived classes
   * should override this method to provide functionality required. The
   * default behaviour is method to leave the derived or data source schemas
   * unchanged.
   * @param t The transformation.
   * @throws EvolutionException
   */
  protected void processAddTransformation(Transformation t) 
    throws EvolutionException 
  {
    try {
      // For add and extend, the object exists only in the target schema, so it is looked up in
      // schemas[1]. For delete and contract, it is looked up in schemas[0].
      SchemaObject so = t.getSchemaObject(t.getSchemas()[1]);
      logger.fine("   [SchemaEvolution] Transformation added schema object: "+so.getSchemeNamesString()+
          "   \n                                       No action necessary.");
    } catch (NotFoundException e) {
      throw new EvolutionException("Problem retrieving information for schema object of transformation "+t.toString());
    }
  }  
  /**
   * Method for processing delete transformations. Derived classes
   * should override this method to provide functionality required by the 
   * subclass. The default behaviour is method to leave the derived or 
   * data source schemas unchanged.
   * @param t The transformation.
   * @throws EvolutionException 
   */
  protected void processDeleteTransformation(Transformation t)
    throws EvolutionException 
  {
    try {
      // The deleted object exists only in the source schema, schemas[0].
      SchemaObject so = t.getSchemaObject(t.getSchemas()[0]);
      logger.fine("   [SchemaEvolution] Transformation deleted schema object: "+so.getSchemeNamesString()+
          "   \n                                       No action necessary.");
    } catch (NotFoundException e) {
      throw new EvolutionException("Problem retrieving information for schema object of transformation "+t.toString());
    }
  }
  
  /**
   * Method for processing extend transformations. The default implementation
   * leaves the derived or data source schemas unchanged.
   * @param t The transformation.
   * @throws EvolutionException 
   */
  protected void processExtendTransformation(Transformation t)
    throws EvolutionException 
  {
    try {
      SchemaObject so = t.getSchemaObject(t.getSchemas()[1]);
      logger.fine("   [SchemaEvolution] Transformation extended schema object: "+so.getSchemeNamesString()+
          "   \n                                       No action necessary.");
    } catch (NotFoundException e) {
      throw new EvolutionException("Problem retrieving information for schema object of transformation "+t.toString());
    }
  }
  
  /**
   * Method for processing contract transformations. Derived classes
   * should override this method to provide functionality required by the 
   * subclass. The default implementation leaves the derived or data source
   * schemas unchanged.
   * @param t The transformation.
   * @throws EvolutionException
   */
  protected void processContractTransformation (Transformation t)
    throws EvolutionException 
  {
    try {
      // The contracted object exists only in the source schema, schemas[0].
      SchemaObject so = t.getSchemaObject(t.getSchemas()[0]);
      logger.fine("   [SchemaEvolution] Transformation contracted schema object: "+so.getSchemeNamesString()+
          "   \n                                       No action necessary.");
    } catch (NotFoundException e) {
      throw new EvolutionException("Problem retrieving information for schema object of transformation "+t.toString());
    }
  }
  
  /**
   * Method for processing rename transformations. Derived classes
   * should override this method to provide functionality required by the 
   * subclass. The default implementation leaves the derived or data source
   * schemas unchanged.
   * @param t The transformation.
   */
  protected void processRenameTransformation(Transformation t) {
    // The log reads sos[0] as the old object and sos[1] as the new one.
    SchemaObject[] sos = t.getReferencedSchemaObjects();
    logger.fine("   [SchemaEvolution] Transformation renamed schema object "+ sos[0] +" to "+sos[1]+
        "   \n                                       No action necessary.");
  }
  
  /**
   * <p>Method for processing ident transformations. Derived classes
   * should override this method to provide functionality required by the 
   * subclass. The default implementation leaves the derived or data source
   * schemas unchanged.
   * </p>
   * @param t The transformation.
   */
  protected void processIdentTransformation(Transformation t) {
    Schema[] ss = t.getSchemas();
    logger.fine("   [SchemaEvolution] ident transformation between schemas "+ss[0].getName()+" and "+ss[1].getName()+
        "   \n                                       No action necessary.");
  }

  /**
   * Returns the derived schema.
   * @return The derived schema.
   */
  @Override
  public final Schema getDerivedSchema() {
    return derivedSchema;
  }

  /**
   * Returns a array of the data source schemas.
   * @return The data source schemas as an array.
   */
  @Override
  public final Schema[] getDataSourceSchemas() {
    // Returns the field itself rather than a copy, so changes made by the caller affect this
    // object.
    return dataSourceSchemas;
  }

  /**
   * Returns the pathways from the data source schemas to the union schemas.
   * @return The pathways as a two dimensional array. Note that the first
   * dimension relates to the data source schemas and the second to pathways from
   * the data source to the union schemas.
   */
  @Override
  public final Transformation[][] getPathwaysToUnionSchemas() {
    return pathwaysToUnionSchemas;
  }

  /**
   * Returns the longest pathway from the derived schema to a union schema.
   * @return The pathway as an array.
   */
  @Override
  public final Transformation[] getPathwayToDerivedSchema() {
    return pathwayToDerivedSchema;
  }
  
  /**
   * Returns the evolution pathway.
   * @return The pathway describing the changes to the derived or data source
   * schema.
   */
  @Override
  public final Transformation[] getEvolutionPathway() {
    return evolutionPathway;
  }

  /**
   * The type of the evolution to process - either add extensional data (schema and data)
   * or to add only the metadata (schema only).
   */
  @Override
  public int getEvolutionType() {
    return evolutionType;
  }

  /**
   * Returns the type of the evolved schema (derived or data source).
   * @see uk.ac.evmerel.dcs.automed.evolution.EvolutionInterface#getEvolvedSchemaType()
   */
  @Override
  public int getEvolvedSchemaType() {
    return evolvedSchemaType;
  }
  
  /** 
   * Internally sets the pathway to the derived schema as the longest of the
   * pathways between the derived schema and the union schemas.
   * @throws EvolutionException 
   */
  protected void setPathwayToDerivedSchema() throws EvolutionException {
    try {
      // Builds the shortest pathway from the derived schema to each union schema and keeps the
      // longest one. Because the test is a strict >, ties keep the earliest. For example, lengths
      // 3, 5 and 5 select index 1.
      Transformation[][] ps = new Transformation[unionSchemas.length][];
      int length = -1,
          index = -1;
      for (int i=0; i<unionSchemas.length; i++) {
        ps[i] = Pathway.findShortestPathway(derivedSchema, unionSchemas[i]).getTransformations();
        if (ps[i].length>length) {
          index = i;
          length = ps[i].length;
        }
      }
      // With no union schemas, index is still -1 and this throws. That exception, like any failure
      // from findShortestPathway, becomes the EvolutionException below, and the original cause is
      // dropped.
      pathwayToDerivedSchema = ps[index];
    } catch (Exception e) {
      throw new EvolutionException("Cannot determine pathway to derived schema");
    }
  }

}
