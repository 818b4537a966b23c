package com.sun.patchpro.manipulators;

/**
 * Event fired by a remover; the source is the Removable that raised it.
 */
public class RemoverEvent extends ManipulatorEvent {

    /**
     * The source must be the Removable that raised the event.
     */
    public RemoverEvent(Object source) {
        super(source);
    }
}
