/*
 * Scores each schema element pair by how well whole rows match, where a row is an element's own
 * value joined to the values of its attached elements by "+". For each pair the constructor builds
 * or reuses the full row lists of both elements, draws five random rows from each side, and scores
 * each row against the other side's rows with Jaro through scoreInstance. Counts of scores above
 * 0.8 in each direction choose a fixed split of 1000 units of mass between pComp (frame element 6)
 * and pInc (frame element 0), and the results array goes to setUSRs after the loop.
 * getRandomInstance and getFullInstances must build rows in the same layout, or sampled rows will
 * not match their own source rows.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaro;
import com.wcohen.ss.api.StringWrapper;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.HashMap;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class JaroExistenceModule extends AbstractModule
{
    public JaroExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException
    {
        Jaro jaro=new Jaro();

        UncertainSchemaElementPair[] ups=new UncertainSchemaElementPair[pairs.length];

        // Full instances of the previous first element are reused while it repeats
        String[] tempFirstFullInstances=null;
        SchemaElement tempFirst=null;

        // Full instances of second elements already seen
        HashMap<SchemaElement,String[]> map=new HashMap<>();

        for(int i=0;i<pairs.length;i++)
        {
            SchemaElement first=pairs[i].getFirstElement();
            SchemaElement second=pairs[i].getSecondElement();

            System.out.println(first+" "+second);

            int numFirst=first.numOfInstances();
            int numSecond=second.numOfInstances();

            String[] firstFullInstances=null;
            // Only the most recent first element is kept, so reuse helps when pairs sharing a
            // first element come in a run; an order of A, B, A rebuilds A's rows twice.
            if(tempFirst!=null && first.equals(tempFirst))
            {
                firstFullInstances=tempFirstFullInstances;
            }
            else
            {
                firstFullInstances=getFullInstances(first);
                tempFirstFullInstances=firstFullInstances;
                tempFirst=first;
            }

            String[] secondFullInstances=null;
            // Second elements stay cached for the whole constructor, keyed on SchemaElement equals
            // and hashCode, so a second element seen in any earlier pair is not rebuilt.
            if(!map.containsKey(second))
            {
                secondFullInstances=getFullInstances(second);
                map.put(second, secondFullInstances);
            }
            else
            {
                secondFullInstances=map.get(second);
            }

            first.getInstances();
            second.getInstances();

            Proposition pComp=new Proposition(frame); pComp.set(6);

            Proposition pInc=new Proposition(frame); pInc.set(0);
            MassPotential mp=new TreeMassPotential(frame);

            // Sampling needs at least one instance on each side; otherwise the final else gives an
            // even 500/500 split.
            if(!(numFirst<1 || numSecond<1))
            {
                boolean forward=false, backward=false;
                int forwardNum=0, backwardNum=0; int max=5;
                double forwardAv=0, backwardAv=0;

                // Sample random full instances of each element and score them against the other's
                for(int j=0;j<max;j++)
                {
                    // complete is true, so sampled strings have the same own-plus-attached layout
                    // as the full lists they are scored against.
                    String randomInstanceFirst=getRandomInstance(first,true);
                    String randomInstanceSecond=getRandomInstance(second,true);

                    double forwardN=scoreInstance(jaro,randomInstanceFirst,secondFullInstances); double backwardN=scoreInstance(jaro,randomInstanceSecond,firstFullInstances);

                    forwardAv+=forwardN; backwardAv+=backwardN;

                    // A sample counts as a hit only when its score is strictly above 0.8, the same
                    // cut that makes scoreInstance stop early, so a hit's score is the one that
                    // ended the scan.
                    if(forwardN>0.8)
                        forwardNum++;

                    if(backwardN>0.8)
                        backwardNum++;

                    forward= forward || forwardN>0.8;
                    backward= backward || backwardN>0.8;
                }

                backwardAv=backwardAv/max; forwardAv=forwardAv/max;

                // Hits in both directions weigh strongly toward pComp: 5 and 5 gives 950/50,
                // unequal counts with the larger at 5 give 900/100, and any other mix gives
                // 750/250. For example forwardNum 2 and backwardNum 5 takes the
                // forwardNum<backwardNum branch with backwardNum at max, so pComp gets 900 and
                // pInc 100.
                if(forward && backward)
                {
                    if(forwardNum==backwardNum)
                    {
                        if(forwardNum==max)
                        {
                            mp.addEvidence(pComp, 950);
                            mp.addEvidence(pInc, 50);
                        }
                        else
                        {
                            mp.addEvidence(pComp, 750);
                            mp.addEvidence(pInc, 250);
                        }
                    }
                    else if(forwardNum>backwardNum)
                    {
                        if(forwardNum==max)
                        {
                            mp.addEvidence(pComp, 900);
                            mp.addEvidence(pInc, 100);
                        }
                        else
                        {
                            mp.addEvidence(pComp, 750);
                            mp.addEvidence(pInc, 250);
                        }
                    }
                    else if(forwardNum<backwardNum)
                    {
                        if(backwardNum==max)
                        {
                            mp.addEvidence(pComp, 900);
                            mp.addEvidence(pInc, 100);
                        }
                        else
                        {
                            mp.addEvidence(pComp, 750);
                            mp.addEvidence(pInc, 250);
                        }
                    }

                    ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                }
                else
                {
                    // Hits in only one direction give pComp 900 when all five samples of that side
                    // hit and 750 otherwise; no hits at all give an even split rather than
                    // favouring pInc.
                    if(forward && !backward)
                    {
                        if(forwardNum<max)
                        {
                            mp.addEvidence(pComp, 750);
                            mp.addEvidence(pInc, 250);
                        }
                        else
                        {
                            mp.addEvidence(pComp, 900);
                            mp.addEvidence(pInc, 100);
                        }
                    }
                    else if(!forward && backward)
                    {
                        if(backwardNum<max)
                        {
                            mp.addEvidence(pComp, 750);
                            mp.addEvidence(pInc, 250);
                        }
                        else
                        {
                            mp.addEvidence(pComp, 900);
                            mp.addEvidence(pInc, 100);
                        }
                    }
                    else if(!forward && !backward)
                    {
                        mp.addEvidence(pComp, 500);
                        mp.addEvidence(pInc, 500);
                    }

                    ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                }
            }
            else
            {
                mp.addEvidence(pComp, 500);
                mp.addEvidence(pInc, 500);
                ups[i]=new UncertainSchemaElementPair(pairs[i], mp);

                continue;
            }
        }
        setUSRs(ups);
    }

    /**
     * Prepares the probe once, then walks the list keeping the highest score, and returns at once
     * when a score exceeds 0.8; an empty list returns 0.0. With scores 0.6, 0.85, 0.9 in order it
     * returns 0.85, not 0.9, so a result above 0.8 marks a found match rather than the list
     * maximum.
     */
    public double scoreInstance(AbstractStringDistance distanceMetric,String instance,String[] instances)
    {
        StringWrapper s1= distanceMetric.prepare(instance);

        double max=0.0;
        for(int i=0;i<instances.length;i++)
        {
            StringWrapper s2= distanceMetric.prepare(instances[i]);
            double score=distanceMetric.score(s1, s2);

            if(score>0.8)
                return score;

            if(max<score)
            {
                max=score;
            }
        }
        return max;
    }

    /**
     * Applies the same test as the early exit in scoreInstance, reduced to true or false; an empty
     * list gives false.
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
     * With complete set, se's own value comes first, then "+", then the attached values at one shared
     * random index joined by "+". Own "a" with attached "x" and "y" gives "a+x+y".
     */
    private String getRandomInstance(SchemaElement se,boolean complete) throws MatchException
    {
        int numOfInstances=se.numOfInstances();

        // The one index is used in the own array and in every attached array, so attached arrays
        // must be aligned row by row with the own instances.
        int randomIndex=Util.random(numOfInstances);

        String[] seInstances=se.getInstances();
        SchemaElement[] attachedElements=se.getAttachedElements();

        String instance="";

        if(complete)
        {
            // With no attached elements the complete form is the own value followed by a lone "+",
            // which matches the rows getFullInstances builds.
            instance+=seInstances[randomIndex]+ "+";
            for(int j=0;j<attachedElements.length;j++)
            {
                instance+=attachedElements[j].getInstances()[randomIndex];

                if(j!=attachedElements.length-1)
                    instance+="+";
            }
        }
        else
        {
            instance+=seInstances[randomIndex];
        }

        return instance;
    }

    /**
     * Builds one row per own instance, in order, in the same own-first layout as
     * getRandomInstance, so a row sampled at index k equals entry k here.
     */
    private String[] getFullInstances(SchemaElement se)
    {
        String[] seInstances=se.getInstances();
        SchemaElement[] attachedElements=se.getAttachedElements();

        ArrayList result=new ArrayList();

        String tempInstance=null;
        for(int i=0;i<seInstances.length;i++)
        {
            tempInstance=seInstances[i];

            String instance="";
            instance+=seInstances[i]+ "+";
            for(int j=0;j<attachedElements.length;j++)
            {
                instance+= attachedElements[j].getInstances()[i];

                if(j!=attachedElements.length-1)
                    instance+="+";
            }
            result.add(instance);
        }
        return (String[]) result.toArray(new String[0]);
    }
}
