package uk.ac.ic.doc.automed.xmlschema;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;

/**
 * XMLSchemaBuilder;
 * class to convert an AutoMed schema into an XSDOM object;
 */
public class XMLSchemaBuilder {

    /**
     * The input schema.
     */
    private Schema s;
    /**
     * The schema name.
     */
    private String schemaName;
    /**
     * Global list for all xmlschema objects in the input schema.
     */
    private ArrayList allXMLSchemaObjects;

    /**
     * XMLSchemaBuilder Constructor Function;
     * collects the <tt>SchemaObject</tt>s of the xmlschema model;
     * sets <tt>String</tt> schemaName by getting from <tt>Schema</tt> s.
     * @param schema
     * @see uk.ac.ic.doc.automed.reps.Schema;
     * @see uk.ac.ic.doc.automed.reps.SchemaObject;
     */
    public XMLSchemaBuilder(Schema schema) {

        // findTypes and findElements scan only the list built here, never the whole schema.
        this.schemaName = schema.getName();
        s = schema;

        this.allXMLSchemaObjects = new ArrayList();
        SchemaObject[] allObjects = schema.getSchemaObjects();

        for (int i = 0; i < allObjects.length; i++) {
            // get the schemaConstruct
            Construct con = allObjects[i].getConstruct();
            // keep only objects of the xmlschema model
            if (con.getModel().getName().equals("xmlschema")) {
                this.allXMLSchemaObjects.add(allObjects[i]);
            }
        }
    }

    /**
     * Find all Elements of a parent;
     * for each <tt>simpleElement</tt>
     * 1. get the referenced objects for the current schema object;
     * 2. check if referenced objects belong to the parent;
     * 3. set schemeDef by scheme definition of the current schema object;
     * 4. set the typeName by scheme definition; 
     * 5. set minOccurs and maxOccurs from the min..max constraint;
     * 6. add child element to the parent;
     * and for each <tt>attribute</tt>, check if a key depends on it,
     * if so use <tt>seKey</tt> to set the attribute as the key;
     * 
     * 
     * @param ct
     * @param parent
     * @return ComplexType
     * @see uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType
     * @see uk.ac.ic.doc.automed.reps.SchemaObject
     */
    private ComplexType findElements(ComplexType ct, SchemaObject parent) {
        for (int i = 0; i < allXMLSchemaObjects.size(); i++) {

            SchemaObject currentObject = (SchemaObject) allXMLSchemaObjects.get(i);
            Construct con1 = currentObject.getConstruct();

            if (con1.getName().equals("simpleElement")) {
                SchemaObject[] refObjects = currentObject.getReferencedSchemaObjects();
                // Reference 0 of a simpleElement or attribute is its owning complex type.
                SchemaObject parentComplexTypeSchemaObject = refObjects[0];

                if (parentComplexTypeSchemaObject.equals(parent)) {
                    // If this element belongs to the parent, then add
                    // get type for element
                    Object[] schemeDef = currentObject.getSchemeDefinition();
                    // Position 2 of the scheme definition is the type and position 3 is the
                    // occurrence constraint.
                    String typeName = schemeDef[2].toString();
                    Element newElement = new Element(currentObject.getValue(), typeName);
                    // do minOccurs and maxOccurs
                    String constraint = schemeDef[3].toString();
                    // The constraint is written min..max, e.g. "0..unbounded" or "1..4".
                    int dots = constraint.indexOf("..");
                    newElement.setMinOccurs(constraint.substring(0, dots));
                    String maxOccurs = constraint.substring(dots + 2);
                    newElement.setMaxOccurs(maxOccurs);
                    ct.addChild(newElement);

                }
            } else if (con1.getName().equals("attribute")) {
                SchemaObject[] refObjects = currentObject.getReferencedSchemaObjects();
                SchemaObject parentComplexTypeSchemaObject = refObjects[0];

                if (parentComplexTypeSchemaObject.equals(parent)) {
                    // If this attribute belongs to the parent, then add
                    Object[] schemeDef = currentObject.getSchemeDefinition();
                    // get type for attribute
                    String typeName = schemeDef[2].toString();
                    boolean required = false;
                    String requiredString = schemeDef[3].toString();
                    // Only the exact string "true" marks the attribute required.
                    if(requiredString.equals("true")){
                        required=true;
                    }

                    Attribute newAtt = new Attribute(currentObject.getValue(), typeName, required);
                    ct.addChildAttribute(newAtt);
                    Construct pk=null;
                    try{
                        // If the lookup fails, the trace is printed and pk stays null for the
                        // dependency query below.
                        Model xs = Model.getModel("xmlschema");
                        pk=xs.getConstruct("key");
                    }catch(NotFoundException ex){
                        ex.printStackTrace();
                    }
                 
                    SchemaObject [] depObjects = s.getDependentSchemaObjects(currentObject, pk);
                    //set the attribute as a primary key
                    if(depObjects.length>0){
                        ct.seKey(newAtt);
                        // When several keys depend on the attribute, the first one names the key.
                        String keyName = depObjects[0].getValue();
                        ct.setKeyName(keyName);
                    }
                }
            }
        }
        return ct;
    }

    /**
     * Find all types;
     * for each schemaobject in Arraylist;
     * 1.if current construct has name of "complexElement";
     * 2. Use <tt>ComplexType</tt> to add current schema object;
     * 3.add the new type to ArrayList typelist;
     *
     * @return <tt>Arraylist</tt>
     * @see uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType
     * @see uk.ac.ic.doc.automed.reps.SchemaObject
     */
    private ArrayList findTypes() {
        // create a new arraylist for the types
        ArrayList typeList = new ArrayList();
        // for each schemeObject in the Arraylist
        for (int i = 0; i < allXMLSchemaObjects.size(); i++) {
            // get the current SchemaObject in xmlSchema
            SchemaObject currentObject = (SchemaObject) allXMLSchemaObjects.get(i);
            // Builds one ComplexType per complexElement, in list order, with its elements and
            // attributes filled in.
            Construct con1 = currentObject.getConstruct();
            // if SchemaConstruct is complexElement
            if (con1.getName().equals("complexElement")) {
                // create a new Complex Type in XSDOM
                ComplexType ct = new ComplexType(currentObject.getValue());
                ct = findElements(ct, currentObject);
                // add the new type to the list
                typeList.add(ct);
            }
        }
        return typeList;
    }

    /**
     * Create XSDOM;
     *
     * use findTypes to get types;
     * for each type construct an element;
     * set root is Element and this schema is a document the type is ComplexType;
     * add childtype by adding the newelement;
     * 
     * @return Document
     * @see uk.ac.ic.doc.automed.wrappers.xsdomobject.Document
     */
    public Document createXSDOM() {
        // create the document stub together with it root element.
        Document doc = null;
        Element child = null; // just a temporary element
        ComplexType ct = null;

        // get all the types and all other elements will be children of root
        ArrayList rootTypes = this.findTypes();

        // create the root element of the document
        Element root = new Element("root", "root");

        doc = new Document(root);

        // add children as Elements by iterating over the list
        ct = new ComplexType("root");
        for (int i = 0; i < rootTypes.size(); i++) {
            ComplexType childType = (ComplexType) rootTypes.get(i);
            String elementName = childType.getName();
            // Each child element is named and typed after its complex type.
            child = new Element(elementName, elementName, "0", "unbounded");
            ct.addChild(child);
        }

        // Appended after the loop so the root type does not list itself as a child.
        rootTypes.add(ct);
        doc.addRootTypes(rootTypes);
        doc.addPI("http://www.w3.org/2001/XMLSchema");

        return doc;
    }
}
