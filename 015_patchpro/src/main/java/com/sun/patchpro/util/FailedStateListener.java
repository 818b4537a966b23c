package com.sun.patchpro.util;

import java.util.EventListener;

/**
 * Listener told when a State fails.
 */
public interface FailedStateListener extends EventListener {

    public void processFailedState(FailedStateEvent e);
}
