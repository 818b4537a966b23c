package com.sun.patchpro.model;

import java.util.Collection;

/**
 * Implemented by objects that collect the PatchProExceptions raised while they work.
 */
public interface Messagable {

  /**
   * A raw Collection; its elements are the PatchProExceptions collected so far.
   */
  public Collection getPatchProExceptions();
}
