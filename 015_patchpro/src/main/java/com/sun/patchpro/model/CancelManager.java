package com.sun.patchpro.model;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchList;

/**
 * Holds the one cancel request of this process. A listener (such as the one that reads the
 * cancel request from standard input) calls requestCancel; the long-running steps ask
 * isCancelRequested at safe points and end the process with doExitIfCancelRequested, which
 * prints the status tag of the cancelled phase when status tags are on
 * ("patchpro.internal.statustags").
 */
public class CancelManager {

	/**
	 * The process exit status after a cancel, the same code the status tags give a cancel
	 * (for example "ANALYZE.253").
	 */
	public static final int CANCEL_EXIT_STATUS = 253;

	/**
	 * Created lazily under the class lock in getInstance, so every caller shares the same one.
	 */
	private static CancelManager instance = null;

	/**
	 * Volatile so a cancel set by the listener's thread is seen by worker threads polling it
	 * without a lock.
	 */
	private volatile boolean cancelRequested = false;

	private CancelManager() {
	}

	/**
	 * Returns the cancel manager of this process.
	 */
	public static synchronized CancelManager getInstance() {
		if (instance == null) {
			instance = new CancelManager();
		}
		return instance;
	}

	/**
	 * Records that the user asked to cancel the current operation.
	 */
	public void requestCancel() {
		// Never cleared once set, so every later check in this process sees the cancel.
		cancelRequested = true;
	}

	/**
	 * Returns true once a cancel has been requested.
	 */
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/**
	 * If a cancel has been requested, prints the status tag "msgTag msgCode msgId extraInfo"
	 * (later parts only while the earlier ones are non-null) and ends the process with
	 * CANCEL_EXIT_STATUS; otherwise does nothing.
	 */
	public void doExitIfCancelRequested(String msgTag, String msgCode, String msgId,
			String extraInfo) {
		if (!cancelRequested) {
			return;
		}
		if (statusTagsOn()) {
			String msg;
			if (msgCode == null) {
				msg = msgTag;
			} else if (msgId == null) {
				msg = msgTag + " " + msgCode;
			} else if (extraInfo == null) {
				msg = msgTag + " " + msgCode + " " + msgId;
			} else {
				msg = msgTag + " " + msgCode + " " + msgId + " " + extraInfo;
			}
			// Trimmed so an empty msgTag leaves no leading space; with msgCode null this prints
			// just msgTag.
			System.out.println(msg.trim());
		}
		// Does not return, so code after a call that finds a cancel never runs.
		System.exit(CANCEL_EXIT_STATUS);
	}

	/**
	 * If a cancel has been requested, prints one status tag line per patch in the list that the
	 * cancel left undone, "msgTag patchId msgCode msgId \"patchId\" patchInErr" (later parts
	 * only while the earlier ones are non-null), and ends the process with CANCEL_EXIT_STATUS;
	 * otherwise does nothing.
	 */
	public void doExitIfCancelRequested(String msgTag, PatchList patches, String msgCode,
			String msgId, String patchInErr) {
		if (!cancelRequested) {
			return;
		}
		if (statusTagsOn() && patches != null) {
			for (int i = 0; i < patches.size(); i++) {
				String patchId;
				try {
					// A patch that cannot be read is skipped, so the remaining patches still get
					// their lines.
					patchId = patches.getPatchAt(i).getPatchID().getPatchID();
				} catch (NoSuchPatchException e) {
					continue;
				}
				String msg;
				if (msgCode == null) {
					msg = msgTag + " " + patchId;
				} else if (msgId == null) {
					msg = msgTag + " " + patchId + " " + msgCode;
				} else if (patchInErr == null) {
					msg = msgTag + " " + patchId + " " + msgCode + " " + msgId + " \"" + patchId + "\"";
				} else {
					msg = msgTag + " " + patchId + " " + msgCode + " " + msgId + " \"" + patchId + "\" " + patchInErr;
				}
				System.out.println(msg.trim());
			}
		}
		System.exit(CANCEL_EXIT_STATUS);
	}

	private boolean statusTagsOn() {
		// Only the exact value "true" turns tags on; an absent property or any other value means
		// off.
		return PatchProProperties.getInstance().getProperty("patchpro.internal.statustags", "false").equals("true");
	}
}
