/*
 * Creates PatchProModel objects from PatchProProperties.getInstance(). getPatchPro returns a new
 * model on each call, and each construction reassigns the static properties field.
 */
package com.sun.patchpro.model;

public class PatchProAccessor {

    private PatchProModel model = null;
    private static PatchProProperties properties;

    public static PatchPro getPatchPro() throws PatchProException {
        return new PatchProModel(PatchProProperties.getInstance());
    }

    public PatchProAccessor() throws PatchProException {
        properties = PatchProProperties.getInstance();
        model = new PatchProModel(properties);
    }
}
