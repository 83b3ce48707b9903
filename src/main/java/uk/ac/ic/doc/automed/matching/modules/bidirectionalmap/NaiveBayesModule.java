/*
 * Produces match degrees between two sets of schema elements by training one Weka naive Bayes
 * classifier on each side's instance values and then classifying the other side's values against
 * it. The constructor first collects every distinct instance string from both sides into one
 * shared list, so both classifiers use the same nominal domain for the value attribute. Each
 * side's class labels are the hash codes of its elements' schema objects. Averaged class
 * probabilities are rescaled into degrees and handed to setBidirectionalDegrees, and elements
 * without instances are skipped at every step.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

import weka.classifiers.Classifier;
import weka.classifiers.bayes.NaiveBayes;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class NaiveBayesModule extends AbstractModule{
	/**
	 * Number of training instances sampled from each schemaelement
	 */
	private int sampleSize = 100;
	
	/**
	 * Both putInstances calls must finish before either trainClassifier call, because each
	 * classifier's value attribute is built from the completed shared list. Each classifier is
	 * trained on one side and queried with the other side's elements.
	 */
	public NaiveBayesModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, Exception, MatchException {
        ArrayList elementsAList = new ArrayList(Arrays.asList(elementsA));
        ArrayList elementsBList = new ArrayList(Arrays.asList(elementsB));
        // The capacity is only an estimate: with 3 and 2 elements it reserves 500 slots, and
        // trimToSize then drops whatever deduplication left unused.
        FastVector instances = new FastVector((elementsAList.size() + elementsBList.size()) * sampleSize);
        putInstances(elementsAList, instances);
        putInstances(elementsBList, instances);
        instances.trimToSize();
        FastVector classesA = getClasses(elementsAList);
        FastVector classesB = getClasses(elementsBList);
        
        Classifier classifier1 = new NaiveBayes();
        Classifier classifier2 = new NaiveBayes();
        
        Instances trainingData1 = trainClassifier(instances, classesA, elementsAList, classifier1);
        Instances trainingData2 = trainClassifier(instances, classesB, elementsBList, classifier2);
        
        // Forward keys are (element of A, element of B), obtained by running A's values through
        // the classifier trained on B.
        Hashtable forwardDegrees = getSimilarities(elementsAList, classifier2, trainingData2);
        Hashtable backwardDegrees = getSimilarities(elementsBList, classifier1, trainingData1);
        
		setBidirectionalDegrees(forwardDegrees, backwardDegrees);
	}

	/**
	 * For each element with instances, this sums the classifier's class distribution over all of
	 * its values, averages it, and rescales it, giving one degree per class of data.
	 */
	private Hashtable getSimilarities(ArrayList elements, Classifier classifier, Instances data) throws MatchException {
		int numOfClasses = data.numClasses();
		SchemaElement elem;
		Iterator it = elements.iterator();
		Hashtable degrees = new Hashtable();
		while(it.hasNext()) {
			elem = (SchemaElement)it.next();
			if (elem.numOfInstances() <=0) {
				continue;
			}
			System.out.println(elem);
			String[] instances = elem.getInstances();
			// Slot j lines up with the j-th value of data's class attribute, which getClasses
			// filled in.
			double[] similarityDegrees = new double[numOfClasses];
			boolean classifierWorking = false;
			for(int i = 0; i < instances.length; i++) {
				Instance instance = new Instance(20);
				instance.setDataset(data);
				instance.setValue(0, instances[i]);
				try {
					double[] degreesForInstance = classifier.distributionForInstance(instance);
					for(int j = 0; j < degreesForInstance.length; j++) {
						// Probabilities under 0.001 are not added, so a class the classifier
						// barely considers keeps a sum of 0 and later gets degree 0.
						if(degreesForInstance[j] >= 0.001)
							similarityDegrees[j] += degreesForInstance[j];
					}
					classifierWorking = true;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// If every value threw, the element gets no entries at all rather than zero degrees.
			if(!classifierWorking) continue;
			// After dividing by the value count, min is the smallest nonzero mean and max is the
			// largest mean.
			double min = 1, max = -1;
			int i;
			for(i = 0; i < similarityDegrees.length; i++) {
				similarityDegrees[i] = similarityDegrees[i]/instances.length;
				if(similarityDegrees[i] != 0 && similarityDegrees[i] < min) min = similarityDegrees[i];
				if(similarityDegrees[i] > max) max = similarityDegrees[i];
			}
			for(i = 0; i < similarityDegrees.length; i++) {
				// The class label is the hash-code string from getClasses, and
				// SchemaElement.getElement maps it back to an element.
				SchemaElement to = SchemaElement.getElement(data.classAttribute().value(i), true);
				double newDegree = 0;
				// When all nonzero means are equal, max equals min, so they get degree 1 instead
				// of dividing by zero.
				if (similarityDegrees[i] > 0 && max == min){
					newDegree = 1;
				} else if(similarityDegrees[i] > 0) {
					// Nonzero means are mapped linearly onto 0.1 to 0.9. For example, means 0.2,
					// 0.5 and 0.8 become 0.1, 0.5 and 0.9.
					newDegree = (((similarityDegrees[i] - min)/(max-min))*0.8 + 0.1);
				}
				SchemaElementPair key = new SchemaElementPair(elem, to);
				degrees.put(key, new Double(newDegree));
				System.out.println("\t " + key + ": " + newDegree);
			}
		}
		return degrees;
	}
	/**
	 * Builds a two-attribute dataset (value, then class), fills it with up to sampleSize rows per
	 * element that has instances, fits the classifier, and returns the dataset so getSimilarities
	 * can attach query instances to the same header.
	 */
	private Instances trainClassifier(FastVector instances, FastVector classes, ArrayList elements, Classifier classifier) throws Exception {
		FastVector naivebayesAttributes = new FastVector(2);
		naivebayesAttributes.addElement(new Attribute("instance", instances));
        naivebayesAttributes.addElement(new Attribute("schemaelement", classes));
        Instances data = new Instances("all", naivebayesAttributes, instances.size());
        data.setClassIndex(data.numAttributes() - 1);
        
        Iterator it = elements.iterator();
        SchemaElement elem;
        int numOfInstances, each;
        String elementInstance;
        
		while(it.hasNext()) {
			elem = (SchemaElement)it.next();
			numOfInstances = elem.numOfInstances();
			if (numOfInstances <=0) {
				continue;
			}
			System.out.println(elem);
			uk.ac.ic.doc.automed.matching.Instance[] testinstances = elem.getInstancesSorted();
			// With enough values, it takes sampleSize of them counting back from the end of the
			// sorted array.
			if (testinstances.length >= sampleSize) {
				for(int i = 0; i < sampleSize; i++) {
					elementInstance = testinstances[testinstances.length - 1 - i].getValue();
					Instance instance = new Instance(2);
					instance.setDataset(data);
					instance.setValue(0, elementInstance);
					// The label must be one of those getClasses produced for this same list,
					// because the class attribute is nominal over exactly those strings.
					instance.setClassValue(String.valueOf(elem.getSchemaObject().hashCode()));
					data.add(instance);
				}
			} else {
				// Integer division repeats each value equally. For example, 7 values give 14
				// copies each, which is 98 rows, and a side with 30 values would also be handled
				// here only if it had fewer than sampleSize values.
				each = sampleSize/testinstances.length;
				for(int i = 0; i < testinstances.length; i++) {
					elementInstance = testinstances[testinstances.length - 1 - i].getValue();
					for(int j = 0; j < each; j++) {
						Instance instance = new Instance(2);
						instance.setDataset(data);
						instance.setValue(0, elementInstance);
						instance.setClassValue(String.valueOf(elem.getSchemaObject().hashCode()));
						data.add(instance);
					}
				}
			}
		}
		Util.printDate("building...");
        classifier.buildClassifier(data);
        Util.printDate("finished building...");

        return data;
	}
	
	/**
	 * indexOf keeps the list free of duplicates in first-seen order. Each lookup is a linear scan,
	 * so the cost grows with the square of the number of distinct values.
	 */
	private void putInstances(ArrayList elements, FastVector instances) throws MatchException{
		Iterator it = elements.iterator();
		SchemaElement element;
		while(it.hasNext()) {
			element = (SchemaElement)it.next();
			if (element.numOfInstances() <=0) {
				continue;
			}		
			String[] elementInstances = element.getInstances();
			for(int i = 0; i < elementInstances.length; i++) {
				if (instances.indexOf(elementInstances[i]) == -1)
					instances.addElement(elementInstances[i]);
			}
		}
	}
	/**
	 * Adds one label per element that has instances, in list order, so elements whose schema
	 * objects share a hash code get the same label.
	 */
	private FastVector getClasses(ArrayList elements) throws MatchException{
		FastVector classes = new FastVector(elements.size());
		SchemaElement elem;
		Iterator it = elements.iterator();
		while(it.hasNext()) {
			elem = (SchemaElement)it.next();
			if (elem.numOfInstances() <=0) {
				continue;
			}					
			classes.addElement(String.valueOf(elem.getSchemaObject().hashCode()));
		}
		return classes;		
	}


}
