/*
 * Builds a plain-text status report of a patch run and mails it, or prints it to standard output
 * when the patchpro.debug property is "true". The constructor reads the host's session properties,
 * creates the mailer and loads every localized text fragment once, so each send reuses them.
 * sendInstallStatusEMail walks the host and then its associates, appends one section per host from
 * that host's session data, wraps the text to about 70 columns with indentEmailMsgLines, and hands
 * it to notifyRecipient. notifyRecipient turns a property name into an address and logs, rather
 * than throws, any failure.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.mail.ErrorSendingEmailException;
import com.sun.patchpro.mail.MailerImpl;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.LocalizedMessages;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 *  reports download/install status via email
 */

public final class StatusEMail {

	protected PatchProLog log;
	protected Locale locale;
	private LocalizedMessages msgcat;
	/**
	 * Stays null if the MailerImpl constructor throws, since the constructor only logs that
	 * failure.
	 */
	private MailerImpl mailerImpl;
	private PatchProProperties properties;
	/**
	 * CC list passed unchanged on every send made from sendInstallStatusEMail.
	 */
	protected String[] ccList = { "" };
	/**
	 * These three hold property names, not addresses; notifyRecipient looks up the actual
	 * recipient with properties.getProperty on the name.
	 */
	private String EMAIL_ERROR_RECIPIENT = "patchpro.error.email";
	private String EMAIL_DOWNLOAD_RECIPIENT = "patchpro.download.email";
	private String EMAIL_INSTALL_RECIPIENT = "patchpro.install.email";
	/**
	 * Localized fragments filled once by the constructor; each is fetched with a catalog key and
	 * an English text passed alongside it.
	 */
	private String EMAIL_ERROR_SUBJECT;
	private String EMAIL_HOST_TITLE;
	private String EMAIL_DESCRIPTION_MSG01;
	private String EMAIL_DESCRIPTION_MSG02;
	private String EMAIL_DESCRIPTION_MSG09;
	private String EMAIL_DESCRIPTION_MSG10;
	private String EMAIL_DESCRIPTION_MSG11;
	private String EMAIL_DESCRIPTION_MSG12;
	private String EMAIL_DESCRIPTION_MSG13;
	private String EMAIL_DESCRIPTION_NONE;

	private String EMAIL_INTRO_UNAVAILABLE;
	private String EMAIL_EXPLANATION_UNAVAILABLE;

	private String EMAIL_INTRO_CORRUPT_DOWNLOAD;
	private String EMAIL_EXPLANATION_CORRUPT_DOWNLOAD;

	private String EMAIL_INTRO_DOWNLOADED;

	private String EMAIL_INTRO_CORRUPT_INSTALL;
	private String EMAIL_EXPLANATION_CORRUPT_INSTALL;

	private String EMAIL_INTRO_BAD_PROPERTIES;
	private String EMAIL_EXPLANATION_BAD_PROPERTIES;

	private String EMAIL_INTRO_FAILING_INSTALL;
	private String EMAIL_EXPLANATION_FAILING_INSTALL;

	private String EMAIL_INTRO_INSTALLED;

	private String EMAIL_INTRO_SEQUESTERED;
	private String EMAIL_EXPLANATION_SEQUESTERED;
	private String EMAIL_EXPLANATION_SEQUESTEREDBAD;

	private String EMAIL_INTRO_DEFERRED;
	private String EMAIL_EXPLANATION_DEFERRED;

	/**
	 * Primary host: its session data supplies the properties, and it is the first host reported,
	 * ahead of its associates.
	 */
	private ReadOnlyHost host;


	public StatusEMail(ReadOnlyHost host) {
		this.host = host;
		// Properties come from the primary host only, so the locale, debug flag and recipient
		// addresses are the same for every associate in the report.
		properties = host.getSessionData().getProperties();
		log = PatchProLog.getInstance();
		// A mailer that cannot be created is logged at level 3 and construction still finishes, so
		// messages can still be built and printed in debug mode.
		try {
			mailerImpl = new MailerImpl();
		} catch (Exception ex) {
			log.printStackTrace(this, 3, ex);
		}
		// The catalog locale comes from the session properties, not from the locale field.
		msgcat = new LocalizedMessages(properties.getLocale());
		EMAIL_ERROR_SUBJECT = msgcat.getMessage("email.error.subject", "PatchPro Notice");
		EMAIL_HOST_TITLE = msgcat.getMessage("email.host_title", "\n\nFor system ");
		EMAIL_DESCRIPTION_MSG01 = msgcat.getMessage("email.description_msg01", "System is up-to-date. No changes were required.");
		EMAIL_DESCRIPTION_MSG02 = msgcat.getMessage("email.description_msg02", "PatchPro completed successfully.");
		EMAIL_DESCRIPTION_MSG09 = msgcat.getMessage("email.description_msg09", "Thank you,");
		EMAIL_DESCRIPTION_MSG10 = msgcat.getMessage("email.description_msg10", "PatchPro 2.2");
		EMAIL_DESCRIPTION_MSG11 = msgcat.getMessage("email.description_msg11", "Errors:");
		EMAIL_DESCRIPTION_MSG12 = msgcat.getMessage("email.description_msg12", "Problem: ");
		EMAIL_DESCRIPTION_MSG13 = msgcat.getMessage("email.description_msg13", "Remedy: ");
		EMAIL_DESCRIPTION_NONE = msgcat.getMessage("email.description_none", "None.");

		EMAIL_INTRO_UNAVAILABLE = msgcat.getMessage("email.intro.unavailable", "Number of patches not available for download: ");
		EMAIL_EXPLANATION_UNAVAILABLE = msgcat.getMessage("email.explanation.unavailable",   "These patches were not available from the patch server. If that server is on a corporate LAN then it may not be configured to download patches for this kind of system. If that server is at Sun or another external patch provider, please send this list to that provider.");

		EMAIL_INTRO_CORRUPT_DOWNLOAD = msgcat.getMessage("email.intro.corrupt.download", "Number of patches failing authentication on download: ");
		EMAIL_EXPLANATION_CORRUPT_DOWNLOAD = msgcat.getMessage("email.explanation.corrupt.download", "These patches were available from the patch server but while downloading were found to be corrupt. These patches are not on your filesystem because they might have been tampered with and might contain a virus.");

		EMAIL_INTRO_DOWNLOADED = msgcat.getMessage("email.intro.downloaded", "Number of patches downloaded: ");

		EMAIL_INTRO_CORRUPT_INSTALL = msgcat.getMessage("email.intro.corrupt.install", "Number of patches failing authentication on install: ");
		EMAIL_EXPLANATION_CORRUPT_INSTALL = msgcat.getMessage("email.explanation.corrupt.install", "These patches are present on the filesystem but they are corrupt. The patches have not been deleted so they should be reviewed carefully. Either the filesystem is corrupt or the patch has been tampered with.");

		EMAIL_INTRO_BAD_PROPERTIES = msgcat.getMessage("email.intro.bad.properties", "Number of patches that could not be installed due to unexpected properties: ");
		EMAIL_EXPLANATION_BAD_PROPERTIES = msgcat.getMessage("email.explanation.bad.properties", "Do not install these patches. They represent limited distribution patches that should not have been in the database. Contact your Sun technical representative with this list.");

		EMAIL_INTRO_FAILING_INSTALL = msgcat.getMessage("email.intro.failing.install", "Number of patches that failed to install due to errors:");
		EMAIL_EXPLANATION_FAILING_INSTALL = msgcat.getMessage("email.explanation.failing.install", "An attempt was made to automatically install these patches but an error occurred during installation. This could be caused by filesystem space exhaustion, a corrupted filesystem or a corrupt installed package.");

		EMAIL_INTRO_INSTALLED = msgcat.getMessage("email.intro.installed", "Number of patches installed:");

		EMAIL_INTRO_SEQUESTERED = msgcat.getMessage("email.intro.sequestered", "Number of patches sequestered:");
		// The sequestered key is paired with the field used when no corrupt-on-install patches
		// were seen, and the sequesteredBad key with the other field; the English texts follow the
		// same crossed pairing.
		EMAIL_EXPLANATION_SEQUESTERED = msgcat.getMessage("email.explanation.sequesteredBad", "Install these patches from the sequester directory at your earliest convenience. Remember that the jar command clears all execute bits. We are working on this issue. You will need to execute the chmod u+x * command in the top-level patch directory before installing the patch with the patchadd command. ");
		EMAIL_EXPLANATION_SEQUESTEREDBAD = msgcat.getMessage("email.explanation.sequestered", "Install or delete these special patches from the sequester directory at your earliest convenience. Some of these patches are listed above  as risky. Look over the README for those patches very carefully and delete them if they are not appropriate. Remember that the jar command clears all execute bits. We are working on this issue. You will need to execute the chmod u+x * command in the top-level patch directory before installing the patch with the patchadd command. ");

		EMAIL_INTRO_DEFERRED = msgcat.getMessage("email.intro.deferred", "Number of patches deferred:");

		EMAIL_EXPLANATION_DEFERRED = msgcat.getMessage("email.explanation.deferred", "You may install these patches manually but if you do not, they will be installed through automation at the next scheduled reboot.");
	}

	/**
	 * Appends the host-title fragment, two spaces, the host name and its address in parentheses,
	 * then a blank line.
	 */
	private void addHostTitle(StringBuffer buffer, ReadOnlyHost host) {
		buffer.append(EMAIL_HOST_TITLE + "  " + host.getHostName() + " (" + host.getAddress() + ")\n\n");
	}

	/**
	 * this function defines the format for the text in the e-mail notification
	 * about what was installed and what was not.
	 */
	public void sendInstallStatusEMail() {
		int j, count;
		PatchList list;
		// Starts at 1 so the first pass reports the primary host; it is set to 0 at the end of
		// each pass so that later passes take the next associate.
		int i = 1;
		// Set by any host that has corrupt-on-install patches; it is never cleared inside the
		// loop, so it also picks the sequester explanation for every later host.
		boolean badpatches = false;
		boolean diffAddress = false;

		String DESCRIPTION_MSG03 = "Failed to validate the digital signature(s).";
		String DESCRIPTION_MSG04 = "Patch requirement for this patch is not met. ";
		String DESCRIPTION_MSG05 = "Patch is already present.";
		String DESCRIPTION_MSG06 = "Not allowed to apply patches as non-root user.";
		String DESCRIPTION_MSG07 = "Not able to access /usr/sbin/pkgadd.";
		String DESCRIPTION_MSG08 = "Not enough file system space for patch installation.";
		String DESCRIPTION_MSG14 = "Failed to install a patch.";

		StringBuffer buffer = new StringBuffer();
		ReadOnlyHost helpHost = null, h;
		Enumeration associates;
		SessionData data;
		h = host;
		associates = h.getAssociates();
		// A do-while runs at least once, so the primary host is reported even when it has no
		// associates. With two associates it makes three passes: host, associate 1, associate 2.
		do {
			if (i == 0) {
				h = (ReadOnlyHost) associates.nextElement();
			}
			data = h.getSessionData();
			// Hosts flagged to ignore status contribute nothing, not even a title, but still
			// advance the loop.
			if (!data.getIgnoreStatus()) {
				addHostTitle(buffer, h);
				// Each recorded throwable becomes a Problem line; only PatchProException instances
				// add a Remedy line. With no throwables the success line is written instead.
				Iterator iterator = data.getPatchProExceptions().iterator();
				if (iterator.hasNext()) {
					buffer.append(EMAIL_DESCRIPTION_MSG11).append("\n");
					while (iterator.hasNext()) {
						Throwable t = (Throwable) iterator.next();
						buffer.append("\n");
						buffer.append(EMAIL_DESCRIPTION_MSG12);
						buffer.append(t.getLocalizedMessage());
						buffer.append("\n");
						if (t instanceof PatchProException) {
							buffer.append(EMAIL_DESCRIPTION_MSG13);
							buffer.append(((PatchProException) t).getLocalizedRemedy());
							buffer.append("\n");
						}
					}
				}
				else {
					buffer.append(EMAIL_DESCRIPTION_MSG02).append("\n");
				}
				// Printed in addition to the success or error block, so a run with errors and no
				// required patches shows both.
				if (data.getPatchesRequired().size() == 0) {
					buffer.append(EMAIL_DESCRIPTION_MSG01).append("\n");
				}

				// Each status list below follows one pattern: log the count at level 7, write the
				// intro with the count, list patch IDs separated by spaces, then add an
				// explanation. A patch that cannot be fetched by index is logged and skipped, so
				// the stated count can exceed the IDs shown.
				list = data.getPatchesUnavailable();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches not on server = " + count);
					buffer.append("\n" + EMAIL_INTRO_UNAVAILABLE + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_UNAVAILABLE + "\n");
				}
				list = data.getPatchesCorruptOnDownload();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches failing authentication on download = " + count);
					buffer.append("\n" + EMAIL_INTRO_CORRUPT_DOWNLOAD + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_CORRUPT_DOWNLOAD + "\n");
				}
				// Downloaded patches get only the ID list, with no explanation paragraph.
				list = data.getPatchesDownloaded();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches downloaded = " + count);
					buffer.append("\n" + EMAIL_INTRO_DOWNLOADED + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n");
				}
				list = data.getPatchesCorruptOnInstall();
				count = list.size();
				if (count != 0) {
					// Set before the list is written, so it is already true when the sequestered
					// section of this same host is built.
					badpatches = true;
					log.println(this, 7, "Number of patches failing authentication on install = " + count);
					buffer.append("\n" + EMAIL_INTRO_CORRUPT_INSTALL + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_CORRUPT_INSTALL + "\n");
				}
				list = data.getPatchesWithBadProperties();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches with bad properties = " + count);
					buffer.append("\n" + EMAIL_INTRO_BAD_PROPERTIES + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_BAD_PROPERTIES + "\n");
				}
				list = data.getPatchesFailingInstall();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches failing install = " + count);
					buffer.append("\n" + EMAIL_INTRO_FAILING_INSTALL + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_FAILING_INSTALL + "\n");
				}
				list = data.getPatchesInstalled();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches installed = " + count);
					buffer.append("\n" + EMAIL_INTRO_INSTALLED + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n");
				}
				else {
					// Installed, sequestered and deferred always appear, with the "None." text
					// when empty; the other categories are left out entirely when empty. These
					// "None." lines end without a newline; the leading newline of the next section
					// closes them.
					buffer.append("\n" + EMAIL_INTRO_INSTALLED + " " + EMAIL_DESCRIPTION_NONE);
				}
				list = data.getPatchesSequestered();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches sequestered = " + count);
					buffer.append("\n" + EMAIL_INTRO_SEQUESTERED + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					// Chooses between the two sequester explanations according to badpatches.
					if (badpatches) {
						buffer.append("\n\n" + EMAIL_EXPLANATION_SEQUESTEREDBAD + "\n");
					}
					else {
						buffer.append("\n\n" + EMAIL_EXPLANATION_SEQUESTERED + "\n");
					}
				}
				else {
					buffer.append("\n" + EMAIL_INTRO_SEQUESTERED + " " + EMAIL_DESCRIPTION_NONE);
				}

				list = data.getPatchesDeferred();
				count = list.size();
				if (count != 0) {
					log.println(this, 7, "Number of patches deferred = " + count);
					buffer.append("\n" + EMAIL_INTRO_DEFERRED + " " + count + "\n");
					for (j = 0; j < count; j++) {
						try {
							Patch patch = list.getPatchAt(j);
							buffer.append(patch.getPatchID().getPatchID() + " ");
						} catch (NoSuchPatchException ex) {
							log.printStackTrace(this, 2, ex);
						}
					}
					buffer.append("\n\n" + EMAIL_EXPLANATION_DEFERRED + "\n");
				}
				else {
					buffer.append("\n" + EMAIL_INTRO_DEFERRED + " " + EMAIL_DESCRIPTION_NONE);
				}
			}
			// Runs after every pass, including ignored hosts, so the next pass reads an associate.
			i = 0;
		} while (associates.hasMoreElements());

		// The closing lines are added once, after all hosts.
		buffer.append("\n" + EMAIL_DESCRIPTION_MSG09 + "\n" + EMAIL_DESCRIPTION_MSG10);

		// Wrapping runs over the whole assembled text, so every host section, each explanation
		// paragraph and the closing lines are wrapped at the same width.
		String mailString = indentEmailMsgLines(buffer.toString(), " \n", true);
		// Only the exact string "true" selects printing; a missing property defaults to "false"
		// and sends mail.
		if (properties.getProperty("patchpro.debug", "false").equals("true")) {
			System.out.println("\nE-Mail notification would be...");
			System.out.println(mailString);
			System.out.println("... End E-Mail notification.\n");
		}
		else {
			// The report goes to the address under patchpro.error.email whatever the outcome,
			// using the error subject.
			notifyRecipient(EMAIL_ERROR_RECIPIENT, ccList, EMAIL_ERROR_SUBJECT, mailString );
		}
	}

	/**
	 * Wraps text greedily at 70 characters by splitting on the given delimiters and returning each
	 * delimiter as its own token.
	 */
	private String indentEmailMsgLines(String unformatedMsg, String delimiters, boolean returnDelims) {
		String indent = "";
		int indentLevel = 0;
		String formatedMsg = "";
		int msgLineLength = 70;

		// The third argument is the literal true, so spaces and newlines come back as
		// one-character tokens and are kept in the output.
		StringTokenizer tokenizer = new StringTokenizer(unformatedMsg, delimiters, true);
		int currentLineLength = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int tokenLength = token.length();
			// The running length counts every token, spaces included. Example: at 68 characters,
			// the token "patch" (5) brings it to 73, which is over 70, so "\npatch" is written and
			// the count restarts at 5.
			currentLineLength += tokenLength;
			if (currentLineLength > msgLineLength) {
				// A newline that crosses the limit is written as is instead of adding a second
				// line break; the count then restarts at its length of 1.
				if (token.equals("\n")) {
					formatedMsg = formatedMsg + token;
				}
				else {
					// A word longer than 70 characters is still written whole on its own line,
					// never split. A space token that crosses the limit starts the new line with
					// that space.
					formatedMsg = formatedMsg + "\n" + token;
				}
				currentLineLength = tokenLength;
			}
			else {
				formatedMsg = formatedMsg + token;
				// A newline within the limit resets the count, so each existing line break starts
				// a fresh 70-character budget.
				if (token.equals("\n")) {
					currentLineLength = 0;
				}
			}
		}
		return formatedMsg;
	}

	/**
	 * Send patchpro messages to given recipients. Used for notifying customer
	 * at various points during patchpro run.
	 *
	 * @param emailRecipientID Properties element id for "to" list for
	 * notification
	 * @param emailCCList Array containing "CC" list for e-mail notification
	 * @param emailMessageSubject Message subject for e-mail notification
	 * @param emailMessageBody Message body for e-mail notification
	 */
	public void notifyRecipient(String emailRecipientID, String[] emailCCList, String emailMessageSubject, String emailMessageBody) {

		// The argument is a property name; a missing or empty value means nothing is sent and a
		// level-4 log line is written instead.
		String emailRecipient = properties.getProperty(emailRecipientID);
		try {
			if (emailRecipient != null && !emailRecipient.equals("")) {
				// The CC array and subject are passed to MailerImpl unchanged.
				mailerImpl.send(emailMessageSubject, emailCCList, emailRecipient, emailMessageBody);
			}
			else {
				log.println(this, 4, "e-mail recipient property was not defined.\n");
			}
		} catch (ErrorSendingEmailException ex) {
			log.printStackTrace(this, 3, ex);
		} catch (Exception ex) {
			log.printStackTrace(this, 3, ex);
		}
	}
}
