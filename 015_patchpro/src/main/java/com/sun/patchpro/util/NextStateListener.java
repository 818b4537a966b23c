package com.sun.patchpro.util;

import java.util.EventListener;

/**
 * Listener told when a State completes.
 */
public interface NextStateListener extends EventListener {

    public void processNextState(NextStateEvent e);
}
