package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the undo of the last session.
 */
public interface UndoLastSessionListener extends EventListener {

  /**
   * undoLastSessionProgress reports each step; Done or Failed reports the end of the undo.
   */
  public void undoLastSessionProgress( UndoLastSessionEvent event);

  public void undoLastSessionDone( UndoLastSessionEvent event);

  public void undoLastSessionFailed( UndoLastSessionEvent event);
}
