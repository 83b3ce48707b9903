/*
 * Holds the chosen semantic relationships between pairs of schema elements and gives subclasses
 * the helpers they need to integrate two schemas. setRelationships sorts each relationship into
 * one of four shared lists by kind. getRelationship and isRelated read those lists, so they find
 * nothing until setRelationships has run, and later calls add to the lists without clearing them.
 * areRelated and findRelated match objects of two sides through isRelated and expand the choices
 * with getAllCombinations; selectPairs then picks among the resulting arrays. mergeSchemas and
 * extendToMatch grow schemas by extend transformations.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Incompatibility;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Subsumption;
import uk.ac.ic.doc.automed.matching.relationships.Superset;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;

public abstract class Integrator {
  /**
   * Entries are SchemaElementPairRelationship objects, but lookups call contains and indexOf with
   * a SchemaElementPair, so matching rests on that class's equals.
   */
  protected ArrayList equivalents=new ArrayList();
  protected ArrayList subsumptions=new ArrayList();
  protected ArrayList overlaps=new ArrayList();
  protected ArrayList disjoints=new ArrayList();
  /**
   * Returned by getIdentProperty; the protected mergeSchemas reads its own argument instead of
   * this field.
   */
  protected String identProperty="choose";
  
  public abstract void resolveNamingConflicts()
  throws IntegratorException, IntegrityException;
  public abstract void mergeSchemas() throws IntegratorException;
  public abstract void resolveStructuralConflicts()
  throws IntegratorException, IntegrityException;
  public abstract Schema[] getSchemas();
  public abstract void setSchemas(Schema[] schemas) throws IntegratorException;
 
  /**
   * Set the IQL Function used in the IDENT transformations.
   * By default the value "choose" is used.
   * @param property the IQL function to be used for the IDENT transformations
   */
  public void setIdentProperty(String property) {
    this.identProperty=property;
  }
  public String getIdentProperty() {return this.identProperty;}
  
  /**
   * Uses only the first two schemas. Each object of the second whose scheme names are absent from
   * the first is added to the first by an extend transformation, and then the same is done the
   * other way. An ident transformation then links the two grown schemas, tagged with the IQL
   * function, and the grown first schema is returned. Example: {A} and {A,B} give B added to the
   * first, nothing to the second, and both end as {A,B}.
   */
  protected Schema mergeSchemas(String identProperty, Schema[] schemas) {
    Schema s1p=schemas[0];
    Schema s2p=schemas[1];
    SchemaObject[] s2so=schemas[1].getSchemaObjects();
    SchemaObject[] s1so=schemas[0].getSchemaObjects();
    // The original schemas stay fixed for the membership tests while s1p and s2p advance with each
    // transformation.
    Schema currentS1=schemas[0];
    Schema currentS2=schemas[1];
    try {
      for (int i=0; i<s2so.length; i++) {
        String scheme=s2so[i].getSchemeNamesString();
        if (!currentS1.containsSchemaObject(scheme))
          s1p=s1p.applyExtendTransformation(s2so[i].getConstruct(),scheme,
                                            null,null);
      }
      for (int i=0; i<s1so.length; i++) {
        String scheme=s1so[i].getSchemeNamesString();
        if (!currentS2.containsSchemaObject(scheme))
          s2p=s2p.applyExtendTransformation(s1so[i].getConstruct(),scheme,
                                            null,null);
      }
      // The ident transformation needs both grown schemas to hold the same objects; otherwise
      // SchemasNotIdenticalException is caught below.
      Transformation ident=Transformation.
        createIdentTransformation(s1p,s2p,null,null);
      ident.setProperty("IQL_function",identProperty);
      return s1p;
    } catch (SchemasNotIdenticalException e) {
      throw InconsistentException.
        newInconsistentException("Match generate non-identical schemas",e);
    } catch (Exception te) {
      throw InconsistentException.
        newInconsistentException("Match generated invalid transformations",te);
    }
  }
  
  /**
   * Sorts the given relationships into the internal lists by kind;
   * incompatibilities are ignored.
   * @param rels the array of relationships that have been selected
   */
  public void setRelationships(SchemaElementPairRelationship[] rels) {
    for (int i=0; i<rels.length; i++) {
      SemanticRelationship rel=rels[i].getRelationship();
      if (rel != Incompatibility.INSTANCE) {
        if (rel == Equivalence.INSTANCE)
          equivalents.add(rels[i]);
        if (rel instanceof Subsumption)
          subsumptions.add(rels[i]);
        if (rel == Overlapness.INSTANCE)
          overlaps.add(rels[i]);
        if (rel == Disjointness.INSTANCE)
          disjoints.add(rels[i]);
      }
    }
  }
  
  /**
   * Adds to s1 every object of s2 that is missing by name, and returns the grown schema. The
   * helper removes a name once its object is added, including objects added early because another
   * object's scheme refers to them, so their own turns change nothing. Example: if an object
   * referring to T is handled before T, then T is added first and later skipped. Any name still
   * listed at the end raises InconsistentException.
   */
  public static Schema extendToMatch(Schema s1, Schema s2)
  throws IntegrityException, NotFoundException, TypeMismatchException {
    SchemaObject[] missingFromS1=s2.differenceByName(s1);
    Schema current=s1;
    ArrayList missingFromS1Names=new ArrayList();
    for (int i=0; i<missingFromS1.length; i++)
      missingFromS1Names.add(missingFromS1[i].toString());
    for (int i=0; i<missingFromS1.length; i++) {
      current=applyExtendTransformation(current,missingFromS1[i],
                                        missingFromS1Names);
    }
    if (missingFromS1Names.size() > 0)
      throw new InconsistentException("All the missing elements have not been added");
    return current;
  }
  /**
   * Returns s unchanged once o's name is no longer pending. Otherwise each scheme part that is a
   * schema object is first added by recursion and replaced with its counterpart in the schema
   * being built, so that o refers into that schema and not into the source.
   */
  private static Schema applyExtendTransformation(Schema s, SchemaObject o,
                                                  ArrayList missingNames)
  throws IntegrityException, NotFoundException, TypeMismatchException {
    if (!missingNames.contains(o.toString()))
      return s;
    Object[] scheme=o.getSchemeDefinition();
    Schema currentSchema=s;
    Object[] newScheme=new Object[scheme.length];
    for (int i=0; i<scheme.length; i++) {
      newScheme[i]=scheme[i];
      if (scheme[i] instanceof SchemaObject) {
        Schema newCurrentSchema=applyExtendTransformation(currentSchema,
                                                          (SchemaObject)scheme[i],
                                                          missingNames);
        // An unchanged schema means the referenced object was not pending, so it is looked up by
        // name.
        if (newCurrentSchema.equals(currentSchema))
          newScheme[i]=currentSchema.getSchemaObject(scheme[i].toString());
        else {
          // The newly added object is taken from the last transformation between the two schemas;
          // with no transformations the source object stays.
          Pathway pathway=Pathway.findShortestPathway(currentSchema,
                                                      newCurrentSchema);
          Transformation[] transformations=pathway.getTransformations();
          if (transformations.length > 0) {
            Transformation last=transformations[transformations.length-1];
            SchemaObject newSchemaObject=last.getSchemaObject(newCurrentSchema);
            newScheme[i]=newSchemaObject;
          }
        }
        currentSchema=newCurrentSchema;
      }
    }
    Schema result=currentSchema.
      applyExtendTransformation(o.getConstruct(),newScheme,null,null);
    int index=missingNames.indexOf(o.toString());
    missingNames.remove(index);
    return result;
  }
  /**
   * Collects, in list order, the pairs whose first or second element has o as its schema object.
   */
  private ArrayList getPairsReferencingObject(SchemaObject o, ArrayList pairs) {
    ArrayList referencingPairs=new ArrayList();
    Iterator it=pairs.iterator();
    while (it.hasNext()) {
      SchemaElementPairRelationship pair=(SchemaElementPairRelationship) it.next();
      SchemaObject first=pair.getFirstElement().getSchemaObject();
      SchemaObject second=pair.getSecondElement().getSchemaObject();
      if (first.equals(o) || second.equals(o))
        referencingPairs.add(pair);
    }
    return referencingPairs;
  }
  /**
   * Returns true only if each given element appears at position index of some pair; an empty
   * elements array gives true.
   */
  protected static boolean contains(SchemaElementPair[] pairs,
                        SchemaElement[] elements, int index)
  throws IndexOutOfBoundsException {
    ArrayList elementsInPairs=new ArrayList();
    for (int i=0; i<pairs.length; i++) {
      System.out.println("C: "+pairs[i]);
      elementsInPairs.add(pairs[i].getElement(index));
    }
    boolean contains=true;
    for (int i=0; i<elements.length; i++) {
      System.out.println("c:"+elements[i]);
      if (!elementsInPairs.contains(elements[i])) {
        contains=false;
        break;
      }
    }
    return contains;
  }
  
  /**
   * True when each containee pair equals some container pair; an empty containee gives true.
   */
  protected static boolean contains(SchemaElementPair[] container,
                                    SchemaElementPair[] containee) {
    ArrayList containerList=new ArrayList();
    containerList.addAll(Arrays.asList(container));
    boolean isContained=true;
    for (int i=0; i<containee.length; i++) {
      if (!containerList.contains(containee[i])) {
        isContained=false;
        break;
      }
    }
    return isContained;
  }
  
  /**
   * Returns the first combination whose elements at position index cover every constraint element,
   * or an empty array if none does.
   */
  protected SchemaElementPair[] selectPairs(ArrayList allPairs,
                        SchemaElement[] constraintElements, int index)
  throws IndexOutOfBoundsException {
    Iterator it=allPairs.iterator();
    while (it.hasNext()) {
      SchemaElementPair[] container=(SchemaElementPair[])
      (SchemaElementPair[]) it.next();
      if (contains(container,constraintElements,index))
        return container;
    }
    return new SchemaElementPair[0];
  }
  
  /**
   * Returns the largest combination that contains at least one constraint array, and the strict
   * comparison keeps the earliest of equal sizes. Example: containers of sizes 2 and 3 that both
   * hold a constraint give the size-3 one. If nothing matches, or only empty containers do,
   * IntegratorException lists the constraints.
   */
  protected SchemaElementPair[] selectPairs(ArrayList allPairs,
			ArrayList constraintPairs) throws IntegratorException {
	//contraintPairs is an ArrayList of SchemaElementPair[]
  	SchemaElementPair[] maxPairs=new SchemaElementPair[0];
    Iterator it=allPairs.iterator();
    while (it.hasNext()) {
      SchemaElementPair[] container=(SchemaElementPair[])
			(SchemaElementPair[]) it.next();
      Iterator constraintIterator=constraintPairs.iterator();
      while (constraintIterator.hasNext()) {
      	SchemaElementPair[] containee=(SchemaElementPair[])
      			(SchemaElementPair[]) constraintIterator.next();
        if (contains(container,containee) && maxPairs.length < container.length)
          maxPairs=container;
      }
    }
    if (maxPairs.length > 0)
    	return maxPairs;
    String constraint=new String();
    Iterator it1=constraintPairs.iterator();
    while (it1.hasNext())
    	constraint+="\t"+Arrays.toString((SchemaElementPair[])it1.next())+"\n";
    throw new IntegratorException
			("Couldn't find equivalent pairs with the constraint\n"+
    		 constraint);
  }
  
  /**
   * True if the element at position index of any pair equals element.
   */
  protected boolean existsIn(SchemaElement element, SchemaElementPair[] pairs,
                             int index)
  throws IndexOutOfBoundsException {
    boolean exists=false;
    for (int i=0; i<pairs.length; i++) {
      SchemaElement current=pairs[i].getElement(index);
      if (element.equals(current)) {
        exists=true;
        break;
      }
    }
    return exists;
  }
  
  protected boolean existsIn(String name, SchemaObject[] objects) {
    boolean exists=false;
    for (int i=0; i<objects.length; i++) {
      if (name.equals(objects[i].getValue())) {
        exists=true;
        break;
      }
    }
    return exists;
  }
  
  protected static SemanticRelationship
                        getCommonRelationship(SchemaElementPairRelationship[] pairs) {
	return null;
  }
  
  /**
   * Lists are checked in order, equivalence first, and the first that contains the pair decides.
   * For a subsumption the stored entry's orientation matters: stored (A,B) Subset, queried as
   * (B,A), gives Superset. If the stored entry matches neither orientation, the remaining lists
   * are tried; a pair found nowhere is Incompatibility.
   */
  protected SemanticRelationship getRelationship(SchemaElementPair pair) {
    if (equivalents.contains(pair))
      return Equivalence.INSTANCE;
    if (subsumptions.contains(pair)) {
      int index=subsumptions.indexOf(pair);
      SchemaElementPairRelationship rel=(SchemaElementPairRelationship)
                                        subsumptions.get(index);
      if (rel.getFirstElement().equals(pair.getFirstElement()) &&
          rel.getSecondElement().equals(pair.getSecondElement()))
        return rel.getRelationship();
      if (rel.getFirstElement().equals(pair.getSecondElement()) &&
          rel.getSecondElement().equals(pair.getFirstElement()))
      if (rel.getRelationship() == Subset.INSTANCE)
        return Superset.INSTANCE;
      else
        return Subset.INSTANCE;
    }
    if (overlaps.contains(pair))
      return Overlapness.INSTANCE;
    if (disjoints.contains(pair))
      return Disjointness.INSTANCE;
    return Incompatibility.INSTANCE;
  }
  
  /**
   * Returns nothing if any object on either side has no partner. Otherwise it keeps only the last
   * level of getAllCombinations, where one pair is chosen for every object of both sides, and
   * removes repeats within each choice. Example: one object with two partners, each related back
   * once, gives 2×1×1 = 2 arrays.
   */
  protected ArrayList areRelated(SchemaObject[] objects1, SchemaObject[] objects2,
                                 SemanticRelationship rel, boolean isAtomic) {
    ArrayList related=new ArrayList();
    Object[] pairs1=new Object[objects1.length];
    for (int i=0; i<objects1.length; i++) {
      SchemaElementPair[] relatedPairs=isRelated(objects1[i],objects2,rel, isAtomic);
      if (relatedPairs.length == 0) // object1[i] matches no object in objects2
        return related;
      else
        pairs1[i]=relatedPairs;
    }
    Object[] pairs2=new Object[objects2.length];
    for (int i=0; i<objects2.length; i++) {
      SchemaElementPair[] relatedPairs=isRelated(objects2[i],objects1,rel, isAtomic);
      if (relatedPairs.length == 0) // object2[i] matches no object in objects1
        return related;
      else
        pairs2[i]=relatedPairs;
    }
    // After the early returns above, this is empty only when both object arrays are empty.
    ArrayList allcombs=getAllCombinations(pairs1,pairs2);
    // no combinations means nothing is related; an empty list is returned
    if (allcombs.size() == 0)
    	return related;
    ArrayList maxCombs=(ArrayList)allcombs.get(allcombs.size()-1);
    Iterator it=maxCombs.iterator();
    while (it.hasNext()) {
      ArrayList comb=(ArrayList) it.next();
      SchemaElementPair[] hasDupsPairs=(SchemaElementPair[]) (SchemaElementPair[])
              comb.toArray(new SchemaElementPair[0]);
      SchemaElementPair[] pairs=removeDuplicates(hasDupsPairs);
      related.add(pairs);
    }
    return related;
  }

  /**
   * Unlike areRelated, objects without partners are skipped, and every level of combinations is
   * returned. Levels are read from last to first and each array is inserted at the front, so the
   * list runs from the smallest to the largest combinations, each level reversed. Example: levels
   * [a,b] and [c,d] give b, a, d, c.
   */
  protected ArrayList findRelated(SchemaObject[] objects1,
          SchemaObject[] objects2, SemanticRelationship rel, boolean isAtomic) {
	ArrayList related=new ArrayList();
	ArrayList pairs1=new ArrayList();
    for (int i=0; i<objects1.length; i++) {
      SchemaElementPair[] relatedPairs=isRelated(objects1[i],objects2,rel, isAtomic);
      if (relatedPairs.length > 0)
    	  pairs1.add(relatedPairs);
    }
    ArrayList pairs2=new ArrayList();
    for (int i=0; i<objects2.length; i++) {
      SchemaElementPair[] relatedPairs=isRelated(objects2[i],objects1,rel, isAtomic);
      if (relatedPairs.length > 0)
    	  pairs2.add(relatedPairs);
    }
    ArrayList allcombs=getAllCombinations(pairs1.toArray(),pairs2.toArray());
    // if there are no combinations, then there are no relationships between
    // objects and an empty list is returned
    if (allcombs.size() == 0)
    	return related;
    int numOfCombinedObjects=allcombs.size();
    for (int currentNumOfCombinedObjects=numOfCombinedObjects-1;
            currentNumOfCombinedObjects>=0;currentNumOfCombinedObjects--) {
      ArrayList combinations=(ArrayList)allcombs.get(currentNumOfCombinedObjects);
      Iterator it=combinations.iterator();
      while (it.hasNext()) {
        ArrayList comb=(ArrayList) it.next();
        SchemaElementPair[] pairs=(SchemaElementPair[]) (SchemaElementPair[])
                comb.toArray(new SchemaElementPair[0]);
        SchemaElementPair[] noDupsPairs=removeDuplicates(pairs);
        related.add(0,noDupsPairs);
      }
    }
    return related;
  }
  
  protected static SchemaElement[] getElements(SchemaObject[] objects, boolean isAtomic) {
    SchemaElement[] elements=new SchemaElement[objects.length];
    for (int i=0; i<objects.length; i++)
      elements[i]=SchemaElement.getElement(objects[i], isAtomic);
    return elements;
  }
  
  /**
   * Level k holds every way of choosing one item from each of the first k+1 arrays, taking pairs1
   * then pairs2, so level sizes are running products. Example: lengths 2, 1 and 3 give levels of
   * 2, 2 and 6. An empty array empties its level and every later one. pairs1 must be non-empty
   * whenever pairs2 is, since the first level comes from pairs1[0].
   */
  protected ArrayList getAllCombinations(Object[] pairs1, Object[] pairs2) {
    Object[] combinations=new Object[pairs1.length+pairs2.length];
    if (combinations.length == 0) {
    	return new ArrayList();
    }
    combinations[0]=new ArrayList();
    for (int i=0; i<((Object[])pairs1[0]).length; i++) {
    	ArrayList l=new ArrayList();
    	l.add(((Object[])pairs1[0])[i]);
    	((ArrayList)combinations[0]).add(l);
    }
    for (int i=1; i<pairs1.length; i++) {
      combinations[i]=new ArrayList();
      for (int j=0; j<((Object[])pairs1[i]).length; j++) {
        Iterator it=((ArrayList)combinations[i-1]).iterator();
        while (it.hasNext()) {
          ArrayList previousComb=(ArrayList) it.next();
          ArrayList newComb=new ArrayList();
          newComb.addAll(previousComb);
          newComb.add(((Object[])pairs1[i])[j]);
          ((ArrayList)combinations[i]).add(newComb);
        }
      }
    }
    // The levels for pairs2 continue from the last level built from pairs1, so each combination
    // spans both sides.
    for (int i=0; i<pairs2.length; i++) {
      combinations[i+pairs1.length]=new ArrayList();
      for (int j=0; j<((Object[])pairs2[i]).length; j++) {
        Iterator it=((ArrayList)combinations[i+pairs1.length-1]).iterator();
        while (it.hasNext()) {
          ArrayList previousComb=(ArrayList) it.next();
          ArrayList newComb=new ArrayList();
          newComb.addAll(previousComb);
          newComb.add(((Object[])pairs2[i])[j]);
          ((ArrayList)combinations[i+pairs1.length]).add(newComb);
        }
      }
    }

    ArrayList allcombs=new ArrayList();
    allcombs.addAll(Arrays.asList(combinations));
    
    return allcombs;
  }
  
  /**
   * Keeps the first occurrence of each pair by equals and preserves order.
   */
  protected SchemaElementPair[] removeDuplicates(SchemaElementPair[] hasDups) {
    ArrayList noDups=new ArrayList();
    for (int i=0; i<hasDups.length; i++) {
      if (!noDups.contains(hasDups[i]))
        noDups.add(hasDups[i]);
    }
    return (SchemaElementPair[]) (SchemaElementPair[]) noDups.toArray(new SchemaElementPair[0]);
  }
  
  /**
   * Same levelled expansion over lists: [a,b] and [c] give [a],[b], then [a,c],[b,c]. At least one
   * list is required.
   */
  protected ArrayList[] getCombinationsOverMultipleArrays(ArrayList[] array) {
    ArrayList[] combinations=new ArrayList[array.length];
    combinations[0]=new ArrayList();
    for (Iterator it=array[0].iterator(); it.hasNext(); ) {
      ArrayList l=new ArrayList();
      l.add(it.next());
      combinations[0].add(l);
    }
    for (int i=1; i<array.length; i++) {
      combinations[i]=new ArrayList();
      for (Iterator currentIt=array[i].iterator(); currentIt.hasNext(); ) {
        Object currentObject=currentIt.next();
        for (Iterator previousIt=combinations[i-1].iterator();
                previousIt.hasNext(); ) {
          ArrayList previousComb=(ArrayList) previousIt.next();
          ArrayList newComb=new ArrayList();
          newComb.addAll(previousComb);
          newComb.add(currentObject);
          combinations[i].add(newComb);
        }
      }
    }
    return combinations;
  }
  
  /**
   * Returns null for an empty array, and for a single item one entry holding the array itself.
   * Otherwise it lists ordered selections without repetition of sizes 1 to n-1, then the input
   * array as the last entry. Example: a,b,c gives 3 + 6 + 1 = 10 entries. Equal items count as
   * repeats, which yields fewer selections.
   */
  protected Object[] getCombinations(Object[] array) {
    if (array.length <= 0)
      return null;
    if (array.length == 1) {
      Object[] result=new Object[1];
      result[0]=array;
      return result;
    }
    int numOfCombsBeforeLast=0;
    ArrayList[] combinations=new ArrayList[array.length-1];
    combinations[0]=new ArrayList();
    for (int i=0; i<array.length; i++) {
      ArrayList comb=new ArrayList();
      comb.add(array[i]);
      combinations[0].add(comb);
      numOfCombsBeforeLast++;
    }
    for (int i=1; i<array.length-1; i++) {
      combinations[i]=new ArrayList();
      for (Iterator it=combinations[i-1].iterator(); it.hasNext(); ) {
        ArrayList previousComb=(ArrayList)it.next();
        for (int j=0; j<array.length; j++) {
          ArrayList newComb=new ArrayList();
          newComb.addAll(previousComb);
          if (!previousComb.contains(array[j])) {
            newComb.add(array[j]);
            combinations[i].add(newComb);
            numOfCombsBeforeLast++;
          }
        }
      }
    }
    Object[] result=new Object[numOfCombsBeforeLast+1];
    int index=0;
    for (int i=0; i<combinations.length; i++) {
      ArrayList list=combinations[i];
      for (Iterator it=list.iterator(); it.hasNext(); ) {
        ArrayList comb=(ArrayList)it.next();
        result[index++]=(Object[]) comb.toArray();
      }
    }
    result[index]=array;
    return result;
  }
  
  private ArrayList getRelationshipIndeces(Object[] pairs1, Object[] pairs2, int combs) {
    ArrayList result=new ArrayList();
    int[] lengths=new int[pairs1.length+pairs2.length];
    for (int i=0; i<pairs1.length; i++) {
      lengths[i]=((Object[])pairs1[i]).length;
    }
    for (int i=0; i<pairs2.length; i++) {
      lengths[i+pairs1.length]=((Object[])pairs2[i]).length;
    }
    for (int i=0; i<combs; i++) {
      int indexStartZeros=getIndexStartZeros(lengths,i);
      int previousProduct=1;
      for (int j=0; j<indexStartZeros; j++) {
        previousProduct*=lengths[j];
      }
    }
    return null;
  }
  
  /**
   * Returns one more than the first position where the running product of lengths reaches
   * combination. Example: lengths 2,3,4 and combination 5 give products 2 then 6, so 2 is
   * returned. combination must not exceed the total product.
   */
  private int getIndexStartZeros(int[] lengths, int combination) {
    int index=0;
    int currentNumOfCombs=lengths[index];
    while (currentNumOfCombs < combination) {
      index++;
      currentNumOfCombs*=lengths[index];
    }
    return index+1;
  }
  
  /**
   * Pairs object with each candidate and looks the pair up in the list for rel's kind, so rel must
   * be one of the four stored kinds. An entry with exactly rel is kept as it is. A subsumption
   * stored in the opposite direction gives a new pair with the elements swapped. Example: stored
   * (A,B) Superset, asked for Subset, yields (B,A).
   */
  protected SchemaElementPair[] isRelated(SchemaObject object,
                                          SchemaObject[] objects,
                                          SemanticRelationship rel, boolean isAtomic) {
    ArrayList relatedPairs=new ArrayList();
    ArrayList relationships=getRelationships(rel);
    SchemaElement element1=SchemaElement.getElement(object, isAtomic);
    for (int i=0; i<objects.length; i++) {
      SchemaElement element2=SchemaElement.getElement(objects[i], isAtomic);
      SchemaElementPair pair=new SchemaElementPair(element1,element2);
      if (relationships.contains(pair)) {
        int index=relationships.indexOf(pair);
        SchemaElementPairRelationship realPair=
                        (SchemaElementPairRelationship)relationships.get(index);
        SemanticRelationship realRel=realPair.getRelationship();
        if (realRel == rel)
          relatedPairs.add(realPair);
        else
        if (realRel instanceof Subsumption && rel instanceof Subsumption) {
          if (rel == Subset.INSTANCE && realRel == Superset.INSTANCE)
            relatedPairs.add(new SchemaElementPair(realPair.getSecondElement(),realPair.getFirstElement()));
          else
          if (rel == Superset.INSTANCE && realRel == Subset.INSTANCE)
            relatedPairs.add(new SchemaElementPair(realPair.getSecondElement(),realPair.getFirstElement()));
        }
      }
    }
    if (relatedPairs.size() == 0)
      return new SchemaElementPair[0];
    return (SchemaElementPair[]) (SchemaElementPair[]) relatedPairs.toArray(new SchemaElementPair[0]);
  }
  
  /**
   * Maps a relationship to its list by type; null or any other kind gives null.
   */
  private ArrayList getRelationships(SemanticRelationship rel) {
    if (rel == null)
      return null;
    if (rel instanceof Equivalence)
      return equivalents;
    if (rel instanceof Subsumption)
      return subsumptions;
    if (rel instanceof Overlapness)
      return overlaps;
    if (rel instanceof Disjointness)
      return disjoints;
    return null;
  }
}
