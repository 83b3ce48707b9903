/*
 * Defines a small schema metadata model named smr. It has one root construct with a node name and
 * two item constructs built the same way, each referencing root and carrying its own node name. A
 * two-entry type hierarchy places string under anyType. createAutoMedModel delegates to
 * createModel, and any failure is rethrown as an InconsistentException that carries only the
 * original message.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

public class SMRModelDef extends ModelDef  {
    public static final String MODEL_NAME = "smr";
    public static final String MODEL_ROOT = "root";
    public static final String MODEL_SMR_ITEM_1 = "item1";  
    public static final String MODEL_SMR_ITEM_2 = "item2";
    public static final String MODEL_PREFIX = "";
    
    public static final Color MY_COLOUR = Color.GREEN;
    
    private Model model;
    private Construct root, smrItem1, smrItem2 ;
    
    public SMRModelDef () {
        setModelBaseName (MODEL_NAME);
    }

	public String[] getFeatureNames() {
		return empty;
	}

	public void createModel () throws InconsistentException {
        try {
        	model = Model.createModel (MODEL_NAME);
            model.setBackgroundColor(MY_COLOUR) ;
            root = model.createConstruct (MODEL_ROOT, 1, true) ;
            root.addNodeNameScheme(1, 1, true) ;
            // root must already exist here, because each item takes it as its first reference
            // scheme before adding its node name.
            smrItem1 = model.createConstruct (MODEL_SMR_ITEM_1, 2, false) ;
            smrItem1.addReferenceScheme(root, 1, 0, true) ;
            smrItem1.addNodeNameScheme(1, 1, true) ;
            smrItem2 = model.createConstruct (MODEL_SMR_ITEM_2, 2, false) ;
            smrItem2.addReferenceScheme(root, 1, 0, true) ;
            smrItem2.addNodeNameScheme(1, 1, true) ;
            TypeHierarchy th = model.getTypeHierarchy();
            th.addTypeToHierarchy ("anyType", null, "anyHdmType");
            // string's parent, anyType, is added on the previous line, so that order must be kept.
            th.addTypeToHierarchy ("string", "anyType", "string");
        } catch (Exception e) {
            throw new InconsistentException ("Failed to create new schema metadata model " + e.getMessage());
        }
    }
    
    public void createAutoMedModel() throws InconsistentException{
    	createModel ();
    }
    
}
