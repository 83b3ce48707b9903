/*
 * Reads an OWL ontology file through Protégé-OWL and fills the wrapper's AutoMed schema with
 * class, property, literal, domain and range schema objects built from the OWL-Lite model's
 * constructs. The factory fetches those constructs in getModel. populateSchema then walks the
 * parsed ontology in a fixed order: individuals (the shared literal), owl:Thing and owl:Nothing,
 * named classes, properties, and finally domain and range objects. Each step looks up objects made
 * by earlier steps in the NmSO map, keyed by namespace plus local name, so the order matters.
 * insertObject creates or reuses entries in that map, and the two domain/range helpers add the
 * link objects.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLIntersectionClass;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.OWLProperty;
import edu.stanford.smi.protegex.owl.model.RDFIndividual;
import edu.stanford.smi.protegex.owl.model.RDFProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.RDFSNamedClass;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.modelmanagement.OWLLiteModelDef;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

// TODO this is an old factory and need to look hard at its correctness.
/**
 * Handles Jena-generated RDF.
 *
 */
public class OWLLiteWrapperFactory extends AutoMedWrapperFactory
  {
	/** Central logger for the qproc component. */
	protected static Logger logger = QProcLogger.getLogger();
	/**
	 * The construct fields stay null until getModel runs. Every createSchemaObject call in this
	 * class passes one of them, so getModel must be called before any insertion.
	 */
	protected Model owlModel;
    protected Construct owlClass;
    protected Construct owlProperty;
    protected Construct owlLiteral;
    protected Construct owlDomain;
    protected Construct owlRange;
    protected Construct owlSubClassOf;
    protected Construct owlSubPropertyOf;
    protected Construct owlSameClassAs;
    protected Construct owlSamePropertyAs;
    
    /**
     * Set from the wrapper at the start of populateSchema and read by all the insertion helpers,
     * which add their schema objects to it.
     */
    protected Schema owlLiteSchema = null;
    Map NmSO;
    
    
	public OWLLiteWrapperFactory()
	{
        // modelDef is the inherited model definition; getModel uses its name to find the stored
        // model and calls createModel on it when that model is absent.
        modelDef = new OWLLiteModelDef();
	}
	
	
    protected AutoMedWrapper newAutoMedWrapper()
    {
        // Factory hook that gives the base factory the wrapper type whose schema populateSchema
        // later fills.
        return new OWLLiteWrapper();
    }
	
	/* @see uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory#getModel() */
	public Model getModel()
	{
		// The model is created only when no model with this name exists yet, so repeated calls
		// reuse the stored model and just refresh the construct fields by name.
		try {			
			if(!Model.exists(modelDef.getModelName()))
				modelDef.createModel();
			owlModel = Model.getModel(modelDef.getModelName());
            owlClass = owlModel.getConstruct("owl_class");
            owlProperty = owlModel.getConstruct("rdf_property");
            owlDomain = owlModel.getConstruct("rdfs_domain");
            owlRange = owlModel.getConstruct("rdfs_range");
            owlSubClassOf = owlModel.getConstruct("rdfs_subclassof");
            owlSubPropertyOf = owlModel.getConstruct("rdfs_subpropertyof");
            owlSameClassAs = owlModel.getConstruct("owl_sameclassas");
            owlSamePropertyAs = owlModel.getConstruct("owl_samepropertyas");
            owlLiteral = owlModel.getConstruct("owl_literal");

		} catch (Exception e) {
            e.printStackTrace();
			// Any exception from creating the model or looking up constructs is printed and
			// rethrown as InconsistentException, which carries only the original message.
			throw new InconsistentException("Failed to create OWL-Lite model\n" + e.getMessage());
		} 
		return owlModel;
	}
    /**
     * Alias for getModel, so it has the same side effect of setting the construct fields.
     */
    public Model getAutoMedModel()
    {
        return getModel();
    }

    // FIXME the parameter schemaName hasn't got used 
    public Schema createAutoMedSchema(AutoMedWrapper wrapper, String schemaName) throws IntegrityException, NotFoundException
    {
        // Returns the schema the wrapper already holds without building anything; populateSchema
        // is what fills that same schema.
        return wrapper.getSchema();
    }
    
    protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException
    {
    	//Initialization
        try{
	        // Called for its side effect: it sets the construct fields used by every
	        // createSchemaObject call below.
	        getModel();
	        owlLiteSchema = wrapper.getSchema();
	        OWLModel myOWLModel = null;
	
	        // The wrapper's URL is opened as a local file path and handed to Protégé-OWL, which
	        // parses it into a Jena-backed OWL model.
	        InputStream is = new BufferedInputStream(new FileInputStream(wrapper.getURL()));
	        
	        myOWLModel = ProtegeOWL.createJenaOWLModelFromInputStream(is);
            
            // this map is for storing Namespace with SchemaObject
            // the key is a String, for example, "http://www.owl-ontologies.com/Ancestor#Parent"
            // and the value is the corresponding SchemaObject
            NmSO = new HashMap();
            
            /* This while loop is for insert individual into the schema */     
	        
            // catch ProtegeOWL Mode generated Triples of individuals into collection
	        Collection indiCol = myOWLModel.getUserDefinedRDFIndividuals(true);
	        // Individuals go in first, because any individual creates the single shared
	        // rdfs:Literal entry in NmSO. Datatype properties look that entry up later. With no
	        // individuals the entry is created just after this loop.
	        Iterator indiIter = indiCol.iterator();
	         // Every individual maps to the same literal key in insertObject, so at most one
	         // literal schema object is made however many individuals exist. For example, with
	         // three individuals the first creates it and the next two only log "is existed".
	         while (indiIter.hasNext()){
	        	 RDFIndividual indi = (RDFIndividual) indiIter.next();
	        	 insertObject(indi, NmSO, null, null);
	         }
	         if (!NmSO.containsKey("http://www.w3.org/2000/01/rdf-schema#Literal"))
	        	 NmSO.put("http://www.w3.org/2000/01/rdf-schema#Literal", owlLiteSchema.createSchemaObject(owlLiteral, new Object[]{"rdfs:Literal"}));
	         
			/* This while loop is for insert Class into the schema */
	         
             OWLNamedClass owlThing = myOWLModel.getOWLThingClass();
             // owl:Thing goes in before any property because properties with no domain or range
             // look it up under its full URI as their default end.
             insertObject(owlThing, NmSO, null, null);
             
             OWLNamedClass owlNothing = myOWLModel.getOWLNothing();
             // owl:Nothing is inserted like any other named class, keyed by its full name.
             insertObject(owlNothing, NmSO, null, null);

             // catch ProtegeOWL Mode generated Triples of classes into collection
                Set classCol = new HashSet();
                // Collecting both OWL and RDFS named classes into one set means a class returned
                // by both calls is visited once. insertObject would also skip a repeated key.
                classCol.addAll(myOWLModel.getUserDefinedOWLNamedClasses());          
                classCol.addAll(myOWLModel.getUserDefinedRDFSNamedClasses());
                
                Iterator classIt = classCol.iterator();
                // All classes must be in NmSO before the property loop, which finds domain and
                // range schema objects by the class's full name.
                while (classIt.hasNext()){
                    RDFResource owlC = (RDFResource)classIt.next();
                	insertObject(owlC, NmSO, null, null);
                }   
                
            /*This while loop is for insert Property into the schema and NmSO and the range, domain for property is not dealt with*/ 
                Set propertyCol = new HashSet();
                // The set merges OWL and plain RDF properties so a property listed by both calls
                // is handled once.
                propertyCol.addAll(myOWLModel.getUserDefinedOWLProperties());
                propertyCol.addAll(myOWLModel.getUserDefinedRDFProperties());
                
                Iterator propertyIt = propertyCol.iterator();
                while (propertyIt.hasNext()){
                	RDFResource owlP = (RDFResource)propertyIt.next();
                	if (owlP instanceof OWLProperty){
                		Collection DomainC = ((OWLProperty) owlP).getDomains(false);
                		// An OWL property with no declared domain gets owl:Thing as domain and
                		// rdfs:Literal as range, whatever its property kind. For example, a
                		// domainless property age becomes a property object (age, Thing, Literal).
                		if (DomainC.size() == 0){
                            SchemaObject cObj = (SchemaObject) NmSO.get("http://www.w3.org/2000/01/rdf-schema#Literal");
 	                		insertObject(owlP, NmSO, (SchemaObject) (NmSO.get("http://www.w3.org/2002/07/owl#Thing")), cObj);
                		}
                		else
                		{
                			// insertObject is called once per domain, but it only creates the
                			// property on the first call. With domains A and B, the object is (p,
                			// A, Literal) and the call for B just returns the existing entry.
                			if (owlP instanceof OWLDatatypeProperty){
                				SchemaObject cObj = (SchemaObject) NmSO.get("http://www.w3.org/2000/01/rdf-schema#Literal");
                				Iterator domainIt = DomainC.iterator();
                				while (domainIt.hasNext()){
                					RDFSClass PropertyDomainClass = (RDFSClass) domainIt.next();
                					String objectFullName = PropertyDomainClass.getNamespace() + PropertyDomainClass.getLocalName();
		                			insertObject(owlP, NmSO, (SchemaObject) (NmSO.get(objectFullName)), cObj);                					
                				}
                			}
                			else{
                				// Inserts per domain and range pair, using owl:Thing when no range
                				// is declared. As with datatype properties, only the first pair
                				// seen becomes the property object's domain and range.
                				if (owlP instanceof OWLObjectProperty){
                	                Collection RangeC = ((OWLProperty) owlP).getRanges(false);
                	                Iterator domainIt = DomainC.iterator();
                	                while (domainIt.hasNext()){
                                        RDFSClass PropertyDomainClass = (RDFSClass)domainIt.next();
                                        String objectFullName = PropertyDomainClass.getNamespace() + PropertyDomainClass.getLocalName();
                                        SchemaObject domainClassConstruct = (SchemaObject) (NmSO.get(objectFullName));
                                        // When RangeC is empty the range loop below does not run,
                                        // so this call is the only insertion for that domain.
                                        if (RangeC.size() == 0)
                                            insertObject(owlP, NmSO, domainClassConstruct, (SchemaObject) (NmSO.get("http://www.w3.org/2002/07/owl#Thing")));
                                        Iterator rangeIt = RangeC.iterator();
                	                	while (rangeIt.hasNext()){
                	                		RDFSClass PropertyRangeClass = (RDFSClass)rangeIt.next();
                        	                objectFullName = PropertyRangeClass.getNamespace() + PropertyRangeClass.getLocalName();
                        	                SchemaObject rangeClassConstruct = (SchemaObject) (NmSO.get(objectFullName));
				                            insertObject(owlP, NmSO, domainClassConstruct, rangeClassConstruct);
                	                	}                                        
                	                }
                				}    					
                			}	
                		}
                	}
                	else{
						// Plain RDF properties default a missing side to owl:Thing. When both
						// domain and range are empty, neither inner branch matches and no property
						// object is made here.
						if (owlP instanceof RDFProperty){
	                        Collection DomainC = ((RDFProperty) owlP).getDomains(false);
	                        Collection RangeC = ((RDFProperty) owlP).getRanges(false);
	                        if ((DomainC.size() == 0) || (RangeC.size() == 0)){
		                        // Only a range is declared, so each range is paired with owl:Thing
		                        // as domain.
		                        if ((DomainC.size() == 0) && (RangeC.size() != 0)){
		                        	Iterator rangeIt = RangeC.iterator();
		            				while (rangeIt.hasNext()){
		            					RDFResource PropertyRangeClass = (RDFResource) rangeIt.next();
		            					String objectFullName = PropertyRangeClass.getNamespace() + PropertyRangeClass.getLocalName();
		     	                		insertObject(owlP, NmSO, (SchemaObject) (NmSO.get("http://www.w3.org/2002/07/owl#Thing")), (SchemaObject) (NmSO.get(objectFullName)));                					
		            				}
		                        }
		                        else{ 
		                        	// Only a domain is declared, so each domain is paired with
		                        	// owl:Thing as range.
		                        	if ((RangeC.size() == 0) && (DomainC.size() != 0)){                        		
		                        		Iterator domainIt = DomainC.iterator();
		                            	while (domainIt.hasNext()){
		                                	RDFResource PropertyDomainClass = (RDFResource) domainIt.next();
		                                	String objectFullName = PropertyDomainClass.getNamespace() + PropertyDomainClass.getLocalName();
		                                	SchemaObject domainClassConstruct = (SchemaObject) (NmSO.get(objectFullName));
		                                	insertObject(owlP, NmSO, domainClassConstruct, (SchemaObject) (NmSO.get("http://www.w3.org/2002/07/owl#Thing")));
		                            	}	
		                        	}
		                        }	                        		
	                        }
	                        else{
	                            // Both sides are declared; each domain and range pair is tried,
	                            // and the first pair fixes the property object.
	                            Iterator domainIt = DomainC.iterator();
	                            while (domainIt.hasNext()){
	                                RDFSClass PropertyDomainClass = (RDFSClass)domainIt.next();
	                                String objectFullName = PropertyDomainClass.getNamespace() + PropertyDomainClass.getLocalName();
	                                SchemaObject domainClassConstruct = (SchemaObject) (NmSO.get(objectFullName));
	                                Iterator rangeIt = RangeC.iterator();
	                                while (rangeIt.hasNext()){
	                                	RDFResource PropertyRangeClass = (RDFResource)rangeIt.next();
	                                	objectFullName = PropertyRangeClass.getNamespace() + PropertyRangeClass.getLocalName();
	                                	SchemaObject rangeClassConstruct = (SchemaObject) (NmSO.get(objectFullName));
				                        insertObject(owlP, NmSO, domainClassConstruct, rangeClassConstruct);
	                                }                 
	                            }
	                        }
	                    }	
                	}
                }
                
                /*This while loop is for the insertion of range and domian for property*/
                propertyIt = propertyCol.iterator();
                // Second pass over the same properties. It runs after the first so every
                // property's schema object can be found by name and used as the subject of
                // rdfs_domain and rdfs_range objects.
                while (propertyIt.hasNext()){
                	RDFResource owlP = (RDFResource)propertyIt.next();
                	String objectFullName = owlP.getNamespace() + owlP.getLocalName();
                    // This is null when the first pass created no object, such as a plain RDF
                    // property with neither domain nor range. In that case both collections are
                    // empty, so no link object uses it.
                    SchemaObject owlPSO = (SchemaObject) (NmSO.get(objectFullName));
                	if (owlP instanceof OWLProperty){
                		Collection DomainC = ((OWLProperty) owlP).getDomains(false);
                		// Adds one rdfs:domain object per named domain class; intersection domains
                		// are split into their named operands.
                		insertDomainOrRange("rdfs:domain", DomainC, owlPSO);
               		
                		if (owlP instanceof OWLDatatypeProperty){
                    		SchemaObject cObj = (SchemaObject) NmSO.get("http://www.w3.org/2000/01/rdf-schema#Literal");
                    		// A datatype property always gets a single range link to the shared
                    		// rdfs:Literal object; its declared ranges are not read here.
                    		owlLiteSchema.createSchemaObject(owlRange, new Object[]{"rdfs:range", owlPSO, cObj});	                		
	                	}
                		else{
	                		if (owlP instanceof OWLObjectProperty){
	                			Collection RangeC = ((OWLProperty) owlP).getRanges(false);
	                			// An object property with no declared range adds no range link
	                			// here, even though the first pass gave it owl:Thing as range.
	                			insertDomainOrRange("rdfs:range", RangeC, owlPSO);
	                		}	
	                	}	
                	}
                	else{
	                	// Plain RDF properties get both domain and range links from whatever they
	                	// declare; empty collections add nothing.
	                	if (owlP instanceof RDFProperty)
	                	{
	                		Collection DomainC = ((RDFProperty) owlP).getDomains(false);
	                		insertDomainOrRange("rdfs:domain", DomainC, owlPSO);
	                		
	                		Collection RangeC = ((RDFProperty) owlP).getRanges(false);
	                		insertDomainOrRange("rdfs:range", RangeC, owlPSO);	                		
	                	}
                	}	
                }
                // Logs a blank line at fine level once population has finished.
                logger.fine("\n");
        } catch (Exception e) {
            // Any failure is printed and reported to the caller as a DataSourceException.
            e.printStackTrace();
            // Every failure in parsing or insertion, including this class's own
            // DataSourceExceptions, is printed and rethrown as a new DataSourceException with the
            // message prefixed.
            throw new DataSourceException("Failed to populate OWL-Lite schema\n" + e.getMessage());
        }
        
    }
    
    /**
     * This method will split the collection into single RDF resource and then insert them
     * @param name
     * @param DomainC
     * @param owlPSO
     * @throws TypeMismatchException
     * @throws IntegrityException
     * @throws DataSourceException
     */
    private void insertDomainOrRange(String name, Collection DomainC, SchemaObject owlPSO)throws TypeMismatchException, IntegrityException, DataSourceException{
        // Each entry gives one link per named class. An intersection A ⊓ B yields two links, one
        // to A and one to B.
        Iterator DIt = DomainC.iterator();
    	while (DIt.hasNext()){
        	RDFResource DClassSet = (RDFResource) DIt.next();
        	if (DClassSet instanceof OWLIntersectionClass){
        		Collection InterSet = ((OWLIntersectionClass) DClassSet).getNamedOperands();
        		Iterator InterIt = InterSet.iterator();
        		while (InterIt.hasNext()){
        			RDFResource singleR = (RDFResource) InterIt.next();
        			insertDomainOrRangeSchemaObject(name, owlPSO, singleR);
        		}
        	}
        	else{
        		// A single named OWL class links directly.
        		if (DClassSet instanceof OWLNamedClass){
        			insertDomainOrRangeSchemaObject(name, owlPSO, DClassSet);
        		}
        		else{
        			// A named RDFS class links directly, the same as the OWL case.
        			if (DClassSet instanceof RDFSNamedClass){
        				insertDomainOrRangeSchemaObject(name, owlPSO, DClassSet);
        			}
        			else{
        				// Any other kind of domain or range resource stops the whole populate run,
        				// because populateSchema catches this and rethrows.
        				throw new DataSourceException ("This domain or range is neither IntersectionOfClass or singleClass"); 
        			}
        		}
        	}
        }
    }
    /**
     * This method will insert RDFR into the schema as domain or Range
     * @param tag
     * @param owlP
     * @param singleR
     * @throws TypeMismatchException
     * @throws IntegrityException
     * @throws DataSourceException
     */
    private void insertDomainOrRangeSchemaObject(String tag, SchemaObject owlP, RDFResource singleR) throws TypeMismatchException, IntegrityException, DataSourceException{
    	// Builds the same full-name key that insertObject used, so the class inserted earlier is
    	// found.
    	String cFullName = singleR.getNamespace() + singleR.getLocalName();
    	// The tag is compared ignoring case but stored as given, and it becomes the first argument
    	// of the created object.
    	if (tag.compareToIgnoreCase("rdfs:domain") == 0)
    	{
    		SchemaObject cObj = (SchemaObject)NmSO.get(cFullName);
    		owlLiteSchema.createSchemaObject(owlDomain, new Object[]{tag, owlP, cObj});
    	}
    	else{
    		if (tag.compareToIgnoreCase("rdfs:range") == 0){
    		    SchemaObject cObj = (SchemaObject)NmSO.get(cFullName);
    			owlLiteSchema.createSchemaObject(owlRange, new Object[]{tag, owlP, cObj});
    		}
    		else
    			throw new DataSourceException("Unexpected tag: "+tag);
    	}
    }
    
    /**
     * This method will check if the single object exists, it will return SchemaObject for the schemaObject
     * @param obj
     * @param map
     * @param domainObject
     * @param rangeObject
     * @return SchemaObject obj
     * @throws TypeMismatchException
     * @throws IntegrityException
     */
    private SchemaObject insertObject(RDFResource obj, Map map, SchemaObject domainObject, SchemaObject rangeObject) throws TypeMismatchException, IntegrityException{
    	// This full name is the NmSO key for classes and properties; individuals replace it below.
    	String objFullName = obj.getNamespace() + obj.getLocalName();
    	SchemaObject schemaObject = null;
        // Both class branches create an owl_class object whose only argument is the full name, and
        // they reuse an existing entry on repeat.
        if (obj instanceof RDFSNamedClass){
            if (!map.containsKey(objFullName))
        	{
                schemaObject = owlLiteSchema.createSchemaObject(owlClass, new Object[]{objFullName});
        		map.put(objFullName, schemaObject);
        	}
        	else{
                logger.fine("-> " + objFullName + " is existed");
        		schemaObject = (SchemaObject)map.get(objFullName);
        	}      	
        }
        else{
        	if (obj instanceof OWLNamedClass){
        		if (!map.containsKey(objFullName))
            	{
                    schemaObject = owlLiteSchema.createSchemaObject(owlClass, new Object[]{objFullName});
            		map.put(objFullName, schemaObject);
            	}
            	else{
                    logger.fine("-> " + objFullName + " is existed");
            		schemaObject = (SchemaObject)map.get(objFullName);
            	}		
        	}
        	else{
        		// Properties are created as (name, domain, range). On a repeat the given domain
        		// and range are ignored and the first object is returned.
        		if ((obj instanceof OWLProperty) || (obj instanceof RDFProperty)){
        			if (!map.containsKey(objFullName)){
            			schemaObject = owlLiteSchema.createSchemaObject(owlProperty, new Object[]{objFullName, domainObject, rangeObject});
            			map.put(objFullName, schemaObject);
            		}
            		else{
                        logger.fine("-> " + objFullName + " is existed");
                  		schemaObject = (SchemaObject)map.get(objFullName);
            		}		
        		}
        		else{
        			// Individuals are not stored under their own names. All of them share the
        			// rdfs:Literal key and its single literal object.
        			if (obj instanceof RDFIndividual){
        				objFullName = "http://www.w3.org/2000/01/rdf-schema#Literal";
        				if (!map.containsKey(objFullName)){
        					schemaObject = owlLiteSchema.createSchemaObject(owlLiteral, new Object[]{"rdfs:Literal"});
        					map.put(objFullName, schemaObject);
        				}
        				else{
                            logger.fine("-> rdfs:Literal is existed");
        					schemaObject = (SchemaObject)map.get(objFullName);
        				}
        			}       			
        		}
        	}
        }
    	// Null for any other resource kind, in which case nothing is stored. Callers in this class
    	// ignore the returned value.
    	return schemaObject;
    }
    
    
    
    
  }
