package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * Definition of one modelling language: createModel defines the source model in MDR and
 * createAutoMedModel the model schemas of the language are stored in. Optional parts of the
 * language are switched by feature bits. The source model is named by the base name; with
 * distinctModels the other model is a separate one, named base name + "_" + features, so that
 * each feature set has its own.
 */
public abstract class ModelDef {
    protected static final String[] empty = new String[0];

    protected String baseName;
    protected String modelName;
    protected String automedModelName;
    protected boolean distinctModels = false;
    protected boolean modelInUse = false;
    protected int features = 0;

    public abstract String[] getFeatureNames();

    public abstract void createModel() throws InconsistentException;

    public abstract void createAutoMedModel() throws InconsistentException;

    public void setModelBaseName(String name) {
        baseName = name;
        updateNames();
    }

    private void updateNames() {
        modelName = baseName;
        // For example, base "owldl" with features 12 gives "owldl_12" when distinctModels is set,
        // and plain "owldl" when it is not.
        automedModelName = distinctModels ? baseName + "_" + features : baseName;
    }

    public void setFeatures(int features) throws IntegrityException {
        this.features = features;
        // The names are recomputed here so that automedModelName keeps following the current
        // feature set.
        updateNames();
    }

    public int getFeatures() {
        return features;
    }

    public void clearFeatures() {
        features = 0;
        updateNames();
    }

    public boolean isFeatureInUse(int feature) {
        // The argument is a bit value, not an index. Passing 3 is true when either bit 1 or bit 2
        // is set.
        return (features & feature) != 0;
    }

    public String getModelName() {
        return modelName;
    }

    public String getAutoMedModelName() {
        // This stays null until setModelBaseName has run, which each constructor shown here does.
        if (automedModelName == null)
            throw new InconsistentException("No model name set in " + getClass().getName());
        return automedModelName;
    }

    /** The model schemas of this language are stored in, defined in MDR first when missing. */
    public Model getAutoMedModel() {
        try {
            // The model is defined only when missing. If getModel still cannot find it afterwards,
            // the NotFoundException is rethrown as an InconsistentException.
            if (!Model.exists(getAutoMedModelName()))
                createAutoMedModel();
            return Model.getModel(getAutoMedModelName());
        } catch (NotFoundException e) {
            throw new InconsistentException("Model " + automedModelName + " is not defined", e);
        }
    }
}
