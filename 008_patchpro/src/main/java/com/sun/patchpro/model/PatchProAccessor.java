package com.sun.patchpro.model;

/**
 * The patch pro access class abstracts instantiation of the model. The
 * constructor throws a PatchProException if there is a problem instantiating.
 * Otherwise, PatchPro is the object through which PatchPro is accessed.
 * 
 *  
 */

public class PatchProAccessor {

    PatchProProperties properties;

    PatchProModel model;

    public PatchProAccessor() throws PatchProException {

        // Uses the shared properties instance. Any PatchProException from building the model
        // propagates out of this constructor.
        properties = PatchProProperties.getInstance();
        model = new PatchProModel(properties);
    }

    public PatchPro getPatchPro() {
        // Returns the same model on every call.
        return model;
    }
}
