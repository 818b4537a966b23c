package com.sun.patchpro.model;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.util.FailedStateException;
import com.sun.patchpro.util.InvalidStartingStateException;
import com.sun.patchpro.util.MalformedStateException;

/**
 * The PatchPro state machine with a test hook: fakeAnalysis takes a given host as the result of
 * host analysis instead of analyzing the machine. Otherwise it runs as PatchProStateMachine.
 */
public class PatchProStateMachineTestPoint extends PatchProStateMachine {

	public PatchProStateMachineTestPoint(PatchProProperties props, PatchProModel m) {
		super(props, m);
	}

	/**
	 * Runs the analysis states, from BEGIN up to ASSEMBLEHOST, with the given host forced in
	 * place of the collected target information and detector results.
	 */
	public void fakeAnalysis(Host host)
			throws InvalidStartingStateException, MalformedStateException, FailedStateException {
		// Sets up fresh state before the host is forced onto it.
		initialize();
		// Forced before start, so the analysis states run on this host rather than on collected
		// data.
		forceHost(host);
		// Stops at ASSEMBLEHOST; states after host assembly do not run.
		start(BEGIN, ASSEMBLEHOST);
	}
}
