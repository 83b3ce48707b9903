/*
 * Scores each schema element pair on whether their instance values overlap, and turns the result
 * into a split of 1000 units of mass between pComp (frame element 6) and pInc (frame element 0) on
 * a fresh TreeMassPotential. The constructor first checks distinct-instance counts. For pairs that
 * pass, it draws five random single instances from each side and asks containsInstance whether a
 * token-based Jaccard score above 0.8 finds a partner in the other element's instance list. The
 * hit counts in each direction pick a fixed mass split, and the results array goes to setUSRs
 * after the loop. Because instances are drawn at random, repeated runs can give a pair a different
 * split.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaccard;
import com.wcohen.ss.api.StringWrapper;
import com.wcohen.ss.tokens.SimpleTokenizer;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class JaroAtomicExistenceModule extends AbstractModule
{
    public JaroAtomicExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException
    {
        // Holds a Jaccard metric on SimpleTokenizer tokens, so similarity compares sets of tokens
        // rather than characters; one metric object serves every containsInstance call.
        Jaccard jaro=new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);

        // One result per input pair, at the same index; every branch below fills ups[i] before the
        // loop moves on.
        UncertainSchemaElementPair[] ups=new UncertainSchemaElementPair[pairs.length];

        for(int i=0;i<pairs.length;i++)
        {
            SchemaElement first=pairs[i].getFirstElement();
            SchemaElement second=pairs[i].getSecondElement();

            int numFirst=first.numOfInstances();
            int numSecond=second.numOfInstances();
            String[] firstInstances=first.getInstances();
            String[] secondInstances=second.getInstances();
            int numOfDistinctInstancesFirst=first.getNumOfDistinctInstances();
            int numOfDistinctInstancesSecond=second.getNumOfDistinctInstances();

            // pComp and pInc are built per pair because each pair gets its own mass potential; the
            // two masses added to mp always total 1000.
            Proposition pComp=new Proposition(frame); pComp.set(6);

            Proposition pInc=new Proposition(frame); pInc.set(0);
            MassPotential mp=new TreeMassPotential(frame);

            first.getDtPattern(); second.getDtPattern();

            System.out.println(first+" "+second+" &&&&&&&&&&& "+numOfDistinctInstancesFirst/(double)firstInstances.length+" "+numOfDistinctInstancesSecond/(double)secondInstances.length);

            // A negative distinct count sends the pair straight to an even 500/500 split, before
            // any threshold or sampling.
            if(numOfDistinctInstancesFirst<0 || numOfDistinctInstancesSecond<0)
            {
                mp.addEvidence(pComp, 500);
                mp.addEvidence(pInc, 500);
                ups[i]=new UncertainSchemaElementPair(pairs[i],mp);

                continue;
            }

            // One side below three distinct values and the other above three gives pComp 400 and
            // pInc 600. A count of exactly three passes neither test, so counts 2 and 3 fall
            // through to sampling.
            if((numOfDistinctInstancesFirst<3 && numOfDistinctInstancesSecond>3) || (numOfDistinctInstancesFirst>3 && numOfDistinctInstancesSecond<3))
            {
                mp.addEvidence(pComp, 400);
                mp.addEvidence(pInc, 600);
                ups[i]=new UncertainSchemaElementPair(pairs[i], mp);

                continue;
            }
            else if(numOfDistinctInstancesFirst<3 && numOfDistinctInstancesSecond<3)
            {
                mp.addEvidence(pComp, 400);
                mp.addEvidence(pInc, 600);
                ups[i]=new UncertainSchemaElementPair(pairs[i], mp);

                continue;
            }
            else if(!(numFirst<1 || numSecond<1))
            {
                // forward and backward record whether any sample hit, and forwardNum and
                // backwardNum count how many of the max samples hit; max is also the count that
                // means every sample matched.
                boolean forward=false, backward=false;
                int forwardNum=0, backwardNum=0; int max=5;

                // Sample random instances of each element and look for a similar instance in the other
                for(int j=0;j<max;j++)
                {
                    // complete is false, so each draw is just the element's own value at one
                    // random index, with no attached values joined on.
                    String randomInstanceFirst=getRandomInstance(first,false);
                    String randomInstanceSecond=getRandomInstance(second,false);

                    boolean forwardN=containsInstance(jaro,randomInstanceFirst,secondInstances); boolean backwardN=containsInstance(jaro,randomInstanceSecond,firstInstances);

                    if(forwardN)
                        forwardNum++;

                    if(backwardN)
                        backwardNum++;

                    forward= forward || forwardN;
                    backward= backward || backwardN;
                }

                // When both directions hit at least once, pComp gets more the more balanced and
                // complete the hits are: 5 and 5 gives 750, equal counts below 5 give 700, and
                // unequal counts give 700 if the larger is 5, else 650. For example forwardNum 3
                // and backwardNum 1 takes the forwardNum>backwardNum branch with 3 below max, so
                // pComp gets 650 and pInc 350.
                if(forward && backward)
                {
                    if(forwardNum==backwardNum)
                    {
                        if(forwardNum==max)
                        {
                            mp.addEvidence(pInc, 250);
                            mp.addEvidence(pComp, 750);
                        }
                        else
                        {
                            mp.addEvidence(pInc, 300);
                            mp.addEvidence(pComp, 700);
                        }
                    }
                    else if(forwardNum>backwardNum)
                    {
                        if(forwardNum==max)
                        {
                            mp.addEvidence(pInc, 300);
                            mp.addEvidence(pComp, 700);
                        }
                        else
                        {
                            mp.addEvidence(pInc, 350);
                            mp.addEvidence(pComp, 650);
                        }
                    }
                    else if(forwardNum<backwardNum)
                    {
                        if(backwardNum==max)
                        {
                            mp.addEvidence(pInc, 300);
                            mp.addEvidence(pComp, 700);
                        }
                        else
                        {
                            mp.addEvidence(pInc, 350);
                            mp.addEvidence(pComp, 650);
                        }
                    }

                    ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                }
                else
                {
                    // Hits in only one direction keep pComp between 550 and 600, with the higher
                    // value when all five samples of that side hit; no hits either way gives pComp
                    // 400 against pInc 600.
                    if(forward && !backward)
                    {
                        if(forwardNum<max)
                        {
                            mp.addEvidence(pInc, 450);
                            mp.addEvidence(pComp, 550);
                        }
                        else
                        {
                            mp.addEvidence(pInc, 400);
                            mp.addEvidence(pComp, 600);
                        }
                    }
                    else if(!forward && backward)
                    {
                        if(backwardNum<max)
                        {
                            mp.addEvidence(pInc, 450);
                            mp.addEvidence(pComp, 550);
                        }
                        else
                        {
                            mp.addEvidence(pInc, 400);
                            mp.addEvidence(pComp, 600);
                        }
                    }
                    else if(!forward && !backward)
                    {
                        mp.addEvidence(pComp, 400);
                        mp.addEvidence(pInc, 600);
                    }

                    ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                }
            }
            else
            {
                // Reached when either element reports fewer than one instance.
                mp.addEvidence(pComp, 500);
                mp.addEvidence(pInc, 500);
                ups[i]=new UncertainSchemaElementPair(pairs[i], mp);

                continue;
            }
        }
        setUSRs(ups);
    }

    /**
     * Prepares the probe once, then scans the list in order and returns true on the first Jaccard
     * score above 0.8; an empty list returns false. For example "new york" against "york city"
     * shares one of three distinct tokens, scores 1/3 and does not count.
     */
    public boolean containsInstance(AbstractStringDistance distanceMetric,String instance,String[] instances)
    {
        StringWrapper s1= distanceMetric.prepare(instance);

        for(int i=0;i<instances.length;i++)
        {
            StringWrapper s2= distanceMetric.prepare(instances[i]);

            if(distanceMetric.score(s1, s2)>0.8)
                return true;
        }
        return false;
    }

    /**
     * Draws one index from Util.random using the element's instance count, and uses that same
     * index in the own array and, when complete is set, in each attached element's array, so
     * attached arrays must line up with the own one. With complete set, attached values come
     * first, each followed by "+", and the own value comes last: attached "x" and own "a" give
     * "x+a".
     */
    private String getRandomInstance(SchemaElement se,boolean complete) throws MatchException
    {
        int numOfInstances=se.numOfInstances();

        int randomIndex=Util.random(numOfInstances);

        String[] seInstances=se.getInstances();
        SchemaElement[] attachedElements=se.getAttachedElements();

        String instance="";

        if(complete)
        {
            for(int j=0;j<attachedElements.length;j++)
            {
                instance+=attachedElements[j].getInstances()[randomIndex] + "+";
            }
        }

        instance+=seInstances[randomIndex];

        return instance;
    }

    /**
     * Builds one string per own instance in the same attached-then-own "+" layout that
     * getRandomInstance uses with complete set. It reads index i from every attached element, so
     * row i of each attached array must belong to own instance i.
     */
    private String[] getFullInstances(SchemaElement se)
    {
        String[] seInstances=se.getInstances();
        SchemaElement[] attachedElements=se.getAttachedElements();

        String[] result=new String[seInstances.length];

        for(int i=0;i<result.length;i++)
        {
            String instance="";
            for(int j=0;j<attachedElements.length;j++)
            {
                instance+= attachedElements[j].getInstances()[i] + "+";
            }

            instance+=seInstances[i];

            result[i]=instance;
        }
        return result;
    }
}
