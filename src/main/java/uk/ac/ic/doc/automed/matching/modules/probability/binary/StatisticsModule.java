/*
 * Scores each schema element pair by comparing the stored Averages of their values, splitting 1000
 * units of mass between pComp (frame element 6) and pInc (frame element 0). A pair leans to pComp,
 * at 900 against 100, only when both elements have averages, share a data pattern and have equal
 * Averages. Every other pair gets an even 500/500 split, and the results go to setUSRs after the
 * loop.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Averages;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class StatisticsModule extends AbstractModule
{
    /**
     * Public, static and not final, so any class can change this shared value at run time.
     */
    public static int MAX_CHARS=200;

    /**
     * Seven separator characters: space, comma, underscore, period, hyphen and both parentheses.
     * The array reference is final, but its elements can still be overwritten.
     */
    public static final char features[]={' ',',','_','.','-','(',')'};

    public StatisticsModule(SchemaElementPair[] pairs) throws UninstantiatedException
    {
        UncertainSchemaElementPair[] ups=new UncertainSchemaElementPair[pairs.length];

        for(int i=0;i<pairs.length;i++)
        {
            SchemaElement first=pairs[i].getFirstElement();
            SchemaElement second=pairs[i].getSecondElement();

            Integer firstDtPattern=first.getDtPattern(); Integer secondDtPattern=second.getDtPattern();
            Averages firstAverages=first.getAverages(); Averages secondAverages=second.getAverages();

            Proposition pComp=new Proposition(frame); pComp.set(6);
            Proposition pSup=new Proposition(frame); pSup.set(3);
            Proposition pSub=new Proposition(frame); pSub.set(2);
            Proposition pOver=new Proposition(frame); pOver.set(4);
            Proposition pDis=new Proposition(frame); pDis.set(5);

            Proposition pInc=new Proposition(frame); pInc.set(0);
            MassPotential mp=new TreeMassPotential(frame);

            if(!(firstAverages==null || secondAverages==null))
            {
                // equals is called on firstDtPattern, so it must be non-null whenever both
                // averages are present.
                if(firstDtPattern.equals(secondDtPattern))
                {
                    // The strong split depends entirely on how Averages defines equals; any
                    // difference it detects drops the pair to the even split.
                    if(firstAverages.equals(secondAverages))
                    {
                        mp.addEvidence(pComp, 900);
                        mp.addEvidence(pInc, 100);
                        ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                    }
                    else
                    {
                        mp.addEvidence(pInc, 500.0);
                        mp.addEvidence(pComp, 500.0);
                        ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                    }
                }
                else
                {
                    mp.addEvidence(pInc, 500.0);
                    mp.addEvidence(pComp, 500.0);
                    ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
                }
            }
            else
            {
                mp.addEvidence(pInc, 500.0);
                mp.addEvidence(pComp, 500.0);
                ups[i]=new UncertainSchemaElementPair(pairs[i],mp);
            }
        }
        setUSRs(ups);
    }
}
