/*
 * Edits the patch-service configuration from the command line. main reads every option through
 * GetOpt first and records each one in a flag, so repeats and conflicts are caught before anything
 * changes; it then builds one PatchProSetup and applies the requested changes in a fixed order.
 * Most change methods compare the new value with the current property, then call
 * setAppropriateProperty to change the in-memory properties and updateAppropriateProperty to write
 * the configuration file; after -o both target the associate's names. The -H path registers this
 * object as a PatchProListener and polls the done flag, which the patchproDone and patchproFailed
 * callbacks set, before it walks the interactive detectors.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchPropertyException;
import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.GetOptException;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.ScheduleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public final class PatchProSetup implements PatchProListener {

	/**
	 * Option specification handed to GetOpt in main; every letter handled by main's switch appears
	 * in it.
	 */
	private static final String validArgs = "o:DW:M:s:Cd:b:q:P:a;A:m:p;Hx;c:z:u;U;hy:i:L=:@:!:";

	/**
	 * Values that -p and -A accept through isValidPatchType; changePatchType stores both the empty
	 * string and "none" as "".
	 */
	private static final String validPatchTypes[] = { "", "none", "standard",
			"rebootafter", "reconfigafter", "singleuser" };

	/**
	 * Tokens allowed in the colon-separated -i or -m list; isValidInteractivePatchType checks each
	 * token against this array, and "none" must stand alone.
	 */
	private static final String validInteractivePatchTypes[] = { "none",
			"standard", "rebootafter", "reconfigafter", "singleuser",
			"rebootimmediate", "reconfigimmediate", "interactive" };

	/**
	 * Keys that -L prints, in this order; listProperties has a fixed English label for each key,
	 * and any key it does not match falls to the "Server URL" label, so a new entry here needs its
	 * own branch there.
	 */
	private static final String propertyNamesForList[] = { "patchpro.log.file",
			"patchpro.log.size", "patchpro.download.directory",
			"patchpro.patch.sequester.directory", "patchpro.proxy.host",
			"patchpro.proxy.port", "patchpro.patch.source" };

	/**
	 * Static and reassigned by every constructor call to the user configuration file path that the
	 * constructor checks.
	 */
	private static File defaultConfFile;

	/**
	 * main selects the configuration (freeInstance then getInstance(cf) for -z, or useAlternate
	 * for -c) before it constructs this object; every read and write in the instance methods goes
	 * through this reference.
	 */
	private PatchProProperties properties;

	private LocalizedMessages msgcat;

	/**
	 * Supplies the configuration path checked by the constructor and the bin directory that
	 * prefixes the scheduled command in changeSchedule.
	 */
	private InstallationParameters instParms = null;

	/**
	 * Reset by changeHardware and set by patchproDone or patchproFailed; changeHardware polls it
	 * every two seconds to know when host analysis has ended.
	 */
	boolean done = false;

	/**
	 * Obtained from PatchProAccessor; only changeHardware uses it, for host analysis and the
	 * interactive detectors.
	 */
	PatchPro patchPro;

	/**
	 * Associate name from -o; setAppropriateProperty and updateAppropriateProperty use it only
	 * while hasAssociate is true.
	 */
	String associateStr = null;

	boolean hasAssociate = false;

	/**
	 * Loads the properties, message catalog, PatchPro and installation parameters, then requires
	 * the user configuration file to exist and be writable; otherwise it prints the path and ends
	 * the JVM with status 1, whatever -z asked for.
	 */
	public PatchProSetup() throws PatchProException {
		properties = PatchProProperties.getInstance();
		PatchProAccessor accessor = new PatchProAccessor();
		msgcat = new LocalizedMessages(properties.getLocale());
		patchPro = accessor.getPatchPro();
		instParms = InstallationParameters.getInstance();
		String f = instParms.getUserConfigFilePath();
		defaultConfFile = new File(f);
		if (!defaultConfFile.exists()) {
			System.err.println(msgcat.getMessage("noConfigurationFile",
					"Configuration file was not found -") + " " + f);
			System.exit(1);
		} else if (!defaultConfFile.canWrite()) {
			System.err.println(msgcat.getMessage(
					"cantWriteConfigurationFile",
					"Configuration file is not writable -")
					+ " " + f);
			System.exit(1);
		}
		return;
	}

	/**
	 * Parsing only stores values and flags; nothing is applied until every option has been read,
	 * so the order of options on the command line matters only for the repeatable -=, -@ and -!,
	 * whose lists keep their order. Changes then run in a fixed order: associate, hardware, patch
	 * types, proxy, schedule, email, directories, server, user names, then setting, displaying and
	 * unsetting named properties.
	 */
	public static void main(String[] args) {
		GetOpt go = new GetOpt(args, validArgs);
		int c;
		LocalizedMessages msgcat = null;
		PatchProSetup pCP = null;
		String s;
		// Frequency letter plus, for W and M, its argument: "-W 3" adds "W" then "3".
		// changeSchedule reads element 0 as the letter and element 1 as its argument.
		Vector schedule = new Vector();
		// Time of day, midnight unless -s gives one; -C sets "none", which changeSchedule treats
		// as a request to clear the schedule.
		String tm = "00:00";

		String ae = null;
		String dd = null;
		String ao = null;
		String bd = null;
		String sd = null;
		String ua = null;
		String pt = null;
		String ipt = null;
		String cf = null;
		String px = null;
		String pu = null;

		String userName = null;
		Vector pn = null;
		Vector pd = null;
		Vector pu2 = null;

		boolean sched = false;
		boolean err = false;
		boolean aro = false; // when set, return instead of calling System.exit

		// One flag per option, used to detect duplicate and conflicting options

		boolean aeb = false, capbA = false, dbb = false, prtb = false;
		boolean ddb = false, statc = false, dayb = false, weekly = false;
		boolean dialbi = false, monthly = false, headb = false, helpb = false;
		boolean dialb = false, listb = false, capb = false, ptsb = false;
		boolean pub2 = false, sqsb = false, dateb = false, uasb = false;
		boolean uab = false, psab = false, verboseb = false;
		boolean configopt = false;

		try {
			while ((c = go.getNextOption()) != -1) {
				// Single-character string of the option letter; D, W and M store it in schedule.
				s = new Character((char) c).toString();
				switch ((char) c) {
				case 'o':
					// Each case checks its own flag first, so a second occurrence sets err instead
					// of overwriting the earlier value; err is reported only after parsing ends.
					if (capb) {
						err = true;
						break;
					}
					ao = go.getOptionArg();
					capb = true;
					break;
				case 'D':
					if (dayb) {
						err = true;
						break;
					}
					schedule.addElement(s);
					sched = true;
					dayb = true;
					break;
				case 'W':
					if (weekly) {
						err = true;
						break;
					}
					schedule.addElement(s);
					schedule.addElement(go.getOptionArg());
					sched = true;
					weekly = true;
					break;
				case 'M':
					if (monthly) {
						err = true;
						break;
					}
					schedule.addElement(s);
					schedule.addElement(go.getOptionArg());
					sched = true;
					monthly = true;
					break;
				case 's':

					if (dateb) {
						err = true;
						break;
					}
					// After -C has set tm to "none", a later -s is skipped without reading its
					// argument or setting err: "-C -s 02:00" keeps "none", while "-s 02:00 -C"
					// ends with "none" too because -C overwrites the time.
					if (tm.compareTo("none") != 0) {
						tm = go.getOptionArg();
						sched = true;
						dateb = true;
					}
					break;
				case 'C':
					if (statc) {
						err = true;
						break;
					}
					tm = "none";
					sched = true;
					statc = true;
					break;
				case 'd':
					if (ddb) {
						err = true;
						break;
					}
					dd = go.getOptionArg();
					ddb = true;
					break;
				case 'b':
					if (dbb) {
						err = true;
						break;
					}
					bd = go.getOptionArg();
					dbb = true;
					break;
				case 'q':
					if (sqsb) {
						err = true;
						break;
					}
					sd = go.getOptionArg();
					sqsb = true;
					break;
				case 'P':
					if (pub2) {
						err = true;
						break;
					}
					ua = go.getOptionArg();
					pub2 = true;
					break;
				case 'a':
					if (aeb) {
						err = true;
						break;
					}
					ae = go.getOptionArg();
					// A null argument becomes the empty string, so ae != null still leads to
					// changeAdminEmail later.
					if (ae == null) {
						ae = "";
					}
					aeb = true;
					break;
				case 'i':
					// -i and -m share ipt and both lead to changeInteractivePatchType; giving
					// both, or either one twice, sets err.
					if (dialb || dialbi) {
						err = true;
						break;
					}
					ipt = go.getOptionArg();
					dialb = true;
					break;
				case 'm':
					if (dialb || dialbi) {
						err = true;
						break;
					}
					ipt = go.getOptionArg();
					dialbi = true;
					break;
				case 'p':
					// -p and -A share pt in the same way and both lead to changePatchType.
					if (ptsb || capbA) {
						err = true;
						break;
					}
					pt = go.getOptionArg();
					ptsb = true;
					break;
				case 'A':
					if (ptsb || capbA) {
						err = true;
						break;
					}
					pt = go.getOptionArg();
					capbA = true;
					break;
				case 'H':
					if (headb) {
						err = true;
						break;
					}
					headb = true;
					break;
				case 'x':
					if (psab) {
						err = true;
						break;
					}
					px = go.getOptionArg();
					psab = true;
					break;
				case 'c':
					if (prtb) {
						err = true;
						break;
					}
					cf = go.getOptionArg();
					prtb = true;
					break;
				case 'z':
					if (configopt) {
						err = true;
						break;
					}
					// Only the exact argument "true" makes main return instead of exiting; any -z,
					// "-z false" included, also sets configopt and so switches to the relative
					// configuration file below.
					aro = go.getOptionArg().equals("true");
					configopt = true;
					break;
				case 'u':
					if (uasb) {
						err = true;
						break;
					}
					userName = go.getOptionArg();
					if (userName == null) {
						userName = "";
					}
					uasb = true;
					break;
				case 'U':
					if (uab) {
						err = true;
						break;
					}
					pu = go.getOptionArg();
					if (pu == null) {
						pu = "";
					}
					uab = true;
					break;
				case 'h':
					if (helpb) {
						err = true;
						break;
					}
					helpb = true;
					break;
				case 'y':
					if (verboseb) {
						err = true;
						break;
					}
					verboseb = true;
					break;
				case 'L':
					if (listb) {
						err = true;
						break;
					}
					listb = true;
					break;
				case '=':
					// -=, -@ and -! may repeat; each occurrence appends to its own list, created
					// on first use and handled later by setProperties, displayProperties and
					// unsetProperties.
					if (pn == null) {
						pn = new Vector();
					}
					pn.add(go.getOptionArg());
					break;
				case '@':
					if (pd == null) {
						pd = new Vector();
					}
					pd.add(go.getOptionArg());
					break;
				case '!':
					if (pu2 == null) {
						pu2 = new Vector();
					}
					pu2.add(go.getOptionArg());
					break;
				default:
					break;
				}
			} // while end

			PatchProProperties properties;
			// -z switches to the relative configuration file etc/patchpro.conf
			if (configopt) {
				PatchProProperties.freeInstance();
				// -z overrides any -c value, and cf is later passed to changeSchedule, so the
				// scheduled command names this same file.
				cf = "etc" + File.separator + "patchpro.conf";
				properties = PatchProProperties.getInstance(cf);
			} else {
				properties = PatchProProperties.getInstance();
				if (cf != null) {
					// Without -z, -c points the default properties instance at the given file.
					properties.useAlternate(cf);
				}
			}

			try {
				// The constructor exits by itself on a missing or unwritable configuration file,
				// so only a PatchProException reaches the catch; msgcat is assigned only when
				// construction succeeds.
				pCP = new PatchProSetup();
				msgcat = new LocalizedMessages(properties.getLocale());
			} catch (PatchProException e) {
				System.err.println(e.getLocalizedMessage());
				if (aro) {
					System.err.println("System.exit(1)");
					return;
				}
				System.exit(1);
			}
			// Duplicate options are reported only now, once the message catalog exists.
			if (err) {
				System.err.println(msgcat.getMessage("errDuplicateDetected",
						"Error: One or more duplicate options were detected."));
				if (aro) {
					System.err.println("System.exit(1)");
					return;
				}
				System.exit(1);
			}
			// args.length counts raw arguments: "-y" alone gives 1 and shows the usage, while "-y
			// -D" gives 2 and carries on. This path exits with status 0 even when -z true was
			// given.
			if (helpb || (args.length < 2 && verboseb)) {
				usage(msgcat);
				System.exit(0);
			}
			// The list leaves out -c, -z, -y and -U, so those may accompany -L without this error.
			if (listb
					&& (aeb || dbb || ddb || statc || dayb || weekly
							|| monthly || headb || helpb || dialb || dialbi
							|| capb || ptsb || pub2 || sqsb || dateb || uasb
							|| psab || capbA || pn != null
							|| pd != null || pu2 != null)) {
				System.err
						.println(msgcat
								.getMessage("pprosetupmutexanyotheroption",
										"Option L is mutually exclusive with any other option except c"));

				usage(msgcat);
				System.exit(1);
			}
			// Amounts to "at least two of D, W and M": "-D -W" fails here, while "-D -s 03:00"
			// passes.
			if ((dayb && (weekly || monthly))
					|| (weekly && (dayb || monthly))
					|| (monthly && (dayb || weekly))) {
				System.err.println(msgcat.getMessage("pprosetupmutexDWM",
						"Options D, W and M are mutually exclusive"));
				usage(msgcat);
				System.exit(1);
			}
			// Listing ends the run with status 0 before any change is applied.
			if (listb) {
				pCP.listProperties();
				System.exit(0);
			}
			// Must come before every change call, because setAppropriateProperty and
			// updateAppropriateProperty read hasAssociate each time they run.
			if (capb) {
				pCP.associateStr = ao;
				pCP.hasAssociate = true;
			}
			// changeHardware blocks until host analysis finishes and the detectors run out, so all
			// later changes wait for it.
			if (headb) {
				pCP.changeHardware();
			}
			if (ptsb || capbA) {
				pCP.changePatchType(pt);
			}
			if (dialb || dialbi) {
				pCP.changeInteractivePatchType(ipt);
			}
			if (psab) {
				pCP.changeProxyServer(px);
			}
			// sched is also set by -s or -C alone, giving an empty array that changeSchedule
			// treats as a time-of-day schedule or a clear.
			if (sched) {
				String[] sched2 = new String[schedule.size()];
				for (int i = 0; i < sched2.length; i++) {
					sched2[i] = (String) schedule.elementAt(i);
				}
				pCP.changeSchedule(tm, sched2, cf);
			}
			// Each of these strings is non-null only when its option was given, so each change
			// runs at most once.
			if (ae != null) {
				pCP.changeAdminEmail(ae);
			}
			if (dd != null) {
				pCP.changeDirectoryLocation(dd);
			}
			if (bd != null) {
				pCP.changeBackoutLocation(bd);
			}
			if (sd != null) {
				pCP.changeSequesterLocation(sd);
			}
			if (ua != null) {
				pCP.changePatchServer(ua);
			}
			if (userName != null) {
				pCP.changeUserName(userName);
			}
			if (pu != null) {
				pCP.changeProxyUserName(pu);
			}
			// Setting runs before displaying and unsetting, so a -@ query is answered after any -=
			// update in the same command.
			if (pn != null) {
				pCP.setProperties(pn);
			}
			if (pd != null) {
				pCP.displayProperties(pd);
			}
			if (pu2 != null) {
				pCP.unsetProperties(pu2);
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
			if (aro) {
				System.err.println("System.exit(1)");
				return;
			}
			System.exit(1);
		} catch (GetOptException e) {
			System.err.println(e.getMessage());
			if (msgcat != null) {
				usage(msgcat);
			}
			if (aro) {
				System.err.println("System.exit(1)");
				return;
			}
			System.exit(1);
		} catch (PatchProException ee) {
			// A message containing "in use" gets the localized in-use text; this path exits with
			// status 1 even when -z true was given.
			if (ee.getMessage().indexOf("in use") != -1) {
				System.err
						.println(msgcat
								.getMessage("inuse",
										"Error - PatchPro is in use by another process. Please try again later ..."));
			} else {
				System.err.println("Error: " + ee.getLocalizedMessage());
			}
			System.exit(1);
		}
		// Normal end: status 0, or a plain return when -z true was given.
		if (aro) {
			return;
		}
		System.exit(0);
	}

	/**
	 * Prints the localized synopsis and then one line per option to standard error; each
	 * getMessage call pairs a catalog key with English text.
	 */
	private static void usage(LocalizedMessages msgcat) {
		System.err
				.println(msgcat
						.getMessage("pprosetupUsage",
								"usage:\tpprosetup [-a admin-email-addr] [-b backout-dir]\n"
										+ "\t[-c config-file] [-C] [-d download-dir]]\n"
										+ "\t[[-D | -M day-of-month | -W day-of-week]\n"
										+ "\t[-s hh:mm]] [-h] [-H] [-i [none | patch-property-list]]\n"
										+ "\t[-L] [-p [none | standard]] [-P patch-source] \n"
										+ "\t[-q sequester-dir] [-u user-name] [-U proxy-user-name]\n"
										+ "\t[-x host:port]\n\n" + "\tWhere:\n"));
		System.err.println("\t-a\t"
				+ msgcat.getMessage("usageAdminEmail",
						"Specifies the email address to use for event notification"));
		System.err.println("\t-b\t"
				+ msgcat.getMessage("usageBackoutDirectory",
						"Specifies the directory in which patch backout data is\n\t\tstored"));
		System.err
				.println("\t-c\t"
						+ msgcat.getMessage("usageAlternateConfig",
								"Specifies an alternate configuration file"));
		System.err
				.println("\t-C\t"
						+ msgcat.getMessage("usageClearPatchService",
								"Clears the existing patch service schedule"));
		System.err
				.println("\t-d\t"
						+ msgcat.getMessage("usageDownloadDirectory",
								"Specifies the directory in which patches are downloaded"));
		System.err
				.println("\t-D\t"
						+ msgcat.getMessage("usageDailyPatchService",
								"Schedules the patch service to run on a daily basis"));
		System.err.println("\t-h\t"
				+ msgcat.getMessage("usageHelp",
						"Displays command usage statement"));
		System.err
				.println("\t-H\t"
						+ msgcat.getMessage("usageHardware",
								"Establishes an interactive dialog to determine the\n\t\thardware attached to the host system"));
		System.err
				.println("\t-i\t"
						+ msgcat.getMessage("usageInteractivePatchType",
								"Defines the patch installation policy for the type of\n\t\tpatches that are permitted to be installed in interactive\n\t\tmode. patch-property-list is a colon-separated list that\n\t\tcan include the following:\n\t\t\tinteractive\n\t\t\trebootafter\n\t\t\trebootimmediate\n\t\t\treconfigafter\n\t\t\treconfigimmediate\n\t\t\tsingleuser\n\t\t\tstandard"));
		System.err.println("\t-L\t"
				+ msgcat.getMessage("usageListProperties",
						"Displays the configuration properties that can be updated\n\t\tby users"));
		System.err
				.println("\t-M\t"
						+ msgcat.getMessage("usageMonthlyPatchService",
								"Schedules the patch service to run on a monthly basis"
										+ "on\n\t\tday-of-month"));
		System.err
				.println("\t-p\t"
						+ msgcat.getMessage("usagePatchType",
								"Specifies the patch types that can be scheduled for automatic\n\t\tinstallation: standard automatically installs only standard\n\t\tpatches and none automatically installs no patches"));
		System.err.println("\t-P\t"
				+ msgcat.getMessage("usagePatchServer",
						"Specifies the URL of the server that provides the patches"));
		System.err.println("\t-q\t"
				+ msgcat.getMessage("usageSequesterDirectory",
						"Specifies the directory in which uninstallable patches are\n\t\tstored"));
		System.err.println("\t-s\t"
				+ msgcat.getMessage("usageSchedulePatchService",
						"Schedules the patch service to run at the specified time,\n\t\twhich is midnight, by default"));
		System.err.println("\t-u\t"
				+ msgcat.getMessage("usageUserName",
						"Specifies the name of the Sunsolve user who can access\n"
								+ "\t\tcontract patches."));
		System.err.println("\t-U\t"
				+ msgcat.getMessage("usageProxyUserName",
						"Specifies the user name required for authentication of"
								+ "the web proxy, if applicable"));
		System.err.println("\t-W\t"
				+ msgcat.getMessage("usageWeeklyPatchService",
						"Schedules the patch service to run on a weekly basis"
								+ "on\n\t\tday-of-week"));
		System.err.println("\t-x\t"
				+ msgcat.getMessage("usageProxyServer",
						"Specifies the local web proxy server to use where host is\n"
								+ "\t\tthe host name and port is the port number"));
	}

	/**
	 * Builds the service command "pprosvc -n -i", or "pprosvc -c <cf> -n -i" when a file was
	 * given, and loads the ScheduleService class named from Host.getOSName() by reflection. A
	 * non-empty args picks daily, weekly or monthly from its first letter; an empty args with a
	 * real time calls begin, and time "none" calls clear.
	 */
	public void changeSchedule(String time, String args[], String cf)
			throws PatchProException {
		String s;
		ScheduleService service = null;
		String binDir = instParms.getBinDirectoryPath();
		properties.getProperty("patchpro.patch.install.patchtype");
		String cf2 = null;
		if (cf != null) {
			// cf2 keeps the command without the bin directory prefix, and only clear receives it;
			// daily, weekly, monthly and begin get the full path built below.
			cf2 = s = new StringBuffer().append("pprosvc -c ").append(cf)
					.append(" -n -i").toString();
		} else {
			cf2 = s = "pprosvc -n -i";
		}
		s = binDir + File.separator + s;
		int i = args.length;

		// The class name is the package prefix plus the OS name plus "ScheduleService"; the
		// reflection failures below are printed, not rethrown, so main carries on.
		String className = new String("com.sun.patchpro.util."
				+ Host.getOSName() + "ScheduleService");

		try {
			service = (ScheduleService) Class.forName(className).newInstance();
			if (i != 0) {
				// Reached when -C comes with -D, -W or -M; main reports the resulting
				// PatchProException and exits with status 1.
				if (time.compareTo("none") == 0) {
					// illegal arguments
					throw new PatchProException(
							"\"-C\" is incompatible with other schedule arguments.");
				}
				// For "-M 15" args holds {"M", "15"}, so frequency is 'M' and args[1] is "15".
				char frequency = args[0].charAt(0);
				switch (frequency) {
				case 'D':
					service.daily(s, time);
					break;
				case 'W':
					service.weekly(s, time, args[1]);
					break;
				case 'M':
					service.monthly(s, time, args[1]);
					break;
				default:
					throw new PatchProException("Unknown option " + frequency);
				}
			} else if (time.compareTo("none") != 0) {
				// sched at time of day
				service.begin(s, time);
			} else {
				// clear sched
				service.clear(cf2);
			}
		} catch (java.lang.ClassNotFoundException e) {
			System.err.println("ClassNotFoundException " + e.getMessage());
		} catch (java.lang.InstantiationException e) {
			System.err.println("InstantiationException " + e.getMessage());
		} catch (java.lang.IllegalAccessException e) {
			System.err.println("IllegalAccessException " + e.getMessage());
		} catch (IOException e) {
			// I/O and argument errors from the service become PatchProException, which main
			// reports before exiting with status 1.
			throw new PatchProException(e.getMessage());
		} catch (java.lang.IllegalArgumentException e) {
			throw new PatchProException(e.getMessage());
		}
	}

	/**
	 * Writes the download directory only when it differs from the current value:
	 * setAppropriateProperty first, then updateAppropriateProperty. A failed write is printed; any
	 * other exception, including one from a null current value, prints the localized failure text.
	 */
	public void changeDirectoryLocation(String directoryPath) {
		String needle = "patchpro.download.directory";
		try {
			File directory = new File(directoryPath);
			String current = properties.getProperty(needle);
			if (current.compareTo(directoryPath) != 0) {
				setAppropriateProperty(needle, directoryPath);
				try {
					updateAppropriateProperty(needle, directoryPath);
				} catch (PatchPropertyException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.out
						.println(msgcat
								.getMessage("isIdenticalDownloadDirectory",
										"Specified download directory is identical to the one in effect - No action necessary."));
			}
		} catch (Exception e) {
			System.err.println(msgcat.getMessage("errChangeDownloadDirectory",
					"Error - failed to change download directory location"));
		}
	}

	/**
	 * Same compare, set and write flow as changeDirectoryLocation, applied to the backout
	 * directory key.
	 */
	public void changeBackoutLocation(String directoryPath) {
		String needle = "patchpro.backout.directory";
		try {
			File directory = new File(directoryPath);
			String current = properties.getProperty(needle);
			if (current.compareTo(directoryPath) != 0) {
				setAppropriateProperty(needle, directoryPath);
				try {
					updateAppropriateProperty(needle, directoryPath);
				} catch (PatchPropertyException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.out
						.println(msgcat
								.getMessage("isIdenticalBackoutDirectory",
										"Specified backout directory is identical to the one in effect - No action necessary."));
			}
		} catch (Exception e) {
			System.err.println(msgcat.getMessage("errChangeBackoutDirectory",
					"Error - failed to change backout directory location"));
		}
	}

	/**
	 * Same compare, set and write flow as changeDirectoryLocation, applied to the sequester
	 * directory key.
	 */
	public void changeSequesterLocation(String directoryPath) {
		String needle = "patchpro.patch.sequester.directory";
		String current;
		try {
			File directory = new File(directoryPath);
			current = properties.getProperty(needle);
			if (current.compareTo(directoryPath) != 0) {
				setAppropriateProperty(needle, directoryPath);
				try {
					updateAppropriateProperty(needle, directoryPath);
				} catch (PatchPropertyException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.out
						.println(msgcat
								.getMessage("isIdenticalSequesterDirectory",
										"Specified sequester directory is identical to the one in effect - No action necessary."));
			}
		} catch (Exception e) {
			System.err
					.println(msgcat.getMessage("errChangeSequesterDirectory",
							"Error - failed to change sequester directory location"));
		}
	}

	/**
	 * Accepts only a URL whose text before the first colon is https, http or file and is followed
	 * by "//"; anything else ends the JVM with status 1. Too short an input, such as "http:",
	 * makes substring throw, and the inner catch reports it and exits the same way.
	 */
	public void changePatchServer(String aURL) {
		String needle = "patchpro.patch.source";
		String current = "";
		String s = "";
		try {
			current = properties.getProperty(needle);
			if (current == null) {
				current = "";
			}
			// validate the URL
			try {
				int colon = aURL.indexOf(':');
				if (colon == -1) {
					System.err
							.println(msgcat
									.getMessage(
											"PatchProSetup.MALFORMED_URL",
											"Failed to change patch server URL - malformed URL.)"));
					System.exit(1);
				} else {
					String str = "";
					s = aURL.substring(0, colon);
					if ((s.compareTo("https") != 0) && (s.compareTo("http") != 0)
							&& (s.compareTo("file") != 0)) {
						System.err
								.println(msgcat
										.getMessage(
												"PatchProSetup.UNSUPPORTED_PROTOCOL",
												"Failed to change patch server URL - specified protocol not supported.)"));
						System.exit(1);
					} else if (aURL.substring(colon + 1, colon + 3).compareTo("//") != 0) {
						System.err
								.println(msgcat
										.getMessage("PatchProSetup.MALFORMED_URL",
												"Failed to change patch server URL - malformed URL.)"));
						System.exit(1);
					}
				}
			} catch (Exception e) {
				System.err
						.println(msgcat.getMessage(
								"PatchProSetup.FAILED_CHANGING_PATCH_SERVER",
								"Failed to change patch server URL.)"));
				System.exit(1);
			}
			// modify URL if necessary (appending '/')
			int i = aURL.length();
			s = aURL.substring(i - 1, i);
			if (s.compareTo("/") != 0) {
				aURL = aURL + "/";
			}
			if (current.compareTo(aURL) != 0) {
				setAppropriateProperty(needle, aURL);
				try {
					updateAppropriateProperty(needle, aURL);
				} catch (PatchPropertyException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.out
						.println(msgcat
								.getMessage("isIdenticalPatchServer",
										"Specified patch server is identical to the one in effect - No action necessary."));
			}
		} catch (Exception e) {
			// Any other failure prints a stack trace and returns without changing anything.
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Needs an existing error-email value; only that key is compared, so when it already matches,
	 * the download and install addresses are left as they are.
	 */
	public void changeAdminEmail(String newEmailAddress) {
		String needle = "patchpro.error.email";
		String current = "";
		try {
			current = properties.getProperty(needle);
			if (current != null) {
				if (current.compareTo(newEmailAddress) != 0) {
					// the error, download and install notifications share one address
					try {
						setAppropriateProperty(needle, newEmailAddress);
						// Keys are written one after another, so a failed write leaves the earlier
						// keys changed and skips the later ones.
						updateAppropriateProperty(needle, newEmailAddress);
						String needle2 = "patchpro.download.email";
						setAppropriateProperty(needle2, newEmailAddress);
						updateAppropriateProperty(needle2, newEmailAddress);
						String needle3 = "patchpro.install.email";
						setAppropriateProperty(needle3, newEmailAddress);
						updateAppropriateProperty(needle3, newEmailAddress);
					} catch (PatchPropertyException e) {
						System.err.println(e.getMessage());
					}
				} else {
					System.out
							.println(msgcat
									.getMessage("isIdenticalAdminEmail",
											"Specified admin email address is identical to the one in effect - No action necessary."));
				}
			} else {
				// A missing error-email property counts as failure, and nothing is written.
				System.err.println(msgcat.getMessage("errChangeAdminEmail",
						"Error - failed to change admin E-Mail."));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void changeMediaType() {
		System.out.println(msgcat.getMessage("media", "TBD - Change media type"));
	}

	/**
	 * A null type passes validation, and null or "none" is stored as "": "-p none" over a current
	 * "" prints the identical-value message, while "-p standard" is written. An invalid type
	 * prints the valid list and returns without any change.
	 */
	public void changePatchType(String type) {
		String needle = "patchpro.patch.install.patchtype";
		String current = properties.getProperty(needle);
		if (!isValidPatchType(type)) {
			System.err
					.println(msgcat.getMessage("errChangePatchType",
							"Error - failed to change patch type."));
			System.err
					.println(msgcat.getMessage("validPatchTypes",
							"Valid patch types : "));
			for (int i = 0; i < validPatchTypes.length; i++) {
				// The empty entry prints as a pair of quotes.
				System.err.println("\t\"" + validPatchTypes[i] + "\"");
			}
			return;
		}
		if ((type == null) || (type.equals("none"))) {
			type = "";
		}
		if ((current == null) || current.compareTo(type) != 0) {
			setAppropriateProperty(needle, type);
			try {
				updateAppropriateProperty(needle, type);
			} catch (PatchPropertyException e) {
				System.err.println(e.getMessage());
			}
		} else {
			System.out
					.println(msgcat.getMessage("isIdenticalPatchType",
							"Specified patch type is identical to the one in effect - No action necessary."));
		}
	}

	/**
	 * The whole colon-separated list is stored as one value, for example "standard:rebootafter";
	 * "none" becomes "" as in changePatchType.
	 */
	public void changeInteractivePatchType(String type) {
		String needle = "patchpro.install.types";
		String current = properties.getProperty(needle);
		if (!isValidInteractivePatchType(type)) {
			System.err
					.println(msgcat.getMessage("errChangePatchType",
							"Error - failed to change patch type."));
			System.err
					.println(msgcat.getMessage("validPatchTypes",
							"Valid patch types : "));
			for (int i = 0; i < validInteractivePatchTypes.length; i++) {
				System.err.println("\t\"" + validInteractivePatchTypes[i]
						+ "\"");
			}
			return;
		}
		if ((type == null) || (type.equals("none"))) {
			type = "";
		}
		if ((current == null) || current.compareTo(type) != 0) {
			setAppropriateProperty(needle, type);
			try {
				updateAppropriateProperty(needle, type);
			} catch (PatchPropertyException e) {
				System.err.println(e.getMessage());
			}
		} else {
			System.out
					.println(msgcat.getMessage("isIdenticalPatchType",
							"Specified patch type is identical to the one in effect - No action necessary."));
		}
	}

	/**
	 * Builds an English label for each listed key, then asks the catalog for "<key>.listing.label"
	 * with the value as its argument, or "<key>.listing.label2" with no argument when the log goes
	 * to the system log. For example the key "patchpro.proxy.port" uses
	 * "patchpro.proxy.port.listing.label".
	 */
	public void listProperties() {
		String label = null;
		String values[], value, key;
		for (int i = 0; i < propertyNamesForList.length; i++) {
			// set up default label
			value = properties.getProperty(propertyNamesForList[i]);
			values = new String[1];
			values[0] = value;
			if (propertyNamesForList[i].equals("patchpro.log.file")) {
				if (value.equals("system")) {
					label = "Log file location:\tSystem log file (consult /etc/syslog.conf for exact location)";
				} else {
					label = "Log file location:\t" + value;
				}
			} else if (propertyNamesForList[i].equals("patchpro.log.size")) {
				label = "Log file size:\t\t" + value;
			} else if (propertyNamesForList[i]
					.equals("patchpro.download.directory")) {
				label = "Download directory:\t" + value;
			} else if (propertyNamesForList[i]
					.equals("patchpro.patch.sequester.directory")) {
				label = "Sequester directory:\t" + value;
			} else if (propertyNamesForList[i].equals("patchpro.proxy.host")) {
				label = "Proxy server name:\t" + value;
			} else if (propertyNamesForList[i].equals("patchpro.proxy.port")) {
				label = "Proxy server port:\t" + value;
			} else {
				label = "Server URL:\t\t" + value;
			}
			// override default label
			if ((propertyNamesForList[i].equals("patchpro.log.file"))
					&& (value.equals("system"))) {
				key = propertyNamesForList[i] + ".listing.label2";
				label = msgcat.getMessage(key, label);
				System.out.println(label);
			} else {
				key = propertyNamesForList[i] + ".listing.label";
				String msg = msgcat.getMessage(key, values, label);
				System.out.println(msg);
			}
		}
		return;
	}

	/**
	 * null counts as valid; any other value must match an entry of validPatchTypes exactly and
	 * case-sensitively, the empty string included.
	 */
	private boolean isValidPatchType(String aPatchType) {
		boolean flag = false;
		if (aPatchType != null) {
			for (int i = 0; i < validPatchTypes.length; i++) {
				if (aPatchType.equals(validPatchTypes[i])) {
					flag = true;
					break;
				}
			}
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * "none:standard" is refused by the "none" rule below; otherwise the list is split at ':' and
	 * every token must name an allowed type. StringTokenizer skips empty tokens, so "" and
	 * "standard::singleuser" are both valid.
	 */
	private boolean isValidInteractivePatchType(String vpts) {
		boolean ial;
		Vector v = new Vector();
		if (vpts.indexOf("none") != -1) {
			if (!vpts.equals("none")) {
				System.out.println(msgcat.getMessage("nonetypeusage",
						"\"none\" cannot be specified with other patch types."));
				return false;
			}
		}
		StringTokenizer st = new StringTokenizer(vpts, ":");
		if (vpts != null) {
			for (int i = 0; i < validInteractivePatchTypes.length; i++) {
				v.addElement(validInteractivePatchTypes[i]);
			}
			st = new StringTokenizer(vpts, ":");
			ial = true;
			while (st.hasMoreTokens()) {
				String nt = st.nextToken();
				if (nt != null) {
					ial = v.contains(nt);
					if (!ial) {
						break;
					}
				}
			}
		} else {
			ial = true;
		}
		return ial;
	}

	/**
	 * Registers as listener, starts abbreviated host generation and prints a dot every two seconds
	 * until a callback sets done; then it starts the interactive detectors and renders each
	 * interaction set in turn. The loop ends only when nextInteractiveDetector throws
	 * NoMoreDetectorsException; any other exception prints a stack trace.
	 */
	public void changeHardware() {
		System.out.println(msgcat.getMessage("changeHwConfiguration",
				"Change Hardware Configuration"));
		RenderInteractionSetImpl rendererImpl = new RenderInteractionSetImpl();
		try {
			patchPro.addListener(this);
			// Reset before generation starts, so a true left from an earlier run cannot skip the
			// wait.
			done = false;

			patchPro.generateAbbreviatedHost();

			// wait until patchproDone or patchproFailed reports the end of the analysis
			System.out.println(msgcat.getMessage("analyzingComputer",
					"Analyzing this computer."));
			while (!done) {
				Thread.sleep(2000);
				System.out.print(".");
			}
			System.out.println("");
			patchPro.initializeInteractiveDetectors();
			// runs until nextInteractiveDetector throws NoMoreDetectorsException
			while (true) {
				try {
					InteractionSet is = patchPro.nextInteractiveDetector();
					if (is == null) {
						System.out.println(msgcat.getMessage("nullXnSet",
								"Null Interaction Set."));
					} else {
						rendererImpl.render(is);
						// After render returns, the same interaction set is handed back to
						// patchPro.
						patchPro.setInteractionSet(is);
					}
				} catch (DetectorFailedException dfe) {
					// A failed detector is reported and the loop moves on to the next one.
					System.err.println(msgcat.getMessage("noHardware",
							"No hardware on your system."));
					dfe.printStackTrace();
				}

			} // end while forever true
		} catch (NoMoreDetectorsException e) {
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * null or "" clears the proxy by writing "" for both host and port. Otherwise exactly one
	 * colon is required and the port must parse as a long: "proxy:8080" gives host "proxy" and
	 * port "8080", while "a:b:80" and "proxy:" are rejected. A valid value is written even when it
	 * matches the current one.
	 */
	public void changeProxyServer(String serverName) {
		String host = "";
		String port = "";
		boolean valid = false;
		String hostKey = "patchpro.proxy.host";
		String portKey = "patchpro.proxy.port";
		boolean clearProxyServer = false;
		if (serverName == null || serverName.equals("")) {
			clearProxyServer = true;
			valid = true;
		} else {
			// expects exactly one ':' separating host and a numeric port
			int endhost = serverName.indexOf(':');
			if ((endhost == -1) || (endhost != serverName.lastIndexOf(':'))) {
				valid = false;
			} else {
				host = serverName.substring(0, endhost);
				port = serverName.substring(endhost + 1);
				valid = true;
				try {
					Long.parseLong(port);
				} catch (NumberFormatException nfe) {
					valid = false;
				}
			}
		}
		if (valid) {
			String currentHost = properties.getProperty(hostKey);
			String currentPort = properties.getProperty(portKey);
			setAppropriateProperty(hostKey, host);
			setAppropriateProperty(portKey, port);
			try {
				// Host is written before port; if the host write fails, the port write is skipped
				// although both in-memory values are already set.
				updateAppropriateProperty(hostKey, host);
				updateAppropriateProperty(portKey, port);
			} catch (PatchPropertyException e) {
				System.err.println(e.getMessage());
			}
		} else
			System.err.println(msgcat.getMessage("wrongProxyServerFormat",
					"Proxy server format is incorrect."));
	}

	/**
	 * Progress events are ignored; only completion and failure matter to changeHardware.
	 */
	public void patchproProgress(PatchProEvent aEvent) {

	}

	/**
	 * Ends the polling loop in changeHardware.
	 */
	public void patchproDone(PatchProEvent aEvent) {
		done = true;
	}

	/**
	 * Prints the model's failure text when the event comes from a PatchProModel, then sets done
	 * either way so changeHardware stops waiting.
	 */
	public void patchproFailed(PatchProEvent aEvent) {
		Throwable t = null;
		Object obj = aEvent.getSource();
		if (obj instanceof PatchProModel) {
			PatchProModel model = (PatchProModel) obj;
			t = model.getPatchProFailure();
			System.err.println(msgcat.getMessage("patchProFailed",
					"Error: PatchPro failed: ")
					+ t.getMessage());
		} else {
			System.err.println("Error: Event source not PatchProModel");
		}
		done = true;
	}

	/**
	 * Like changeAdminEmail, needs an existing value: a missing user-name property is reported as
	 * failure and nothing is written.
	 */
	public void changeUserName(String aUserName) {
		String sun_user_key = "patchpro.sun.user";
		String current = properties.getProperty(sun_user_key);
		if (current != null) {
			if (current.compareTo(aUserName) != 0) {
				setAppropriateProperty(sun_user_key, aUserName);
				try {
					updateAppropriateProperty(sun_user_key, aUserName);
				} catch (PatchPropertyException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.out
						.println(msgcat
								.getMessage("isIdenticalUserName",
										"Specified user name is identical to the one in effect - No action necessary."));
			}
		} else {
			System.err.println(msgcat.getMessage("errChangeUserName",
					"Error - failed to change user name."));
		}
	}

	/**
	 * With an associate, the value is set under both the class-specific and the host-specific form
	 * of the name; otherwise only the plain property changes.
	 */
	private void setAppropriateProperty(String name, String value) {
		if (hasAssociate) {
			properties.setClassSpecificProperty(associateStr, name, value);
			properties.setHostSpecificProperty(associateStr, name, value);
		} else {
			properties.setProperty(name, value);
		}
	}

	/**
	 * Writes the change to the configuration file; with -o under the associate's name, e.g.
	 * "patchpro.t3host.download.directory", which HostSpecificProperties looks up first.
	 */
	private void updateAppropriateProperty(String name, String value)
			throws PatchPropertyException {
		// substring(8) drops the eight characters "patchpro" and keeps the dot, which assumes the
		// name starts with "patchpro."; every key passed in this file does.
		properties.update(hasAssociate ? "patchpro." + associateStr + name.substring(8) : name, value);
	}

	public void changeProxyUserName(String aUserName) {
		String proxy_user_key = "patchpro.proxy.user";
		String current = properties.getProperty(proxy_user_key);
		// Unlike the other setters, a missing current value is treated as a change.
		if ((current == null) || current.compareTo(aUserName) != 0) {
			try {
				// Writes before setting, the reverse of the other setters, so a failed write
				// leaves the in-memory value unchanged.
				updateAppropriateProperty(proxy_user_key, aUserName);
				setAppropriateProperty(proxy_user_key, aUserName);
			} catch (PatchPropertyException e) {
				System.err.println(e.getMessage());
			}
		} else {
			System.out
					.println(msgcat
							.getMessage("isIdenticalProxyUserName",
									"Specified proxy user name is identical to the one in effect - No action necessary."));
		}
	}

	/**
	 * Each entry is "name=value", split at the first '='. A bare name prompts for its value on the
	 * terminal with echo turned off for secret properties. Without a terminal it reads one line
	 * with no prompt, and at end of input readLine returns null. As with -@ and -!, only a
	 * property that the property information names may be set.
	 */
	private void setProperties(final Vector proplist) throws PatchProException {
		final Enumeration enup = proplist.elements();
		try {
			while (enup.hasMoreElements()) {
				final String prop1 = (String) enup.nextElement();
				String prop2;
				String prop3 = null;
				// Splits at the first '=', so "a=b=c" sets property "a" to "b=c".
				final int i = prop1.indexOf('=');
				if (i >= 0) {
					prop2 = prop1.substring(0, i);
					prop3 = prop1.substring(i + 1);
					// The result is discarded; the call stops an unknown name, through
					// PatchPropertyNotFoundException, before update runs.
					properties.getPropertyInfo(prop2);
				} else {
					// no value given: prompt for it, hiding the input of secret properties
					prop2 = prop1;
					final PropertyInfo info = properties.getPropertyInfo(prop2);
					if (TTY.isaTTY()) {
						System.err.print(info.getDescription() + ": ");
						if (info.getSecretFlag())
							TTY.echoOff();
						prop3 = readLine();
						if (info.getSecretFlag()) {
							// Echo comes back after reading, and a newline is printed because the
							// Enter key was not echoed.
							TTY.echoOn();
							System.err.println();
						}
					} else {
						prop3 = readLine();
					}
				}

				// In the prompting branch, prop3 is null when input has ended; it is passed to
				// update unchanged.
				properties.update(prop2, prop3);
			}
		} catch (final PatchPropertyNotFoundException ex) {
			// The first unknown name stops the loop, so later entries are not processed; main
			// prints the error and exits with status 1.
			throw new PatchProException(ex.getLocalizedMessage());
		}
	}

	/**
	 * The argument "=" prints every public property through PropertyInfo.report, ordered by the
	 * TreeSet; any other argument prints that property's effective value for display. The first
	 * unknown name stops the loop with a PatchProException.
	 */
	private void displayProperties(final Vector proplist)
			throws PatchProException {
		try {
			final Enumeration enup = proplist.elements();
			while (enup.hasMoreElements()) {
				final String prop = (String) enup.nextElement();
				if (prop.equals("=")) {
					final PropertyInfo allprops[] = properties
							.getAllPropertyInfos();
					final Collection plist = new TreeSet();
					for (int i = 0; i < allprops.length; i++) {
						if (allprops[i].getPublicFlag()) {
							plist.add(allprops[i]);
						}
					}
					PropertyInfo.report(System.out, plist);
				} else {
					final PropertyInfo info = properties.getPropertyInfo(prop);
					System.out.println(info.getEffectiveValueForDisplay());
				}
			}
		} catch (final PatchPropertyNotFoundException ex) {
			throw new PatchProException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Passes each name to unUpdateProperty in order; the first unknown name stops the loop with a
	 * PatchProException.
	 */
	private void unsetProperties(final Vector proplist)
			throws PatchProException {
		try {
			final Enumeration enup = proplist.elements();
			while (enup.hasMoreElements()) {
				final String prop = (String) enup.nextElement();
				properties.unUpdateProperty(prop);
			}
		} catch (final PatchPropertyNotFoundException ex) {
			throw new PatchProException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Created on first use and kept, so successive prompts read from one buffer and input that was
	 * already read ahead is not lost.
	 */
	private BufferedReader stdin = null;

	/**
	 * Returns null at end of input; an IOException is wrapped in PatchProException for the caller.
	 */
	private String readLine() throws PatchProException {
		if (stdin == null) {
			stdin = new BufferedReader(new InputStreamReader(System.in));
		}
		try {
			return stdin.readLine();
		} catch (final IOException exc) {
			throw new PatchProException(exc);
		}
	}
}
