/*
 * Command-line front end that turns options into settings on a shared property object and then
 * runs one list, download or install operation against a model. main parses argv with GetOpt into
 * local flags and static option fields, rejects repeated options and conflicting modes, and then
 * applies, in this order, realizations, -C properties, the download directory, a config file, host
 * selection and non-interactive mode. Each model operation runs between prepForThread and
 * waitForThread: the instance registers itself as a listener and clears done and problem, then
 * polls until patchproDone sets done, and rethrows any failure that patchproFailed stored. With
 * -s, the primary host's patch list set is also written as XML into a session directory. maybeExit
 * lets -z true print the exit status instead of ending the JVM.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.NonFatalException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchProRuntimeException;
import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.GetOptException;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class PatchServices
    implements PatchProListener {

    /**
     * Letters followed by ':' take an argument under the getopt convention, so D, o, c, C, z, R,
     * s, p, t and r each consume a value, while h and l are bare flags and '@' appears as its own
     * option character.
     */
    private static final String validArgs = "D:o:c:C:z:hR:s:p:t:r:l@nd;i;";
    private LocalizedMessages msgcat;

    private PatchPro model;
    private ReadOnlyHost primaryHost;
    private PatchProProperties properties;

    /**
     * Written by patchproDone and reset by prepForThread; waitForThread polls it to learn that the
     * current model operation has finished.
     */
    boolean done             = false;
    /**
     * Makes setInstallHost run analyzeHost at most once for this instance, however often it is
     * called.
     */
    boolean hostIsAnalyzed   = false;
    String  hostsToInstall   = null;
    /**
     * Holds the latest fatal failure from patchproFailed for the running operation; waitForThread
     * rethrows it, and non-fatal failures never land here.
     */
    Throwable problem        = null;

    /**
     * Default results file names, used only with -s when -r is absent; download and install share
     * the same name.
     */
    private static final String LIST_RESULT_FILE     = "required_patches.xml";
    private static final String DOWNLOAD_RESULT_FILE = "results.xml";
    private static final String INSTALL_RESULT_FILE  = "results.xml";

    /*
     * cmd line option flags
     */
    private static boolean option_p_Specified  = false;
    /**
     * These option fields are static, so setInstallHost can also write targetHostStr when it is
     * called without an address.
     */
    private static boolean option_o_Specified  = false;
    private static String  targetHostStr       = null;
    private static String  patchIDStr          = null;
    private static String  downloadDirectory   = null;

    // cmd option to exit without using System.exit()
    private static boolean noExit = false;

    /*
     * Used to locate the configuration directory.
     */
    private InstallationParameters instParms = null;

    /*
     * Used for reading from stdin (e.g., when -C is given a property
     * name without a value.)
     */
    private BufferedReader stdin = null;

    public static final String SIGNING_CERT_REVOKED =
        "The signing certificate has been revoked. " +
        "All patch download activities have been disabled. ";

    public static final String INSTANTIATION_PROBLEM =
        "Problem detected during PatchPro initialization process. " +
        "Please check the log file. Exiting";


    /**
     *  PatchServices constructor
     */
    public PatchServices()
    {
	// The constructor and main both take the property object from getInstance, so a value set
	// through pProps in main is read here by displayPatchList or downloadAllPatches.
	this.properties = PatchProProperties.getInstance();
	this.instParms = InstallationParameters.getInstance();
	this.msgcat = new LocalizedMessages(this.properties.getLocale());
    }


    /**
     *  main
     */
    public static void main ( String argv[] )
    {

	// Stays null unless -r is given; each operation branch fills in its own default before
	// setSessionID uses it.
	String           resultsFile                = null;
	// Despite the name, true means the -R list was accepted or was not given; the run exits with
	// status 1 once it is false.
	boolean          realizationsProvidedSeenErr= true;
	PatchProProperties pProps                   = null;
	GetOpt gopt;
	int              optchar;
	LocalizedMessages msgCat;
	String           configFile                 = null;
        PatchServices    pp                         = null;
	String           realizationsProvided       = null;
	String           sessionID                  = null;
	Vector           propValueVec               = null;
	// Any repeated single-use option sets this. It is checked only after the loop, so all
	// remaining options are still consumed and the error is reported once.
	boolean          duplicateOptionsDetected   = false;

	boolean          cflag                      = false;
	boolean          Pflag                      = false;
	boolean          dflag                      = false;
	boolean          hflag                      = false;
	boolean          iflag                      = false;
	boolean          lflag                      = false;
	boolean          nflag                      = false;
	boolean          rflag                      = false;
	boolean          sflag                      = false;
	boolean          tflag                      = false;
	boolean          zflag                      = false;
	boolean          Rflag                      = false;
	boolean          metadata_flag              = false;

        pProps = PatchProProperties.getInstance();
	gopt   = new GetOpt(argv, validArgs);
	msgCat = new LocalizedMessages(pProps.getLocale());
	// Created before parsing starts so the default branch can print through the instance's message
	// catalog.
	pp     = new PatchServices();

	try {
	    while ( (optchar = gopt.getNextOption()) != -1 ) {
		switch ( (char)optchar ){

                // Repeat detection for -D looks at the static field itself, so the first directory
                // given is the one kept.
                case 'D':
		    if ( downloadDirectory != null )
			duplicateOptionsDetected = true;
		    else
			downloadDirectory = gopt.getOptionArg();
		    break;
		// On a repeated -o the first address stays in effect; the flag is set again either way.
		case 'o':
		    if ( option_o_Specified )
			duplicateOptionsDetected = true;
		    else
			targetHostStr = gopt.getOptionArg();

		    option_o_Specified = true;
		    break;

		case 'c':
		    if ( cflag )
			duplicateOptionsDetected = true;
		    else
		        configFile = gopt.getOptionArg();

		    cflag = true;
		    break;

		// -C is the only option that may repeat. Each argument is kept in order and applied later
		// by setProperties, after -R has been handled.
		case 'C':
		    if (propValueVec == null)
			propValueVec = new Vector();
		    propValueVec.add(gopt.getOptionArg());
		    Pflag = true;
		    break;

		case 'h':
		    if ( hflag )
			duplicateOptionsDetected = true;
		    else
			hflag=true;
		    break;

		case 'R':
		    if ( Rflag ) {
			duplicateOptionsDetected = true;
		    } else {
			realizationsProvided = gopt.getOptionArg();
			Rflag = true;
		    }
		    break;

		case 's':
		    if ( sflag )
			duplicateOptionsDetected = true;
		    else
			sessionID = gopt.getOptionArg();

		    sflag = true;
		    break;

		case 'p':
		    if ( option_p_Specified )
			duplicateOptionsDetected = true;
		    else
			patchIDStr = gopt.getOptionArg();

		    option_p_Specified = true;
		    break;

		case 't':
		    // the -t argument is consumed but not used
		    if ( tflag )
			duplicateOptionsDetected = true;
		    else
			gopt.getOptionArg();

		    tflag = true;
		    break;

		case 'r':
		    if ( rflag )
			duplicateOptionsDetected = true;
		    else
			resultsFile = gopt.getOptionArg();

		    rflag = true;
		    break;

		case 'l':
		    if ( lflag )
			duplicateOptionsDetected = true;
		    else
			lflag = true;
		    break;

		case 'd':
		    if ( dflag )
			duplicateOptionsDetected = true;
		    else
			dflag=true;
		    break;

		case 'i':
		    if ( iflag )
			duplicateOptionsDetected = true;
		    else
			iflag = true;
		    break;

		case 'n':
		    if ( nflag ) {
			duplicateOptionsDetected = true;
		    } else {
			nflag = true;
		    } // if
		    break;

		// Only the exact string "true" enables noExit; for example "TRUE" or "yes" leaves
		// System.exit in use.
		case 'z':
		    if ( zflag )
			duplicateOptionsDetected = true;
		    else {
			String opt = gopt.getOptionArg();
			noExit = opt.equals("true");
		    } // if
		    zflag = true;
		    break;

		// '@' changes only what -l prints: metadata lines instead of the readable patch list.
		case '@':
		    if ( metadata_flag )
			duplicateOptionsDetected = true;
		    else
			metadata_flag = true;
		    break;

		// Any character that no case handles only prints a warning, and parsing goes on with the
		// next option.
		default:
		    System.out.println( pp.msgcat.getMessage("invalidOption", "Ignoring invalid option."));
		    break;

		} // switch
	    }

	    if ( duplicateOptionsDetected ) {
		System.err.println( msgCat.getMessage("errDuplicateDetected",
						      "Error: One or more duplicate options were detected."));
		maybeExit(1);
		return;
	    }

	    // This path calls System.exit directly, so -z does not stop the exit here.
	    if (hflag || (argv.length < 1)) {
		usage(msgCat);
		System.exit(0);
	    } // if

	    // At most one of -l, -d and -i is allowed. With none of them no operation runs, although
	    // -o and -p are still processed.
	    if ( ( lflag && dflag) || (dflag && iflag) || (iflag && lflag)) {
		System.err.println(msgCat.getMessage("pprosvcmutex",
						     "Options l, d and i are mutually exclusive"));
		usage(msgCat);
		System.exit(1);
	    } // if

	    // Realizations are checked before -C properties are applied, but the exit on a bad list
	    // comes after setProperties, so the -C values are set even when the run then exits.
	    if (Rflag) {
                realizationsProvidedSeenErr =
                    pp.setRealizationsProvided(realizationsProvided);
	    } // if

	    if (Pflag) {
		pp.setProperties(propValueVec);
	    }

	    if (realizationsProvidedSeenErr==false) {
		System.exit(1);
	    }

	    // instantiate model
	    pp.instantiateModel();

	    // With -D /tmp/pp on a system whose separator is '/', the sequester directory becomes
	    // /tmp/pp/patchproSequester. Both values are set after the model has been created.
	    if ( downloadDirectory != null ) {
		pProps.setProperty( "patchpro.download.directory", downloadDirectory );
		pProps.setProperty( "patchpro.patch.sequester.directory",
				    downloadDirectory + File.separator + "patchproSequester" );

	    }

	    // do we have an alternate config file
	    if (configFile != null)
		pp.changeConfigFile(configFile);

	    //
	    // process host options
	    //
	    if ( option_o_Specified ) {

		// An address that fails validateIP makes setInstallHost return false, and the run exits
		// with status 1.
		if ( pp.setInstallHost( targetHostStr ) == false )
		    System.exit(1);

		// With -o, -p is accepted only together with -d or -i, and the patch IDs are stored for
		// that host only. Combining -o, -p and -l prints usage and exits with status 1.
		if ( option_p_Specified ) {

		    if ( dflag || iflag ) {
			pProps.setHostSpecificProperty(targetHostStr,
				   "patchpro.patches.provided",patchIDStr);
		    } else {
			usage(msgCat);
			System.exit(1);
		    } // if/else


		}
		// Recorded only after host selection has succeeded.
		pProps.setProperty("patchpro.target.hosts",targetHostStr);
		
	    } else if ( option_p_Specified ) {

		// Without -o, -p also works with -l, and the IDs are stored globally. setInstallHost(null)
		// then selects the primary host's own address, which marks all its associates as ignored.
		if ( dflag || iflag || lflag ) {
		    pProps.setProperty("patchpro.patches.provided",patchIDStr);
		    pp.setInstallHost( null );
		} else {
		    usage(msgCat);
		    System.exit(1);
		} // if/else

	    } // if/else if 

	    // -n is valid only with -i; anything else prints usage and exits with status 1.
	    if (nflag) {
		if (iflag) {
		    pp.setNoninteractive();
		} else {
		    usage(msgCat);
		    System.exit(1);
		} // if
	    } // if

	    //
	    // process input options
	    //
	    if (lflag) {
		// The results file name matters only when -s is also given.
		if (null == resultsFile) {
		    resultsFile = LIST_RESULT_FILE;
		} // if

		if ( metadata_flag ) {
		    pp.displayPatchMetaData();
		} else {
		    pp.displayPatchList();
		}
	    } // if

	    if ( dflag ) {

		if (null == resultsFile) {
		    resultsFile = DOWNLOAD_RESULT_FILE;
		} // if
		pp.downloadAllPatches();
	    } // if

	    if ( iflag ) {
		if (null == resultsFile) {
		    resultsFile = INSTALL_RESULT_FILE;
		} // if
		pp.installPatches();

	    } // if

	    // With -s but no operation flag, no file is written.
	    if (sflag) {
		// results operation: 1 = list, 3 = download, 16 = install
		int operation = 1;

		if ( lflag || dflag || iflag ) {
		    // primaryHost is set only by setInstallHost, which runs only with -o or -p, and
		    // setSessionID reads it, so it is refreshed from the model here.
		    pp.initializeHost();

		    if ( lflag ) {
			operation = 1;
		    } else if ( dflag ) {
			operation = 3;
		    } else if ( iflag ) {
			operation = 16;
		    } // if/else

		    pp.setSessionID(sessionID, resultsFile, operation);
		} // if

	    } // if

	    // With -z true, the success path prints "System.exit(0)" and returns normally.
	    maybeExit(0);

	} catch ( PatchProException pe ) {

	    // The exception is logged through PatchProLog, and then only its localized message goes to
	    // stderr.
	    PatchProLog.getInstance().printStackTrace( pe,
						       7,
						       pe );
	    System.err.println(pe.getLocalizedMessage());
	    maybeExit(1);

	} catch ( GetOptException goe ) {

	    System.err.println( goe.getMessage() );
	    // GetOptException comes from option parsing, so the usage text is shown with the error.
	    usage(msgCat);
	    maybeExit(1);

	} catch ( IOException ioe ) {
	    // Config file failures reach here after changeConfigFile has already printed its message,
	    // so nothing more is printed.
	    maybeExit(1);
	} catch ( Throwable t ) {
	    // Anything else, including unchecked exceptions rethrown by waitForThread, gets a full
	    // stack trace before the exit.
	    t.printStackTrace();
	    maybeExit(1);
	} // try/catch


    }  // main


    /**
     * usage
     */
    private static void usage (LocalizedMessages catmgr)
    {

	// The text goes to stderr through the catalog. Each call pairs a message key with inline
	// English text, and option letters are prefixed outside the catalog.
	System.err.println( catmgr.getMessage("pprosvcUsage",
			"usage:\tpprosvc [-d [-p patch-id[,patch-id,...]]] [-h]\n" +
			"\t[-i [-n] [-p patch-id[,patch-id,...]]] [-l]\n" +
			"\n" +
			"\tWhere:\n"));

	System.err.println("\t-d\t"+
			   catmgr.getMessage("usageDownloadAll","Downloads the patches that are required by this hos\n" +
					     "\t\tsystem"));
	System.err.println("\t-h\t" +
			   catmgr.getMessage("usageHelp","Displays command usage statement"));

	System.err.println("\t-i\t" +
			   catmgr.getMessage("usageInstallAll","Installs the patches from the designated download\n" +
					     "\t\tdirectory"));
	System.err.println("\t-l\t" +
			   catmgr.getMessage("usageListPatches",
					     "Analyzes the host system to generate a list of required\n" +
					     "\t\tpatches"));
	System.err.println("\t-n\t" +
			   catmgr.getMessage("usageNonInteractive",
			   "Runs Patch Manager in non-interactive mode"));
	System.err.println("\t-p\t" +
			   catmgr.getMessage("usagePatchID",
					     "Specifies the particular patches on which to operate"));

    } // usage

    /**
     * Every later model call depends on this having run; main calls it once, after -R and -C and
     * before any host or patch operation.
     */
    private void instantiateModel() throws PatchProException {
	PatchProAccessor accessor;

	accessor = new PatchProAccessor();
	model  = accessor.getPatchPro();

    }

    /**
     *  initializeHost()
     */
    private void initializeHost ()
    {
	// Used only on the -s path, so printXMLPatchListSet has a host even when setInstallHost never
	// ran.
	this.primaryHost = model.getHost();

    } // initializeHost



    /**
     *  displayPatchList
     */
    public PatchList displayPatchList ()
	throws PatchProException
    {
	// Assessment runs between prepForThread and waitForThread, so getNeededPatches reads the
	// finished result. The returned list is not used by main.
	PatchList patchList = null;

	System.out.println( msgcat.getMessage( "assessNeededPatches", "Assessing patches needed for your system...") );

	prepForThread();
	model.assessNeededPatches();
	waitForThread();

	patchList = model.getNeededPatches();

	System.out.println( msgcat.getMessage( "getNeededPatches", "Retrieved patch list...") );

	if ( patchList.size() > 0 )
	    printPatchList(patchList);
	else
	    System.out.println( msgcat.getMessage( "noPatches", "No patches required."));

	return patchList;

    } // displayPatchList


    /**
     *  printPatchList
     */
    public void printPatchList ( PatchList patchList )
    {

	System.out.println( msgcat.getMessage( "reqPatches", "Required patches.") );

	// The summary line appears once before the entries, and the per-entry errors follow each patch
	// line on stderr.
	if ( patchList.hasAnyErrors() ) {
	    System.out.println( msgcat.getMessage( "errorsFound", "Errors were found.") );
	}

	for ( int idx = 0; idx < patchList.size(); idx++ ) {
	    try {
		// A lookup failure at one index prints an error and the loop continues with the next
		// index.
		Patch   patch = patchList.getPatchAt(idx);
		String patchID = patch.getPatchID().getPatchID();
		String synopsis = patch.getPatchInfo().getSynopsis();
		System.out.println( patchID + " " + synopsis );
		if ( patchList.hasErrorAt(idx) ) {
		    System.err.println( "    Error: " +
		      patchList.getErrorAt(idx) );
		}

            } catch (NoSuchPatchException nspe) {
		System.err.println( "Error: The patch list contains a non-existing patch." );
	    } // try/catch

	} // for

    } // printPatchList

    /**
     * displayPatchMetaData
     */
    public PatchList displayPatchMetaData()
	throws PatchProException
    {
	// Unlike displayPatchList, no progress messages are printed, so stdout holds only the
	// key=value lines from convertPatchList.
	PatchList patchList = null;

	prepForThread();
	model.assessNeededPatches();
	waitForThread();

	patchList = model.getNeededPatches();

	Vector metaData = convertPatchList( patchList );

	for (Enumeration e=metaData.elements(); e.hasMoreElements(); ) {
	    String line = (String)(e.nextElement());
	    System.out.println(line);
	}

	return patchList;

    } // displayPatchMetaData()

    /**
     * convertPatchList
     */
    public static Vector convertPatchList ( PatchList patchList )
	throws PatchProException
    {
	// For each patch, up to nine lines are added in a fixed order; null fields are skipped by
	// addData. For example, patch X with synopsis s and nothing else set yields "X.id=X" and
	// "X.syn=s". There is no per-entry catch, so a failed lookup ends the whole conversion.
	Vector metaData = new Vector();

	for ( int idx = 0; idx < patchList.size(); idx++ ) {
	    Patch patch = patchList.getPatchAt(idx);
	    String patchID = patch.getPatchID().getPatchID();
	    PatchInfo info = patch.getPatchInfo();
	    addData( metaData, patchID, "id", patchID );
	    addData( metaData, patchID, "syn", info.getSynopsis());
	    addData( metaData, patchID, "obs", info.getObsoletes());
	    addData( metaData, patchID, "req", info.getRequires());
	    addData( metaData, patchID, "inc", info.getIncompat());
	    addData( metaData, patchID, "obsc", info.getObsolesces());
	    addData( metaData, patchID, "prf", info.getPrefers());
	    addData( metaData, patchID, "props", translateProps( info ));
	    addData( metaData, patchID, "real", translateReal( info ));
	}

	return(metaData);

    } // convertPatchList()


    /**
     * addData
     * @param vec Receives an entry of the form patchID.tag=value
     * when value is not null.
     */
    private static void addData ( Vector vec, String patchID,
				  String tag, String value )
    {
	// Example: patchID "X", tag "req", value "Y" adds "X.req=Y"; a null value adds nothing.
	if (null != value) {
	    String prop = patchID + "." + tag + "=" + value;
	    vec.add( prop );
	}
    }

    /**
     * translateReal
     */
    private static String translateReal ( PatchInfo info )
	throws PatchProException
    {
	// Each realization string is appended after a space, and substring(1) drops the leading one.
	// For example, realizations a and b give " a b" and then "a b"; with none the result is null,
	// so no "real" line is written.
	Enumeration e = info.getRealizations();
	StringBuffer real = new StringBuffer();
	while (e.hasMoreElements()) {
	    Realization r = (Realization)(e.nextElement());
	    String rs = r.getRealizationString();
	    real.append(" ").append(rs);
	}
	String ret = null;
	if (real.length() > 0) {
	    ret = real.substring(1);
	}
	return ret;
    }

    /**
     * translateProps
     */
    private static String translateProps ( PatchInfo info )
	throws PatchProException
    {
	// Flags are added in this fixed order, each after a space, and the first space is trimmed as
	// in translateReal; with no flags set, the result is null.
	PatchProperties pprops = info.getProperties();
	StringBuffer properties = new StringBuffer();

	if (pprops.isDiscontinued())
	    properties.append(" discontinued");

	if (pprops.isClientroot())
	    properties.append(" clientroot");

	if (pprops.isClientusr())
	    properties.append(" clientusr");

	if (pprops.isInteractive())
	    properties.append(" interactive");

	if (pprops.isNonstandard())
	    properties.append(" nonstandard");

	if (pprops.isSingleuser())
	    properties.append(" singleuser");

	if (pprops.isObsolete())
	    properties.append(" obsolete");

	if (pprops.isNoncontract())
	    properties.append(" noncontract");

	if (pprops.isRebootimmediate())
	    properties.append(" rebootimmediate");

	if (pprops.isRebootafter())
	    properties.append(" rebootafter");

	if (pprops.isReconfigimmediate())
	    properties.append(" reconfigimmediate");

	if (pprops.isReconfigafter())
	    properties.append(" reconfigafter");

	String ret = null;
	if (properties.length() > 0) {
	    ret = properties.substring(1);
	}
	return ret;
    }


    /**
     * getAllPropsWithTag
     */
    public static Vector getAllPropsWithTag ( Vector propList, String tag )
    {
	// Reverses the addData format: the key is the text before the first '=', and it must end in
	// "." plus the tag. For example, tag "syn" on "X.syn=a=b" returns "a=b". An entry without '='
	// makes substring(0, -1) throw.
	String ending = "." + tag;
	Vector tagList = new Vector();
	for (Enumeration e = propList.elements(); e.hasMoreElements(); ) {
	    String next = (String)(e.nextElement());
	    int index = next.indexOf('=');
	    String nextTag = next.substring(0,index);
	    if (nextTag.endsWith(ending)) {
		tagList.add(next.substring(index+1));
	    }
	}

	return tagList;

    } // getAllPropsWithTag


    /**
     *  downloadAllPatches
     */
    public void downloadAllPatches ( )
	throws PatchProException
    {

	// The early return when nothing is needed means downloadPatches is never called for an empty
	// list.
	PatchList patchList = null;
	PatchList unavailablePatches = null;

	System.out.println( msgcat.getMessage( "assessNeededPatches", "Assessing patches needed for your system...") );

	prepForThread();
	model.assessNeededPatches();
	waitForThread();

	patchList = model.getNeededPatches();

	System.out.println( msgcat.getMessage( "getNeededPatches", "Retrieved patch list...") );

	if ( patchList.size() > 0 ) {
	    System.out.println( msgcat.getMessage( "downloadingPatches","Downloading patches to") +
				" " + properties.getProperty( "patchpro.download.directory" ) + "...");
	} else {
	    System.out.println( msgcat.getMessage( "noPatches", "No patches required."));
	    return;
	}

	prepForThread();
	model.downloadPatches();
	waitForThread();

        // Each patch the model could not supply is shown by its error text; a failed index lookup
        // is wrapped in a PatchProException and ends the listing.
        unavailablePatches = model.getUnavailablePatches();
	if ( ( unavailablePatches != null ) &&
	     ( unavailablePatches.size() != 0 ) ) {

	    System.out.println( msgcat.getMessage( "downloaded_not",
		"The following patches were not downloaded:"));
	    for ( int i=0; i < unavailablePatches.size(); i++ ) {

		IPatch patch;
		try {
		    patch = (IPatch)unavailablePatches.getPatchAt(i);
		} catch (NoSuchPatchException e) {
		    throw new PatchProException(e);
		}
		if ( patch != null )
		    System.out.println("\t" + patch.getError() );
	    } // for

	} // if

    } // downloadAllPatches


    /**
     * setInstallHost
     */
    public boolean setInstallHost ( String address )
	throws PatchProException
    {
	boolean      rc             = true;
	ReadOnlyHost iter           = null;

	// analyze host    
	if (hostIsAnalyzed == false) {
	    prepForThread();
	    model.analyzeHost();
	    waitForThread();
	    hostIsAnalyzed = true;
	} // if

	this.primaryHost = model.getHost();

	// validate address
	if (address == null) {
	    // A null address means the primary host's own address, which is also written to the static
	    // targetHostStr.
	    address  = this.targetHostStr = this.primaryHost.getAddress();
	} // if

	// put primary&associates into a working list
	Vector            hostList = null;
	// The count is only a capacity hint; the list is filled from the enumeration below.
	int               associateCount  = this.primaryHost.getAssociateCount() + 1;
	Enumeration       associateList = this.primaryHost.getAssociates();

	hostList = new Vector( associateCount );
	hostList.add( this.primaryHost );
	while (associateList.hasMoreElements() == true) {
	    iter = (ReadOnlyHost) associateList.nextElement();
	    hostList.add( iter );
	}

	// set the correct installation host
	if ( validateIP(address) ) {

	    // remove the default install host
	    if (this.primaryHost.isAddress(address) ) {
		hostList.remove( this.primaryHost );
	    } // if

	    // The first enumeration was used up while filling the list, so a fresh one is fetched for
	    // the removal pass.
	    associateList = this.primaryHost.getAssociates();

	    // remove from the list the associate installation host;
	    while (associateList.hasMoreElements() == true) {
		iter = (ReadOnlyHost) associateList.nextElement();
		if (iter.isAddress(address) == true) {
		    hostList.remove(iter);
		} // if
	    } // while

	    // every host left in the list is ignored
	    Enumeration hosts = hostList.elements();
	    while (hosts.hasMoreElements() == true) {
		iter = (ReadOnlyHost)hosts.nextElement();
		SessionData sessiondata = iter.getSessionData();
		sessiondata.setIgnoreStatus( true );
	    } // while

	} else {
	    // exit with problem occurred
	    hostList.clear();
	    // An invalid address returns false without marking any host as ignored.
	    rc = false;
	} // if/else

	return rc;
    } // setInstallHost


    /**
     * validateIP
     */
    private boolean validateIP ( String ip )
    {

	boolean rc       = false;
	int     numIP    = 0;

	StringTokenizer tokenIP = new StringTokenizer( ip, ".");

	if ( tokenIP.countTokens() == 4 ) {

	    while ( tokenIP.hasMoreTokens() ) {
		String octet = tokenIP.nextToken();
		Integer octetInt = new Integer(octet);

		if ( (octetInt.compareTo( new Integer(0) ) >= 0) &&
		     (octetInt.compareTo( new Integer(255) ) <= 0) ) {

		    numIP++;

		} else {
		    System.out.println( msgcat.getMessage( "invalidIPAddress", "An invalid IP address is specified." ));
		    break;
		}

	    } // while

	    if (numIP == 4) rc = true;

	} else {
	    System.out.println( msgcat.getMessage( "invalidIPAddress", "An invalid IP address is specified." ));
	} // if/else

	return rc;
    } // validateIP


    /**
     * setSessionID
     */
    public void setSessionID ( String sessionDirectory, String resultsFile, int operation )
    {
	FileOutputStream fileOutput; // output stream
	PrintWriter      writer;    // output writer
	// The prefix is joined directly to the session ID. For example, -s abc with -l writes to
	// /var/tmp/pprosvc_abc/required_patches.xml.
	String           prefix = "/var/tmp/pprosvc_";
	/********************************************************************
	 * 
	 * put the results file into the session id directory
	 *    set up directory call the writeResultSet method
	 * 
	 ********************************************************************/

	properties.setProperty("patchpro.sessionid.directory.prefix",prefix);

	if (resultsFile == null || resultsFile.length() == 0) {
	    resultsFile = "results.xml";
	} // if

	String results = prefix + sessionDirectory + "/" + resultsFile;

	File sessionFile = new File(results);
	File parentDir = sessionFile.getParentFile();

	// create directory if it doesn't exist
	if (parentDir != null) {
	    if (!parentDir.exists()) {
	        // Missing parent directories are created so that the FileOutputStream below can open
	        // the file.
	        parentDir.mkdirs();
	    } // if
	} // if

	// create new file
	if (sessionFile.exists() == false) {
	    try {
	        sessionFile.createNewFile();
	    } catch (IOException ioe) {
	        System.err.println(ioe.getMessage());
	    } // try/catch
	} // if 

	try {

	    // Opening and writing failures are printed and the method returns normally, so main still
	    // exits with status 0.
	    fileOutput = new FileOutputStream(results);

	    writer = new java.io.PrintWriter(fileOutput);

	    primaryHost.printXMLPatchListSet( operation,
				      0, writer) ;


	    // Closing the writer flushes the XML to the file.
	    writer.close();

	} catch (FileNotFoundException fnfe) {
	    System.err.println(fnfe.getMessage());
	} catch (IOException ioe) {
	    System.err.println(ioe.getMessage());
	}

    } // setSessionID

    /**
     * True when the host itself, or any of its associates, is not ignored and has at least one
     * required patch; hosts ignored by setInstallHost therefore never cause a download.
     */
    private boolean patchesAreRequired(ReadOnlyHost host) {
	SessionData sessiondata;

	sessiondata = host.getSessionData();
	if ((sessiondata.getIgnoreStatus() == false) &&
	    (sessiondata.getPatchesRequired().size() > 0 )) {
	    return(true);
	}

	Enumeration associates = host.getAssociates();
	while (associates.hasMoreElements()) {
	    Host associate = (Host)(associates.nextElement());
	    // associate shouldn't be ignored
	    sessiondata = associate.getSessionData();
	    if ((sessiondata.getIgnoreStatus() == false) &&
		(sessiondata.getPatchesRequired().size() > 0)) {
		return(true);
	    } // if
	} // while

	return(false);
    } // patchesAreRequired
    
    /**
     * installPatches
     */
    public void installPatches ()
	throws PatchProException
    {

	/*****************************************************************
	 * 
	 * 1) assess needed patches
	 * 2) verify if there are any patches to install
	 *    If yes, download patches
	 * 3) install patches
	 * 
	 ****************************************************************/
	
	System.out.println( msgcat.getMessage( "assessNeededPatches", "Assessing patches needed for your system...") );

	prepForThread();
	this.model.assessNeededPatches();
	waitForThread();

	System.out.println( msgcat.getMessage( "getNeededPatches", "Retrieved patch list...") );

	ReadOnlyHost host = this.model.getHost();
	String downloadDirectory = null;
	String installDirectory  = null;

	// The decision depends on ignore status and per-host required patches rather than the size of
	// the needed list, so the -o selection limits what is installed.
	if (patchesAreRequired(host) == true) {

	    downloadDirectory = properties.getProperty( "patchpro.download.directory" );
	    System.out.println( msgcat.getMessage( "downloadingPatches","Downloading patches to") +
				" " + downloadDirectory + "...");
      
	    prepForThread();
	    this.model.downloadPatches();
	    waitForThread();

	    // Install reads the same property as download, so patches are applied from the directory
	    // they were just downloaded to.
	    installDirectory = properties.getProperty( "patchpro.download.directory" );
	    System.out.println( msgcat.getMessage( "installingPatches", "Applying patches from") +
				" " + installDirectory + "...");

	    prepForThread();
	    this.model.installPatches();
	    waitForThread();


	} else {
	    System.out.println( msgcat.getMessage( "noPatches", "No patches required."));
	} // if/else

    } // installPatches

    /**
     * setRealizationsProvided
     */
    public boolean setRealizationsProvided ( String realizationList )
    {
	// Every token separated by commas or newlines must construct a Realization. The first failure
	// prints a message and returns false before the property is stored. "none" or null is stored
	// as an empty list, and rc never changes from true.
	boolean rc = true;
	String propertyName = "patchpro.realization.provided";
	
	/************************************************************
	 * 
	 * a missing list or "none" is stored as an empty list
	 * 
	 ***********************************************************/
	if (realizationList == null || realizationList.equals("none")) {
	    realizationList = "";
	}
	
	if (realizationList != "") {
	    StringTokenizer rlTokenizer = new StringTokenizer(realizationList,",\n");
	    while (rlTokenizer.hasMoreTokens()) {
	        String realization = rlTokenizer.nextToken();
	
	        try {
	            new Realization(realization);
	        } catch (NoSuchRealizationException nsre) {
	            System.out.println(msgcat.getMessage("noSuchRealization","Poorly formed realization."));
	            return false;
	        } // try/catch
	    } // while
	}
	
	properties.setProperty( propertyName, realizationList);
	
	return rc;
    } // setRealizationsProvided

    /**
     * Progress events are ignored; only done and failed events drive waitForThread.
     */
    public void patchproProgress ( PatchProEvent event ) {
    
    }

    /**
     * waitForThread sees this within one two-second poll.
     */
    public void patchproDone ( PatchProEvent event ) {
	    done = true;
    }

    /**
     * A failure does not set done, so waitForThread keeps polling until the done event arrives and
     * only then rethrows the stored problem. A later fatal failure replaces an earlier one, and an
     * event from another source is recorded as a RuntimeException.
     */
    public void patchproFailed ( PatchProEvent event ) {
    
	Object      source = event.getSource();
	if ( source instanceof PatchProModel )
        {
	    PatchProModel model = (PatchProModel)source;
	    Throwable pproException = model.getPatchProFailure();
 	   
	    if ( pproException instanceof NonFatalException )
            {
	        // report the exception, but don't fail
	        String message = pproException.getLocalizedMessage();

	        // This is an exception the model chucks under normal
	        // circumstances. Don't print it.
	        if ( !message.equals( "Received a Manipulable event." ))
		    System.err.println(message);

	    }
	    else
	    {
	        problem = pproException;  // Remember the latest problem 
                                            // encountered till now.
	    } // if/else
	} 
        else
        {   problem = new RuntimeException("Error: Event source is "
	        + source.getClass().getName() + ", not PatchProModel");
        }
    } // patchproFailed
    
    /**
     * setNoninteractive
     */
    public void setNoninteractive() {
	// Called only after the model has been created and only with -i.
	model.setInteractive(false);
    }

    // ---------------------------------------------------------------------
    /**
     * changeConfigFile
     * @param fileName of config file
     * @throws IOException if the file cannot be found ("No Such Config
     * File.") or cannot be read.
     */
    public void changeConfigFile( String fileName )
		throws IOException {

	// A relative name is resolved against the installation's config directory; for example
	// "my.conf" becomes that directory plus my.conf, while absolute paths are used as given.
	// Not-found is caught before the general IOException because it is a subclass, and it is
	// rethrown with a fixed message.
	File configFile = new File(fileName);

	try 
        {
	    if( !configFile.isAbsolute() )
		configFile = new File( instParms.getConfigDirectoryPath(), fileName);

	    /*
	     * Load the properties from the configuration file.
	     */
	    properties.load( new FileInputStream(configFile) );
	    
	} 
        catch ( FileNotFoundException e) 
        {
	    System.out.println(msgcat.getMessage("config.file.not.found",
        		"The specified configuration file could not be found."));
	    throw new IOException("No Such Config File.");

	} 
        catch ( IOException e) 
        {
	    System.out.println(msgcat.getMessage("config.file.not.readable",
		"The specified configuration file cannot be read."));
	    throw e;

	} // try/catch

    }

    //-----------------------------------------------------------------------

    private void prepForThread() {
	// The listener is registered and the state is reset before each model call, so a done flag or
	// failure left from the previous operation cannot end this wait early.
	model.addListener(this);
	done = false;
	problem = null;
    }

    /**
     * After done is set, the listener is removed so later operations start clean. The stored
     * problem is then rethrown by type: unchecked exceptions and Errors as they are, a
     * PatchProException as the checked type, and anything else wrapped in
     * PatchProRuntimeException.
     */
    private void waitForThread() throws PatchProException {
	// Poll until the model reports completion
	while (! done) {
	    
	    // 2 second nap, then check again
	    try {
                Thread.sleep( 2000 );
            } catch ( InterruptedException ie ) { 
        
            }
        }
	model.removeListener(this);

	if( problem == null )
	    return;

	// We cannot hope to recover, rethrow and hope it gets caught further out.
	if( problem instanceof RuntimeException )
	    throw (RuntimeException) problem;
	if( problem instanceof Error )
	    throw (Error) problem;
	
	if( problem instanceof PatchProException )
	    throw (PatchProException )problem;
	
	// Anything else is wrapped
	throw new PatchProRuntimeException("Unexpected throwable", problem);
    }
    
    // ---------------------------------------- System.exit() handler ----------------------------------------

    private static void maybeExit ( int status ) {
	if ( noExit ) {
	    System.out.println("System.exit(" + status + ")");
	} else {
	    System.exit(status);
	}
    }

    // ---------------------------------------- set properties with -C args ---------------------------------

    private void setProperties ( Vector propValueVec ) throws PatchProException {
	/*
	 * We get here if and only if the -C option has been given one or
	 * more times. Each element will be of the form
	 *   <name>=<value>    -or-
	 *   <name>            indicates read the value from stdin
	 */
	try {
	    String    name;
	    String   value;
	    int       eqsign;

	    for (Enumeration e = propValueVec.elements(); e.hasMoreElements(); ) {
		String nameValue = (String)(e.nextElement());
		// Splits at the first '=', so "a=b=c" sets a to "b=c" and "a=" sets a to an empty string.
		if ((eqsign = nameValue.indexOf('=')) >= 0) {
		    name      = nameValue.substring(0, eqsign);
		   value      = nameValue.substring(eqsign+1);
		} else {
		    name      = nameValue;
		    // The description is displayed before the value is read.
		    // This is to get "password" displayed before stdin
		    // is switched out of echo mode.
		    PropertyInfo pinfo = properties.getPropertyInfo(name);
		    if (TTY.isaTTY()) {
			System.err.print(pinfo.getDescription() + ": ");
			if (pinfo.getSecretFlag())
			    TTY.echoOff();
			value = readLine();
			if (pinfo.getSecretFlag()) {
			    TTY.echoOn();
			    System.err.println();
			}
		    } else {
			// Without a terminal no prompt is shown and the next input line is read directly.
			value = readLine();
		    }

		}
		properties.setProperty(name, value);
	    } // for

	} catch (PatchPropertyNotFoundException ppnfe) {
	    throw new PatchProException(ppnfe.getLocalizedMessage());
	} // try/catch
    } // setProperties()

    private String readLine() throws PatchProException {
	// A single reader is created once and reused, because a new BufferedReader for each -C prompt
	// could read ahead and lose lines meant for later prompts.
	if (stdin == null) {
	    stdin  = new BufferedReader(new InputStreamReader(System.in));
	}
	try {
	    return stdin.readLine();
	} catch (IOException ioe) {
	    throw new PatchProException(ioe);
	}
    } // readLine

} // PatchServices
