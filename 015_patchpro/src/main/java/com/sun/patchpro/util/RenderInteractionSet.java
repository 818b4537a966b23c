package com.sun.patchpro.util;

/**
 * Presents an InteractionSet to the user and gives it back with the answers.
 */
public interface RenderInteractionSet {

    public void render(InteractionSet interactions);

    public InteractionSet getInteractionSet();
}
