/*
 * Scores each schema element pair from summary ranges of their values and splits 1000 units of
 * mass between pComp (frame element 6) and pInc (frame element 0). Only pairs where both elements
 * have a length range are scored; Range.compare then yields an index, taken from the numeric
 * ranges when both data patterns are NUM and from the length ranges otherwise. Lower indexes shift
 * more mass to pComp, and index 5 splits evenly. The results array is passed to setUSRs after the
 * loop.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Range;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class PrecisionModule extends AbstractModule
{
    public PrecisionModule(SchemaElementPair[] pairs) throws UninstantiatedException
    {
        UncertainSchemaElementPair[] ups=new UncertainSchemaElementPair[pairs.length];

        for(int i=0;i<pairs.length;i++)
        {
            SchemaElement first=pairs[i].getFirstElement();
            SchemaElement second=pairs[i].getSecondElement();

            Integer firstDtPattern=first.getDtPattern(); Integer secondDtPattern=second.getDtPattern();
            Range firstLengthRange=first.getLengthRange(); Range secondLengthRange=second.getLengthRange();
            Range firstNumRange=first.getNumRange(); Range secondNumRange=second.getNumRange();

            Proposition pComp=new Proposition(frame); pComp.set(6);

            Proposition pInc=new Proposition(frame); pInc.set(0);
            MassPotential mp=new TreeMassPotential(frame);

            // Without length ranges on both sides the pair gets the even split in the else branch,
            // whatever its data patterns.
            if(firstLengthRange!=null && secondLengthRange!=null)
            {
                // Computed before the pattern test because both the CHAR/NUMCHAR branch and the
                // mismatched-pattern branch read it; the NUM branch uses the numeric index
                // instead.
                int lengthRelIndex=firstLengthRange.compare(secondLengthRange);

                // equals is called on firstDtPattern, so a pair with both length ranges must have
                // a non-null data pattern on its first element.
                if(firstDtPattern.equals(secondDtPattern))
                {
                    if(firstDtPattern==SchemaElement.NUM)
                    {
                        // compare is called on firstNumRange with no null check, so a NUM element
                        // that has a length range must also have a numeric range.
                        int numRelIndex=firstNumRange.compare(secondNumRange);

                        // Index 5 gives 500/500, 4 gives pComp 600, 3 and 2 both give 700, and 1
                        // gives 800; any other index adds no evidence and leaves mp empty.
                        if(numRelIndex==5)
                        {
                            mp.addEvidence(pInc, 500);
                            mp.addEvidence(pComp, 500);
                        }
                        else if(numRelIndex==4)
                        {
                            mp.addEvidence(pInc, 400);
                            mp.addEvidence(pComp, 600);
                        }
                        else if(numRelIndex==3)
                        {
                            mp.addEvidence(pInc, 300);
                            mp.addEvidence(pComp, 700);
                        }
                        else if(numRelIndex==2)
                        {
                            mp.addEvidence(pInc, 300);
                            mp.addEvidence(pComp, 700);
                        }
                        else if(numRelIndex==1)
                        {
                            mp.addEvidence(pInc, 200);
                            mp.addEvidence(pComp, 800);
                        }
                    }
                    else if(firstDtPattern==SchemaElement.CHAR || firstDtPattern==SchemaElement.NUMCHAR)
                    {
                        // The same length scale serves here and for mismatched patterns: 5 even, 4
                        // gives pComp 600, 2 and 3 give 650, and 1 gives 700. Matching patterns
                        // that take neither the NUM nor this branch add no evidence.
                        if(lengthRelIndex==5)
                        {
                            mp.addEvidence(pInc, 500);
                            mp.addEvidence(pComp, 500);
                        }
                        else if(lengthRelIndex==4)
                        {
                            mp.addEvidence(pComp, 600);
                            mp.addEvidence(pInc, 400);
                        }
                        else if(lengthRelIndex==2)
                        {
                            mp.addEvidence(pComp, 650);
                            mp.addEvidence(pInc, 350);
                        }
                        else if(lengthRelIndex==3)
                        {
                            mp.addEvidence(pComp, 650);
                            mp.addEvidence(pInc, 350);
                        }
                        else if(lengthRelIndex==1)
                        {
                            mp.addEvidence(pComp, 700);
                            mp.addEvidence(pInc, 300);
                        }
                    }
                }
                else
                {
                    if(lengthRelIndex==5)
                    {
                        mp.addEvidence(pInc, 500);
                        mp.addEvidence(pComp, 500);
                    }
                    else if(lengthRelIndex==4)
                    {
                        mp.addEvidence(pComp, 600);
                        mp.addEvidence(pInc, 400);
                    }
                    else if(lengthRelIndex==2)
                    {
                        mp.addEvidence(pComp, 650);
                        mp.addEvidence(pInc, 350);
                    }
                    else if(lengthRelIndex==3)
                    {
                        mp.addEvidence(pComp, 650);
                        mp.addEvidence(pInc, 350);
                    }
                    else if(lengthRelIndex==1)
                    {
                        mp.addEvidence(pComp, 700);
                        mp.addEvidence(pInc, 300);
                    }
                }

                ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
            }
            else
            {
                mp.addEvidence(pInc, 500);
                mp.addEvidence(pComp, 500);
                ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
            }
        }
        setUSRs(ups);
    }

    /**
     * Counts how many divisions by 10 bring num to 1 or below: 250 gives 25, 2.5 and 0.25, so 3,
     * while 100 gives 10 then 1 and stops at 2. Any value of 1 or less gives 0.
     */
    private int base(double num)
    {
        double temp=num;
        int count=0;
        while(temp>1)
        {
            temp/=10.0;
            count++;
        }
        return count;
    }
}
