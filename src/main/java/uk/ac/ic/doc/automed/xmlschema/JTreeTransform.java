/*
 * Rewrites an AutoMed schema by chaining add, delete and contract transformations, each of which
 * yields a new Schema. An instance keeps the latest result in sourceSchema, and getKey, addKey,
 * addKeyRef, addNestTransform and removeNestTransform all read it and store their result back, so
 * repeated calls build on one evolving schema. Objects are found by assembling scheme strings such
 * as "<<name,type>>" from XSDOMObject names and types. Each newly added object is recovered with
 * Transformation.getTransformation(old, new).getSchemaObject(new). addKeyRef calls getKey first,
 * so the key exists before the keyref that points at it is added.
 */
package uk.ac.ic.doc.automed.xmlschema;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.XSDOMObject;

/**
 * Transformation rules that apply key, keyref and nesting changes
 * to a source schema.
 */
public class JTreeTransform {

    private Model xs;
    private Construct type;
    private Construct element;
    private Construct attribute;
    private Construct keyref;
    private Construct key;
    private Construct complexTypeNest;
    private Model xml;
    private Construct xmlelement;
    private Construct xmlnest;
    private Construct xmlattribute;
    /**
     * The current source schema for transformations.
     */
    private Schema sourceSchema;

    /**
     * Constructor for JTreeTransform class.
     * @param s the source schema to use for the transform rules.
     */
    public JTreeTransform(Schema s) {
        // Only the key and nest methods replace this field; updateType works on the schema it is
        // given and leaves this field unchanged.
        this.sourceSchema = s;
    }

    /**
     * Adds a replacement type with extent "<<pk>>", rebuilds every xmlschema complexElement and
     * attribute whose scheme contains the old type so that it hangs off the new type, contracts
     * each rebuilt original, and finally contracts the old type.
     */
    Schema updateType(Schema s, String typeName, String pk) throws IntegrityException, TypeMismatchException, NotFoundException {
        // For example "Person" becomes "Person_type", which is used both as the new type's name
        // and in the lookup "<<Person_type>>".
        typeName = typeName + "_type";

        String typeStr = typeName;
        // Looked up in the schema from before the add; every appearsInSchemeOf test and the final
        // contraction use this object, not the new one.
        SchemaObject typeObj = s.getSchemaObject("<<" + typeStr + ">>");
        Schema s1a = s.applyAddTransformation(this.type, new Object[]{typeName, pk}, "<<" + pk + ">>", null);
        SchemaObject newType = Transformation.getTransformation(s, s1a).getSchemaObject(s1a);
        s = s1a;
        // The loop walks the objects of the schema as it stood right after the add, so objects
        // created inside the loop are never revisited.
        SchemaObject[] allObjects = s.getSchemaObjects();
        allObjects = s.getSchemaObjects();

        for (int i = 0; i < allObjects.length; i++) {
            if (allObjects[i].getConstruct().getModel().getName().equals("xmlschema") && allObjects[i].getConstruct().getName().equals("complexElement")) {
                if (typeObj.appearsInSchemeOf(allObjects[i])) {
                    SchemaObject[] refObjs = allObjects[i].getReferencedSchemaObjects();
                    // The second referenced object is the nested element; a new complexTypeNest
                    // joins the new type to that same element, taking its pairs from the matching
                    // nest extent.
                    SchemaObject ele = refObjs[1];
                    String eleScheme = ele.getSchemeNamesString(true);
                    String typeObjScheme = newType.getSchemeNamesString();
                    String extent = "[{x,y}|{x,y}<-<<_," + typeObjScheme + "," + eleScheme + ">>]";
                    s = s.applyAddTransformation(this.complexTypeNest, new Object[]{"_", newType, ele}, extent, null);
                    // The old complexElement is contracted only after its replacement nest exists,
                    // so the link from type to element is never absent.
                    s = s.applyContractTransformation(allObjects[i], "", null);
                }
            } else if (allObjects[i].getConstruct().getModel().getName().equals("xmlschema") && allObjects[i].getConstruct().getName().equals("attribute")) {
                if (typeObj.appearsInSchemeOf(allObjects[i])) {
                    String attScheme = allObjects[i].getSchemeNamesString(true);
                    Object[] att = allObjects[i].getSchemeNames();
                    // Scheme names hold the attribute name at index 1 and, at index 2, an array
                    // whose first entry is the attribute type.
                    String attName = (String) att[1];
                    String attType = (String) ((Object[]) att[2])[0];
                    s = s.applyAddTransformation(this.attribute, new Object[]{newType, attName, attType}, attScheme, null);
                    s = s.applyContractTransformation(allObjects[i], "", null);
                }
            }
        }
        // Contracted last, once every complexElement and attribute whose scheme contained it has
        // been rebuilt on the new type and contracted.
        s = s.applyContractTransformation(typeObj, "", null);
        return s;
    }
    //find key name using the refed node e.g. di type

    private String findKey(Schema s, SchemaObject type) {

        SchemaObject keyObject;
        SchemaObject keyTypeObject;
        keyTypeObject = null;
        keyObject = null;

        SchemaObject[] allObjects = s.getSchemaObjects();
        for (int i = 0; i < allObjects.length; i++) {
            // Matches any construct named "key", whatever its model, and stops at the first key
            // whose first referenced object equals the given type.
            if (allObjects[i].getConstruct().getName().equals("key")) {
                keyObject = allObjects[i];
                //get key attribute and its parent type
                SchemaObject[] keyReferencedObjects = keyObject.getReferencedSchemaObjects();
                keyTypeObject = keyReferencedObjects[0];
                if (type.equals(keyTypeObject)) {
                    Object[] keyScheme = keyObject.getSchemeNames(true);
                    // Index 2 of the key's scheme is the key attribute's own scheme, whose index 1
                    // is the attribute name.
                    Object[] attScheme = (Object[]) keyScheme[2];
                    String attName = (String) attScheme[1];
                    return attName;
                }

            }
        }
        // Reached when no key refers to the type, so callers must handle null.
        return null;

    }

    /**
     * Function to add a keyref construct between two attributes in the
     * specified source schema.
     * @param fk the fk to be added to the schema .
     * @param pk pk fk references
     * @param pkParent parent of pk
     * @param fkParent parent of fk
     * @throws IntegrityException
     * @throws TypeMismatchException
     * @throws NotFoundException
     */
    public Schema addKeyRef(XSDOMObject fk, XSDOMObject pk, XSDOMObject pkParent, XSDOMObject fkParent) throws IntegrityException, TypeMismatchException, NotFoundException {
        // The object the keyref points from: either a newly made attribute or an existing one
        // found by its scheme.
        SchemaObject fkElement = null;
        // retreives/creates the pk
        SchemaObject xsPk = getKey(pk, pkParent);
        // get pk type
        String pkType = pk.getType();
        // gets fk name
        String fkKeyName = fk.getName() + "_fk";
        // checks the pk type
        if (pkType == null) {
            // A pk without a type gets "anyType", which also becomes the type of the fk attribute
            // built below.
            pkType = "anyType";
        }
        //builds the schemes up
        String fkTypeScheme = "<<" + fk.getType() + "," + fk.getType() + ">>";
        // With fk "dept" of type "int", fkTypeScheme is "<<int,int>>" and this gives
        // "<<dept,<<int,int>>>>"; with parent type "Emp" the attribute scheme becomes
        // "<<<<Emp>>,dept,int>>" when pkType is "int".
        String fkElementScheme = "<<" + fk.getName() + "," + fkTypeScheme + ">>";
        String fkParentTypeScheme = "<<" + fkParent.getType() + ">>";
        String fkAttributeScheme = "<<" + fkParentTypeScheme + "," + fk.getName() + "," + pkType + ">>";
        
        // checks to see if the source schema contains the fk as an element
        if (this.sourceSchema.contains(fkElementScheme)) {
            SchemaObject fkParentObj = sourceSchema.getSchemaObject(fkParentTypeScheme);
            Schema sourceSchema1a = sourceSchema.applyAddTransformation(this.attribute, new Object[]{fkParentObj, fk.getName(), pkType}, fkElementScheme, null);
            fkElement = Transformation.getTransformation(sourceSchema, sourceSchema1a).getSchemaObject(sourceSchema1a);
            SchemaObject nestObject = sourceSchema1a.getSchemaObject("<<_," + fkParentTypeScheme + "," + fkElementScheme + ">>");
            // The delete extent names the nest by plain names, e.g. "<<_,Emp,dept>>", rather than
            // by the full schemes used for the lookup.
            sourceSchema = sourceSchema1a.applyDeleteTransformation(nestObject, "[{x,y}|{x,y} <- <<_," + fkParent.getType() + "," + fk.getName() + ">>]", null);
            //string extent of element
            SchemaObject elementObject = sourceSchema.getSchemaObject(fkElementScheme);
            sourceSchema = sourceSchema.applyDeleteTransformation(elementObject, fkElementScheme, null);
        } else {
            // Otherwise the fk is expected to exist already as an attribute with the scheme built
            // above.
            fkElement = sourceSchema.getSchemaObject(fkAttributeScheme);
        }
        // The keyref is named after the fk, e.g. "dept_fk", links the fk attribute to the key from
        // getKey, and has a null extent.
        Schema transformedSchema = sourceSchema.applyAddTransformation(this.keyref, new Object[]{fkKeyName, fkElement, xsPk}, null, null);
        sourceSchema=transformedSchema;
        return sourceSchema;
    }
    
    /**
     * Gets the key for the given primary key, creating it if needed.
     * @param pk the primary key
     * @param pkParent parent of pk
     * @throws IntegrityException
     * @throws TypeMismatchException
     * @throws NotFoundException 
     */
    public SchemaObject getKey(XSDOMObject pk, XSDOMObject pkParent) throws IntegrityException, TypeMismatchException, NotFoundException {
        SchemaObject xsPk = null;
        String parentTypeName = pkParent.getType();
        pkParent.getName();
        String pkName = pk.getName();
        //define attribute scheme
        String pkKeyName = pkName + "_pk";
        String pkType = pk.getType();
        // The pk's type object is looked up by its type name repeated twice, e.g. "<<int,int>>".
        SchemaObject elementType = sourceSchema.getSchemaObject("<<" + pk.getType() + "," + pkType + ">>");
        String pkFullName = pkName + "," + elementType.getSchemeNamesString(true);
        String pkElementScheme = "<<" + pkFullName + ">>";
        String attScheme = null;
        SchemaObject att = null;
        Schema sourceSchema1a = null;
        //set parent type
        SchemaObject pkParentType = sourceSchema.getSchemaObject("<<" + parentTypeName + ">>");
        String pkParentScheme = pkParentType.getSchemeNamesString(true);
        // For parent type "Emp" and pk "id", this is "<<" + scheme of "<<Emp>>" + ",id," + pkType
        // + ">>".
        String pkAttributeScheme = "<<" + pkParentScheme + "," + pkName + "," + pkType + ">>";
        // A pk that already exists as an attribute is reused; otherwise the pk element is
        // converted into an attribute, as addKeyRef does for the fk.
        if (sourceSchema.contains(pkAttributeScheme)) {
            att = sourceSchema.getSchemaObject(pkAttributeScheme);
        } else {
            // Each value x of the pk element yields the pair {x,x} in the new attribute's extent.
            String extent = "[{x,x}|{x}<-" + pkElementScheme + "]";
            sourceSchema1a = sourceSchema.applyAddTransformation(this.attribute, new Object[]{pkParentType, pkName, pkType}, extent, null);
            att = Transformation.getTransformation(sourceSchema, sourceSchema1a).getSchemaObject(sourceSchema1a);
            SchemaObject nestObject = sourceSchema1a.getSchemaObject("<<_," + pkParentScheme + "," + pkElementScheme + ">>");
            // The nest is deleted before the element whose scheme it contains, using the plain
            // names e.g. "<<_,Emp,id>>".
            sourceSchema = sourceSchema1a.applyDeleteTransformation(nestObject, "[{x,y}|{x,y} <- <<_," + parentTypeName + "," + pkName + ">>]", null);
            //string extent of element
            SchemaObject elementObject = sourceSchema.getSchemaObject(pkElementScheme);
            sourceSchema = sourceSchema.applyDeleteTransformation(elementObject, pkElementScheme, null);
        }

        attScheme = att.getSchemeNamesString(true);
        // For pk "id" the key is named "id_pk"; checking this scheme first makes repeated calls
        // return the existing key instead of adding a second one.
        String pkScheme = "<<" + pkKeyName + "," + parentTypeName + "," + attScheme + ">>";
        if (!sourceSchema.contains(pkScheme)) {
            SchemaObject pkObject = att;

            // The key is added with a null extent and refers to the parent type and the pk
            // attribute.
            sourceSchema1a = sourceSchema.applyAddTransformation(this.key, new Object[]{pkKeyName, pkParentType, pkObject}, null, null);
            xsPk = Transformation.getTransformation(sourceSchema, sourceSchema1a).getSchemaObject(sourceSchema1a);
            sourceSchema = sourceSchema1a;

        } else {
            xsPk = sourceSchema.getSchemaObject(pkScheme);
        }
        return xsPk;

    }
    
    /**
     * Ensures the key exists through getKey and returns the updated schema, discarding the key
     * object.
     */
    public Schema addKey(XSDOMObject pk, XSDOMObject pkParent) throws IntegrityException, TypeMismatchException, NotFoundException{
        getKey(pk, pkParent);
        return sourceSchema;
    }

    public Schema addNestTransform(String parentName, String oldParentName, XSDOMObject extentObject, XSDOMObject childNode) throws IntegrityException, TypeMismatchException, NotFoundException {
        Schema transformedSchema = this.sourceSchema;
        // For an extent object named "a" of type "T" this gives "<<T,T_cons>>" and, below,
        // "<<a,<<T,T_cons>>>>".
        String extentTypeScheme = "<<" + extentObject.getType() + "," + (extentObject.getType() + "_cons") + ">>";
        String extentElement = "<<" + extentObject.getName() + "," + extentTypeScheme + ">>";



        String childType = childNode.getType();
        String childTypeScheme = "<<" + childType + "," + ("xsinteger" + "_cons") + ">>";
        // Strips a trailing "_type" from the child name, e.g. "book_type" gives "book"; a name
        // shorter than five characters makes substring throw.
        String childElementNameXML = childNode.getName().substring(0, childNode.getName().length() - "_type".length()) + "," + childTypeScheme;
        String childElementName = childNode.getName() + "," + childTypeScheme;
        // Parent "Shelf" becomes the scheme "<<Shelf_type,xsinteger_cons>>"; the child type scheme
        // likewise always ends in xsinteger_cons.
        parentName += "_type" + "," + ("xsinteger" + "_cons");
        String parentScheme = "<<" + parentName + ">>";

        oldParentName += "_type";

        SchemaObject childElement = null;
        SchemaObject parentType = null;
        //if the childNode exist in common schema
        if (transformedSchema.contains("<<" + childElementName + ">>")) {
            childElement = transformedSchema.getSchemaObject("<<" + childElementName + ">>");
        } else {//if the childNode doesn't exist in common schema
            childElement = transformedSchema.getSchemaObject("<<" + childElementNameXML + ">>");
        }
        //gets parent object
        parentType = transformedSchema.getSchemaObject(parentScheme);
        SchemaObject childTypeObject = transformedSchema.getSchemaObject(childTypeScheme);
        //transforms common element

        Schema transformedSchema1a = transformedSchema.applyAddTransformation(this.element, new Object[]{childNode.getName(), childTypeObject}, extentElement, null);
        // The new element, named after the child node, takes its extent from the extent element
        // and is recovered from the transformation just applied.
        childElement = Transformation.getTransformation(transformedSchema, transformedSchema1a).getSchemaObject(transformedSchema1a);
        transformedSchema = transformedSchema1a;
        String extentQuery = "[{x,y}|{x,y} <- <<_," + parentScheme + "," + extentElement + ">>]";
        // The new parent takes over the pairs of the old nest under the extent element, which is
        // why that nest is deleted only afterwards.
        transformedSchema = transformedSchema.applyAddTransformation(this.complexTypeNest, new Object[]{"_", parentType, childElement}, extentQuery, null);

        SchemaObject extentNestObject = null;
        String extentNestString = "<<_," + parentScheme + "," + extentElement + ">>";
        extentNestObject = transformedSchema.getSchemaObject(extentNestString);
        // The old nest is deleted before the extent element, whose scheme the nest contains.
        transformedSchema = transformedSchema.applyDeleteTransformation(extentNestObject, "[{x,y}|{x,y} <- " + extentNestString + "]", null);

        //remove extent Element
        extentNestObject = transformedSchema.getSchemaObject(extentElement);
        transformedSchema = transformedSchema.applyDeleteTransformation(extentNestObject, "[{x}|{x} <- " + extentElement + "]", null);

        //if childnode exist in xml

        String childElementScheme = "<<" + childElementNameXML + ">>";
        // Built from the old parent name, e.g. "<<Old_type,xsinteger_cons>>", to find the nest
        // that still holds the stripped-name child.
        String oldParentScheme = "<<" + oldParentName + "," + ("xsinteger" + "_cons") + ">>";
        // If the plain-named child still exists, its nest under the old parent is contracted first
        // and then the element itself, both with extent "Void".
        if (transformedSchema.contains(childElementScheme)) {
            extentNestString = "<<_," + oldParentScheme + "," + childElementScheme + ">>";
            extentNestObject = transformedSchema.getSchemaObject(extentNestString);
            transformedSchema = transformedSchema.applyContractTransformation(extentNestObject, "Void", null);

            childElement = transformedSchema.getSchemaObject(childElementScheme);
            transformedSchema = transformedSchema.applyContractTransformation(childElement, "Void", null);
        }
        // Stored so later calls build on this result.
        this.sourceSchema = transformedSchema;
        return transformedSchema;
    }

    public Schema removeNestTransform(String parentName, String childElementName, String newChildName, String newParent) throws IntegrityException, TypeMismatchException, NotFoundException {

        Schema transformedSchema = this.sourceSchema;
        parentName = parentName + "_type";
        newParent = newParent + "_type";
        SchemaObject childElement = null;
        SchemaObject parentType = null;
        SchemaObject newParentType = null;
        //add common element

        String extentQuery = "[{y}|{x,y} <- <<_," + parentName + "," + childElementName + ">>]";
        // The new element's extent projects the child value y from each pair of the old nest under
        // parentName.
        Schema transformedSchema1a = transformedSchema.applyAddTransformation(this.element, new Object[]{newChildName}, extentQuery, null);
        // parentType stays null when the old parent type is not in the schema.
        if (transformedSchema1a.contains("<<" + parentName + ">>")) {
            parentType = transformedSchema1a.getSchemaObject("<<" + parentName + ">>");
        }
        SchemaObject newElement = Transformation.getTransformation(transformedSchema, transformedSchema1a).getSchemaObject(transformedSchema1a);
        extentQuery = "[{x,y}|{x,y} <- <<_," + parentName + "," + childElementName + ">>]";
        // The old parent nests the new element, reusing every pair of the old nest.
        transformedSchema = transformedSchema1a.applyAddTransformation(this.complexTypeNest, new Object[]{"_", parentType, newElement}, extentQuery, null);
        // Each owner/child pair of the old nest feeds the nest under the new parent.
        extentQuery = "[{x,y}|{x,y} <- <<_," + parentName + "," + childElementName + ">>]";
        if (transformedSchema.contains("<<" + newParent + ">>")) {
            newParentType = transformedSchema.getSchemaObject("<<" + newParent + ">>");
        }
        if (transformedSchema.contains("<<" + childElementName + ">>")) {
            childElement = transformedSchema.getSchemaObject("<<" + childElementName + ">>");
        }

        // The new parent nests the original child element with the same pairs, so the old nest can
        // then be removed.
        transformedSchema = transformedSchema.applyAddTransformation(this.complexTypeNest, new Object[]{"_", newParentType, childElement}, extentQuery, null);
        String extentNestString = "<<_," + parentName + "," + childElementName + ">>";
        // The old nest is deleted only if it is still present.
        if (transformedSchema.contains(extentNestString)) {
            SchemaObject extentNestObject = transformedSchema.getSchemaObject(extentNestString);
            transformedSchema = transformedSchema.applyDeleteTransformation(extentNestObject, "[{x,y}|{x,y} <- " + extentNestString + "]", null);
        }

        this.sourceSchema = transformedSchema;
        return transformedSchema;
    }
}
