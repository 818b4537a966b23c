package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;

/**
 *  This Interface is implemented by a class that has
 *  responsibility for removing a Patch from a Host.  The
 *  Interface declares methods that provide and return
 *  references to the work objects (the Patch, Host and
 *  hardware targets) as well as the Runnable method that
 *  commands that the removal be carried out and interrogating
 *  methods that query the cyclic status of the attempted
 *  removal.
 */

public interface Removable extends Runnable {

    /**
     *  Command that the removal be invoked.  Completion status
     *  of the removal can be queried using the progress and
     *  failure methods.
     */
    public abstract void remove ();

    /**
     *  Accept a reference to a Patch that is to be removed.
     *
     * @param workPatch Patch to be removed by the Remover.
     */
    public abstract void setPatch (Patch workPatch);

    /**
     *  Accept a reference to a Host that is to have a Patch
     *  removed.
     *
     * @param workHost Host that is being patched.
     */
    public abstract void setHost (ReadOnlyHost workHost);

    /**
     *  Accept a reference to an Enumeration containing the
     *  hardware targets that the Patch must satisfy in order
     *  to be removed.
     *
     * @param workTargets Hardware targets for the Patch.
     */
    public abstract void setTargetHardware (Enumeration workTargets);

    /**
     *  Add a listener to the manipulator.
     *
     * @param listener The ManipulatorListener object to receive
     * 			notices from the manipulator.
     */
    public abstract void addListener (ManipulatorListener listener);

    /**
     *  Remove a listener from the manipulator.
     *
     * @param listener The ManipulatorListener object to receive
     * 			notices from the manipulator.
     */
    public abstract void removeListener (ManipulatorListener listener);

    /**
     *  Indicate how far advanced the Remover is in overall
     *  completion of the removal.
     *
     * @return A float value from 0 to 4, indicating: 0: prepared
     * 		to begin the removal; 4: the removal is complete.
     */
    public abstract Percentage getProgress ();

    /**
     *  Indicate if the Remover has encountered an exception
     *  during the removal process.
     *
     * @return An exception that could not be eliminated during
     * 		the attempted removal, if any.
     */
    public abstract Exception getFailure ();
}
