/*
 * Implements a command-line patch tool with five subcommands: add, download, analyze, remove and
 * update. main splits options that have their value attached, parses them with GetOpt under a
 * per-subcommand option string and checks them, then calls an instance method that drives the
 * PatchPro model. Each model request is asynchronous: the caller clears the shared volatile done
 * flag, issues the request, and sleeps in two-second steps until the patchproDone callback sets
 * it. problemSummary reports the exceptions the model collected and exits with status 2 if there
 * are any. Exit status is 0 for success or help, mostly 1 for bad options, and 2 for failures;
 * remove runs the system patchrm command through a shell instead of using the model.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.NoResultException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Registers itself as a PatchProListener so that the model's completion and failure callbacks can
 * release the polling loops in the request methods below.
 */
public final class SMPatchServices implements PatchProListener
{
    /**
     * Used when -d is absent: add and download take patches from the default directory, and add
     * and update also use the default sequester directory.
     */
    private static final String DEFAULT_PATCH_DIRECTORY = "/var/sadm/spool";
    private static final String DEFAULT_SEQUESTER_DIRECTORY =
			            "/var/sadm/spool/patchproSequester";

    /**
     * Size of the character buffer used to copy patchrm output in chunks; clearArray zeroes it to
     * this same length.
     */
    private static final int LINELENGTH = 200;
    /**
     * Option strings in the getopt style: a letter followed by a colon takes a value, which main
     * fetches with getOptionArg for d, i and x.
     */
    private static final String add_validArgs = "d:hi:x:";
    private static final String analyze_validArgs = "h";
    private static final String download_validArgs = "d:hi:x:";
    private static final String remove_validArgs = "hi:";
    private static final String update_validArgs = "d:h";

    /**
     * Set once in main to the local address text wrapped in double quotes, or to a quoted
     * placeholder if the lookup fails; the status messages print it.
     */
    private static String hostMachine = null;
    /**
     * Static and only ever added to, so the exceptions gathered by every problemSummary call in
     * this process stay in it.
     */
    private static Vector exceptionRepository = new Vector();

    private PatchPro model;
    private PatchList unavailablePatches = null;
    private PatchProProperties properties;
    private static LocalizedMessages msgcat;
    /**
     * Written by patchproDone on the model's side and polled by the requesting thread, which is
     * why it is volatile; each request must clear it before it starts.
     */
    volatile boolean done = false;
    /**
     * Set by patchproFailed and cleared before the download requests in downloadAllPatches and
     * installAllPatches.
     */
    boolean failed = false;
    private static boolean hasOutput;

    /**
     * Set by main for add and update to the patch directory plus "patchproSequester", and copied
     * into a property just before installPatches is called.
     */
    private static String sequesterDirectory=null;
    private static boolean debug=false;

    /**
     * Fills the static debug flag and message catalog, so an instance must be built before any
     * usage text or message is printed.
     */
    public SMPatchServices() {
	    properties = PatchProProperties.getInstance();
	    debug = properties.getProperty("patchpro.debug", "false").equals("true");
	    msgcat = new LocalizedMessages(properties.getLocale());
    }

    /**
     * Parses the subcommand in a[0] and its options, then dispatches. Most paths end with
     * System.exit; a request that returns normally reaches the final exit with status 0.
     */
    public static void main(String a[]) {
	SMPatchServices smPatchServices=null;
	String h=null;
	String dValue=null;
	String xValue=null;
	Process p=null;
        InputStreamReader f = null;
        InputStreamReader err = null;
	final char[] msgtext = new char[LINELENGTH];

	String[] runList = new String[4];

	Runtime rt=null;

	String Cmnd = null;
	String cmd ="";

        Vector patchInputRep = new Vector();
        Vector cmndLineInputVector = new Vector();
        Vector vpatchIds = null;

	int i=0;
	int cnt=0;
	int r=0;
	boolean dFlag=false;
	boolean iFlag=false;
	boolean xFlag=false;
	boolean hFlag=false;
	boolean Dup = false;

        try {
            // Built first because usageTool and every message below read the static msgcat, which
            // only the constructor sets.
            smPatchServices = new SMPatchServices();
            smPatchServices.instantiateModel();

        } catch (PatchProException e) {
            System.err.println(e.getLocalizedMessage());
            System.exit(1);
        }


	// No subcommand at all prints every usage block and fails; a lone -h prints the same text but
	// exits 0.
	if (a.length < 1) {
	    usageTool(msgcat);
	    System.exit(1);
	}

	if (a.length == 1 && a[0].equals("-h")) {
	    usageTool(msgcat);
	    System.exit(0);
	}

	// Everything after the subcommand is rebuilt into args by the loop below.
	Cmnd = a[0];
	String[] args = new String[a.length-1];

	// Splits an option glued to its value into two tokens, so "-i123456-01" becomes "-i" and
	// "123456-01"; a bare "-i" or any token not starting with a dash is copied unchanged.
	for (int j=0; j<a.length-1;) {
	        if ( a[j+1].substring(0, 1).equals("-")
                    && a[j+1].length() > 2 ) {
                    cmndLineInputVector.addElement(a[j+1].substring(0, 2));
                    cmndLineInputVector.addElement(a[j+1].substring(2));
		} else {
                    cmndLineInputVector.addElement(a[j+1]);
           }
	   j = j + 1;
       }

	args = new String[cmndLineInputVector.size()];

	for (int k =0; k< cmndLineInputVector.size(); k++) {
 	    args[k] = (String)cmndLineInputVector.elementAt(k);
	    if (debug){
	    	System.out.println("Option " + k + " : " + args[k]);
	    }
	}

	try {
		InetAddress.getLocalHost();
		hostMachine = "\""+InetAddress.getLocalHost()+"\"";
        } catch (java.net.UnknownHostException e) {
                hostMachine = "\"local host\"";
        } catch (SecurityException e) {
                hostMachine= "\"local host\"";
	}

		if(Cmnd.equals("add")) {

			try {

			    // Checked before option parsing because an empty args array would otherwise pass
			    // the count check below with cnt at 0.
			    if (args.length == 0 ) {
				System.out.println(msgcat.getMessage("missing_patch_id", "At least one patch must be specified for this request."));
				System.exit(1);
			    }

			    GetOpt opt = new GetOpt(args, smPatchServices.add_validArgs);

			    try {
		    		// cnt counts each token consumed: one for the option letter and one more for
		    		// its value. For "-i 123456-01 -d /tmp" the count ends at 4, equal to
		    		// args.length; any token GetOpt does not take as an option or value leaves cnt
		    		// short and is rejected after the loop.
		    		while ((i = opt.getNextOption()) != -1) {
		    		    cnt++;
			    		switch((char) i) {
                    		    case 'd':
				    		if (dFlag) {
				      			Dup = true;
				    		} else {
				      			dFlag = true;
				      			dValue = opt.getOptionArg();
				      			cnt++;
				    		}
				        	break;
                    		    case 'h':
                            		if (hFlag) {
				     			Dup = true;
				    		} else {
				      			hFlag = true;
				    		}
				        	break;
                    		    // Unlike d, h and x, a repeated -i is allowed: each further ID is
                    		    // appended unless it is already in patchInputRep, in which case a
                    		    // notice is printed; its value is counted either way.
                    		    case 'i':
				    		if (iFlag) {
				      			cmd = opt.getOptionArg();

				      			if (patchInputRep.contains(cmd)) {
                                            		    System.out.println(
                                            		    msgcat.getMessage("dup_patchids", "Ignoring duplicate patch ID") +
                                            		    " " + cmd);
                                        		} else {
								patchInputRep.addElement(cmd);
							}
                                        		cnt++;

				    		} else {
				      			iFlag = true;
			 	      			patchInputRep.addElement(opt.getOptionArg());
				      			cnt++;
				    		}
                            		    	break;
                    		    case 'x':
				    		if (xFlag) {
				      			Dup = true; 
				    		} else {
				      			xFlag = true;
				      			cmd = opt.getOptionArg();
				      			// The value must be "idlist=" followed by at least one character:
				      			// "idlist=/tmp/list" yields xValue "/tmp/list", while "idlist="
				      			// alone or any other text throws IllegalArgumentException, which
				      			// the handler below turns into usage output and exit 1.
				      			if (cmd.length() >=  8
					  			&& cmd.substring(0, 7).equals("idlist=")) {
					  		    	xValue = cmd.substring(7);
					  		    	cnt++;
				      			} else {
					  		    	throw new IllegalArgumentException(cmd);
				      			}
				    		}
				    		break;
				    	default:
                                    		System.err.println(
		                                    msgcat.getMessage("uncovered_GetOpt_error", "Invalid option or invalid syntax specification detected."));
		                                    System.exit(1);
		     	    		}
				}

			    // Checked in this order: duplicates fail with 1, then -h exits 0 with help, and
			    // only then is the token count compared, so "-h -h" is reported as a duplicate
			    // rather than as help.
			    if (Dup) {
				System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
				usageAdd(msgcat);
				System.exit(1);
			    }

			    if (hFlag == true) {
				usageAdd(msgcat);
				System.exit(0);
			    }

		            if  (!(cnt == args.length)) {
		        	System.err.println(msgcat.getMessage("invalid_option_detected",
				    "Unexpected option or option value detected."));
		        	usageAdd(msgcat);
		        	System.exit(1);
		            }

			    // With both -i and -x, the file would have taken precedence in the branch below,
			    // so the combination is refused here.
			    if (iFlag && xFlag) {
                		System.err.println(msgcat.getMessage("smpatch_mutex_optix", "Options i and x are mutually exclusive"));
				usageAdd(msgcat);
				System.exit(1);

            		    }

			    if (iFlag && debug) {
                        	for (i=0; i<patchInputRep.size(); i++) {
                            	    System.out.println("Patch to add via the -i options is " + patchInputRep.elementAt(i));
                        	}
                	    }
			    // Both overloads print each malformed ID and throw MalformedPatchException once
			    // the whole input has been checked. With only "-d dir", patchInputRep is empty, so
			    // addPatches gets an empty list and exits 2 once the accumulated list turns out to
			    // be empty.
			    if (xFlag) {
		    		vpatchIds = smPatchServices.createPatchList(xValue);
			    } else {
		    		vpatchIds = smPatchServices.createPatchList(patchInputRep);
			    }

            		    if(!dFlag){
                                dValue=DEFAULT_PATCH_DIRECTORY;
                            	sequesterDirectory=DEFAULT_SEQUESTER_DIRECTORY;
                            } else {
                                // With "-d /tmp/p" and a "/" separator, the sequester directory
                                // becomes "/tmp/p/patchproSequester".
                                sequesterDirectory=dValue+ System.getProperty("file.separator")+"patchproSequester";
                            }

                            if (debug) {
                            	System.out.println("Effective patch directory is " + dValue);
                            }

			    // addPatches reports its own failures and exits 2; a normal return falls through
			    // to the exit 0 at the end of main.
			    smPatchServices.addPatches(vpatchIds, new File(dValue));
			    } catch (IllegalArgumentException e) {
				System.err.println(msgcat.getMessage("illegal_argument_detected", "Illegal Argument detected") + ": " + e.getMessage());
				usageAdd(msgcat);
				System.exit(1);
			    } catch (FileNotFoundException e) {
                            	System.err.println(msgcat.getMessage("patchlist_file_not_found", "Specified patch list file was not found."));
                            	System.exit(2);
			    } catch (IOException e) {
                            	System.err.println(msgcat.getMessage("err_processing_patch_file", "Error detected while processing patch list file") + ": " + e.getMessage());
                            	System.exit(2);
			    } catch (MalformedPatchException e) {
                            	// Exits with no message because createPatchList has already
                            	// printed each rejected ID.
                            	System.exit(2);
			    } catch (Exception e) {
                            	System.err.println(e.getMessage());
                            	System.exit(2);
			    }
			} catch (Exception e) {
			    System.exit(2);
			}

		} else if(Cmnd.equals("download")) {
			try {
			    // Unlike add, an empty argument list is accepted here and leads to downloading
			    // every patch the host needs, through the check on xFlag and iFlag below.
			    GetOpt opt = new GetOpt(args, smPatchServices.download_validArgs);
			    try {
			      while ((i = opt.getNextOption()) != -1) {
			          cnt++;
                    		  switch((char) i) {
                        	    case 'd':
                            		if (dFlag) {
							Dup = true;
				    		} else {
				      			dFlag = true;
				      			dValue = opt.getOptionArg();
				      			cnt++;
				    		}
                            		      	break;
                        	    case 'h':
                            		if (hFlag) {
				      			Dup = true;
				    		} else {
				      			hFlag = true;
				    		}
                            		    	break;
                        	    case 'i':
                            		if (iFlag) {
				      			cmd = opt.getOptionArg();

				      			if (patchInputRep.contains(cmd)) {
					  		    	System.out.println(
					          			msgcat.getMessage("dup_patchids", "Ignoring duplicate patchID") +
					          			" " + cmd);
                                        		} else {
								patchInputRep.addElement(cmd);
							}
				      			cnt++;

				    		} else {
				      			iFlag = true;
			 	      			patchInputRep.addElement(opt.getOptionArg());
				      			cnt++;
				    		}
                                	    	break;
                        	    case 'x':
                            		if (xFlag) {
				      			Dup = true;
				    		} else {
				      			xFlag = true;
				      			cmd = opt.getOptionArg();
				      			if (cmd.length() >=  8
					  			&& cmd.substring(0, 7).equals("idlist=")) {
					  		    	xValue = cmd.substring(7);
					  		    	cnt++;
				      			} else {
					  		    	throw new IllegalArgumentException(cmd);
				      			}
				    		}
                            		break;
				    default:
                                    	System.err.println(
                                    	    msgcat.getMessage("uncovered_GetOpt_error", "Invalid option or invalid syntax specification detected."));
                                    System.exit(1);
		     	    	  }
			      }

			    if (Dup) {
				System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
				usageDownload(msgcat);
				System.exit(1);
			    }

			    if (hFlag == true) {
				usageDownload(msgcat);
				System.exit(0);
			    }

		            if  (!(cnt == args.length)) {
		        	System.err.println(msgcat.getMessage("invalid_option_detected",
				    "Unexpected option or option value detected."));
				usageDownload(msgcat);
		        	System.exit(1);
		            }

			    if (iFlag && xFlag) {
                		System.err.println(msgcat.getMessage("smpatch_mutex_optix", "Options i and x are mutually exclusive"));
				usageDownload(msgcat);
				System.exit(1);

            		    }

			    if (iFlag && debug) {
                        	for (i=0; i<patchInputRep.size(); i++) {
                            	    System.out.println("Patch to download via the -i options is " + patchInputRep.elementAt(i));
                        	}
                	    }

			    if (xFlag) {
		    		vpatchIds = smPatchServices.createPatchList(xValue);
			    } else {
		    		vpatchIds = smPatchServices.createPatchList(patchInputRep);
			    }

                            // No sequester directory is set, since download never calls
                            // installPatches.
                            if(!dFlag){
                                dValue=DEFAULT_PATCH_DIRECTORY;
                            }

		            // Neither -i nor -x: the needed patches are assessed and all of them
		            // downloaded, and the per-ID path below is skipped.
		            if (!xFlag && !iFlag) {
		        	smPatchServices.downloadAllPatches(new File(dValue));
		        	System.exit(0);
                            }

			    // Echoes the validated IDs before the request; the list that is actually
			    // downloaded may differ after dependencies are resolved in downloadPatches.
			    System.out.println(msgcat.getMessage("requested_patches", "Requested patches:"));
			    System.out.println("");

                	    for (i=0; i<vpatchIds.size(); i++) {
                            	System.out.println("    " + vpatchIds.elementAt(i));
                            }

                            System.out.println("");

			    smPatchServices.downloadPatches(vpatchIds, new File(dValue));
			    } catch (IllegalArgumentException e) {
				System.err.println(msgcat.getMessage("illegal_argument_detected", "Illegal Argument detected") + ": " + e.getMessage());
				usageDownload(msgcat);
				System.exit(1);
			    } catch (FileNotFoundException e) {
                            	System.err.println(msgcat.getMessage("patchlist_file_not_found", "Specified patch list file was not found."));
                            	System.exit(2);
			    } catch (IOException e) {
                            	System.err.println(msgcat.getMessage("err_processing_patch_file", "Error detected while processing patch list file") + ": " + e.getMessage());
                            	System.exit(2);
			    } catch (MalformedPatchException e) {
                            	System.exit(2);
			    } catch (Exception e) {
                            	System.err.println(e.getMessage());
                            	System.exit(2);
			    }

			} catch (Exception e) {
			    // This outer handler exits 1, whereas the matching handlers for the other
			    // subcommands exit 2.
			    System.exit(1);
			}


		} else if(Cmnd.equals("analyze")) {

		    try {

			// With no arguments analyze lists the needed patches; when arguments are given only -h
			// is accepted, so the assessment runs only in the no-argument form.
			if (args.length == 0) {
				smPatchServices.displayPatchList(); 
				System.exit(0);
			}

			GetOpt opt = new GetOpt(args, smPatchServices.analyze_validArgs);

			try {
			    while ((i = opt.getNextOption()) != -1) {
			        cnt++;
		    		switch((char) i) {
                    		    case 'h':
                    		    	// -h adds 2 to cnt although it is a single token; the help
                    		    	// exit below comes before the count check, so the extra count
                    		    	// is never compared.
                    		    	cnt++;
                            	    	if (hFlag) {
                                		Dup = true;
                            		} else {
                                		hFlag = true;
                            		}
                            			break;
				    default:
                                    	System.err.println(
                                    	msgcat.getMessage("uncovered_GetOpt_error", "Invalid option or invalid syntax specification detected."));
                                    System.exit(1);
		     	    	}
			    }

			if (Dup) {
			    System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
			    usageAnalyze(msgcat);
	                    System.exit(1);

			}

			if (hFlag == true) {
			    usageAnalyze(msgcat);
			    System.exit(0);
			}

		            if  (!(cnt == args.length)) {
		        	System.err.println(msgcat.getMessage("invalid_option_detected",
				    "Unexpected option or option value detected."));
			   	usageAnalyze(msgcat);
		        	System.exit(1);
		            }
			} catch (IllegalArgumentException e) {
                            System.err.println(msgcat.getMessage("illegal_argument_detected", "Illegal Argument detected") + ": " + e.getMessage());
                            usageAnalyze(msgcat);
                            System.exit(1);
			} catch (Exception e) {
                            System.err.println(e.getMessage());
                            System.exit(2);
			}

		    } catch (Exception e) {
			System.exit(2);
		    }


		} else if(Cmnd.equals("remove")) {

		    try {

			// remove takes exactly one patch ID through -i; a second -i is treated as a duplicate
			// option.
			if (args.length == 0 ) {
			    System.out.println(msgcat.getMessage("missing_patch_id", "At least one patch must be specified for this request."));
			    System.exit(1);
			}

			GetOpt opt = new GetOpt(args, smPatchServices.remove_validArgs);

			try {

			    while ((i = opt.getNextOption()) != -1) {
			        cnt++;
	     	    	    	    switch((char) i) {
	                    	    case 'h':
	                    		cnt++;
	                    	    	if (hFlag) {
			      			Dup = true;
			    		    	} else {
			      			    hFlag = true;
			    		    	}
	        		    	    	break;
	                    	    case 'i':
				    	if (iFlag) {
			      		    Dup = true;
			    		} else {
			      		    iFlag = true;
			      		    h = opt.getOptionArg();
			      		    cnt++;
			    		}
	                    		break;
				    default:
             	 	     	        System.err.println(msgcat.getMessage("uncovered_GetOpt_error", "Invalid option or invalid syntax specification detected."));
                                        System.exit(1);
				    }
			    }

			if (Dup) {
			    System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
			    usageRemove(msgcat);
			    System.exit(1);
			}

			if (hFlag == true) {
                            usageRemove(msgcat);
                            System.exit(0);
			}

		        if  (!(cnt == args.length)) {
		            System.err.println(msgcat.getMessage("invalid_option_detected",
			        "Unexpected option or option value detected."));
		            usageRemove(msgcat);
		            System.exit(1);
		        }

			// h holds the -i value; the same six-digit, dash, two-digit check used for add and
			// download is applied before anything is run.
			if (!smPatchServices.isValidPatch(h)) {
			    System.err.println(h + " " + msgcat.getMessage("err_patchid", "is an invalid patch. Please specify patch in XXXXXX-YY format where X and Y are numbers."));
                            System.exit(1);
			}

			System.out.println(msgcat.getMessage("machine_name", "On machine") + " " + hostMachine +" ...\n");

			System.out.println(msgcat.getMessage("remove_patch", "Removing patch") + " " + h);
			// The command array is passed to exec as is, so no shell splits it; /bin/sh receives
			// -c, the script text and then the ID as its own argument.
			rt = Runtime.getRuntime();
			runList[0] = "/bin/sh";
			runList[1] = "-c";
			// the patch ID reaches the shell as $0, never as part of the command text
			runList[2] = "/usr/sbin/patchrm \"$0\"";
			runList[3] = h;

			p = rt.exec(runList);

			// The exit status is collected below, once both streams have been read to the end.

			f = new InputStreamReader(p.getInputStream());    
        		err = new InputStreamReader(p.getErrorStream());
        		int blen = 0;
			try {
				hasOutput = false;
				// stdout and then stderr are each read to the end, so the loop body runs once; a
				// read that throws is reported and ends it.
				do {
					try {
		        		 	// Zeroed before the first read and after each chunk so that leftover
		        		 	// characters from a longer earlier read are not carried into a later
		        		 	// one.
		        		 	smPatchServices.clearArray(msgtext, LINELENGTH);

                   				// Copies stdout to this process's stdout in chunks of up to
                   				// LINELENGTH characters, printing only the blen characters
                   				// actually read, until the reader returns -1 at end of stream.
                   				for (int y = 0; (blen = f.read(msgtext, 0, LINELENGTH)) != -1; y++) {
                       		    			hasOutput = true;
                       		    			for (int j = 0; j < blen; j++) {
                           			    		System.out.print(msgtext[j]);
                           		    		}
							smPatchServices.clearArray(msgtext, LINELENGTH);
                   				}

                   				// The same chunked copy for the child's stderr, which is echoed to
                   				// this process's stderr.
                   				for (int y = 0; (blen = err.read(msgtext, 0, LINELENGTH)) != -1; y++) {
                       		    			hasOutput = true;
                       		    			for (int j = 0; j < blen; j++) {
                           			    		System.err.print(msgtext[j]);
                           		    		}
							smPatchServices.clearArray(msgtext, LINELENGTH);
                   				}
				
					} catch (IOException ex) {
                    			    	// A failed read is reported on stdout and ends copying;
                    			    	// the streams are still closed in the finally block and
                    			    	// the exit status is still collected.
                    			    	hasOutput = true;
                       		    	    	System.out.println(
                          		    	    "smpatch: IOException " + ex + " thrown by out/err read.");
                			} 
        			} while (false);
			} catch (Exception ex){
    				System.err.println("smpatch: Failed to read output in reader thread.");
    				ex.printStackTrace();
			} finally {
				// Closing both readers here, before waitFor, releases the pipe streams whether or
				// not copying finished.
				f.close();                
				err.close();
				f = null;               
				err = null;
			}

			r = p.waitFor();

			// A positive status from patchrm becomes exit 2; zero falls out of this branch to the
			// final exit 0 of main.
			if (r > 0 ) {
			    if (debug) {
			        System.out.println(runList[0] + runList[1] + runList[2] + " completed with cc=" + r);
			    }
			    System.exit(2);
	                }
			} catch (IllegalArgumentException e) {
			    System.err.println(msgcat.getMessage("illegal_argument_detected", "Illegal Argument detected") + ": " + e.getMessage());
			    usageRemove(msgcat);
			    System.exit(1);
			} catch (Exception e) {
			    System.err.println(e.getMessage());
			    System.exit(2);
			}

		    } catch (Exception e) {
			System.exit(2);
		    }


		} else if(Cmnd.equals("update")) {

		    try {
			    GetOpt opt = new GetOpt(args, smPatchServices.update_validArgs);

			    try {
			    	while ((i = opt.getNextOption()) != -1) {
			    	    cnt++;
			    	    switch((char) i) {
			    		case 'd':
				    	    if (dFlag) {
				      			Dup = true;
				    	    } else {
				      			dFlag = true;
				      			dValue = opt.getOptionArg();
				      			cnt++;
				    	    }
					    break;
			    		case 'h':
					    cnt++;
                            		    if (hFlag) {
				      			Dup = true;
				    		    } else {
				      			hFlag = true;
				    		    }
					    break;
                        	default:
                                    System.err.println(
                                    msgcat.getMessage("uncovered_GetOpt_error", "Invalid option or invalid syntax specification detected."));
                                    System.exit(1);
		     	    	    }
			    	}

			    if (Dup) {
				System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
				usageUpdate(msgcat);
				System.exit(1);
			    }

                            if (hFlag == true) {
				usageUpdate(msgcat);
				System.exit(0);
			    }

                            // update both downloads and installs, so it sets the patch directory
                            // and the sequester directory just as add does.
                            if(!dFlag) {
				dValue=DEFAULT_PATCH_DIRECTORY;
				sequesterDirectory=DEFAULT_SEQUESTER_DIRECTORY;
			    } else {
				sequesterDirectory=dValue + System.getProperty("file.separator") + "patchproSequester";
			    }

		            // Here the count is compared after the directories are set; since they are
		            // only written to fields, the order has no effect on what is reported.
		            if  (!(cnt == args.length)) {
                                System.err.println(msgcat.getMessage("invalid_option_detected",
                                "Unexpected option or option value detected."));
				usageUpdate(msgcat);
                                System.exit(1);
			    }

				System.out.println(msgcat.getMessage("machine_name", "On machine") + " " + hostMachine +" ...\n");
                                // Passes the directory as a String; installAllPatches turns it
                                // into a File only when there are needed patches.
                                smPatchServices.installAllPatches(dValue);
			    } catch (IllegalArgumentException e) {
                                System.err.println(msgcat.getMessage("illegal_argument_detected",  "Illegal Argument detected") + ": " + e.getMessage());
                                usageUpdate(msgcat);
                                System.exit(1);
			    } catch (Exception e) {
                                System.err.println(e.getMessage());
                                System.exit(2);
			    }

		    } catch (Exception e) {
			System.exit(2);
		    }

		} else {
		    // Any first word other than the five subcommands prints the full usage text and exits
		    // 1.
		    System.err.println(msgcat.getMessage("unknown_subcommand", "Unknown subcommand was specified."));
		    usageTool(msgcat);
		    System.exit(1);
		}

		// Reached only by a request that returned normally, such as an add or download with no
		// problems or a successful remove.
		System.exit(0);

    }

    /**
     * Prints every subcommand's usage block in turn, all to stderr.
     */
    private static void usageTool(LocalizedMessages msgcat) {
    	usageAdd(msgcat);
    	usageAnalyze(msgcat);
    	usageDownload(msgcat);
    	usageRemove(msgcat);
    	usageUpdate(msgcat);
    }

    /**
     * Each usage line is looked up in the message catalog by key, with the English text used as
     * the fallback when the key is absent.
     */
    private static void usageAdd(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("usage_header", "Usage:"));
        System.err.println(msgcat.getMessage("smpatch_add_usage_1", "\tsmpatch add [-h] -i <patchid> [-i <patchid> ...] |<patchlist_file>  [-d <patchdir>] where:\n"));
        System.err.println(msgcat.getMessage("smpatch_add_usage_2", "\tadd\tSubcommand used to install the patches."));
        System.err.println(msgcat.getMessage("smpatch_add_usage_3", "\t-d <patchdir>\n\t\tUsed to specify the directory where patches are\n\t\texpected to be installed from.\n"));
        System.err.println(msgcat.getMessage("smpatch_add_usage_4", "\t-h\tUsed to display help info for the add subcommand.\n"));
	System.err.println(msgcat.getMessage("smpatch_add_usage_5", "\t-i <patchid>\n\t\tUsed to specify the id of the patch to install.\n\t\tOne or more patches can be specified using this\n\t\toption.\n"));
	System.err.println(msgcat.getMessage("smpatch_add_usage_6", "\t-x idlist=<patchlist_file>\n\t\tUsed to specify the path of the file that contains\n\t\ta list of patches to install."));
	System.err.println();
    }

    private static void usageAnalyze(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("usage_header", "Usage:"));
        System.err.println(msgcat.getMessage("smpatch_analyze_usage_1", "\tsmpatch analyze [-h] where:"));
        System.err.println(msgcat.getMessage("smpatch_analyze_usage_2", "\tanalyze\tSubcommand used to analyze a host and list\n\t\tneeded patches.\n"));
        System.err.println(msgcat.getMessage("smpatch_analyze_usage_3", "\t-h\tUsed to display help info for the analyze subcommand.\n"));
	System.err.println();
    }

    private static void usageDownload(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("usage_header", "Usage:"));
        System.err.println(msgcat.getMessage("smpatch_download_usage_1", "\tsmpatch download [-h] -i <patchid> [-i <patchid> ...] |\n\t\t-x idlist=<patchlist_file>  [-d <patchdir>] where:\n"));
        System.err.println(msgcat.getMessage("smpatch_download_usage_2", "\tdownload\tSubcommand used to download patches from SunSolve.\n"));
        System.err.println(msgcat.getMessage("smpatch_download_usage_3", "\t-d <patchdir>\n\t\tUsed to specify the directory where the patches\n\t\tfrom SunSolve are to be downloaded.\n"));
        System.err.println(msgcat.getMessage("smpatch_download_usage_4", "\t-h\tUsed to display help info for the download subcommand.\n"));
	System.err.println(msgcat.getMessage("smpatch_download_usage_5", "\t-i <patchid>\n\t\tUsed to specify the id of the patch to download.\n\t\tOne or more patches can be specified using this\n\t\toption.\n"));
	System.err.println(msgcat.getMessage("smpatch_download_usage_6", "\t-x idlist=<patchlist_file>\n\t\tUsed to specify the path of the file that contains\n\t\ta list of patches to download."));
	System.err.println();
    }

    private static void usageRemove(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("usage_header", "Usage:"));
        System.err.println(msgcat.getMessage("smpatch_remove_usage_1", "\tsmpatch remove -i patchid [-h] where:\n"));
        System.err.println(msgcat.getMessage("smpatch_remove_usage_2", "\tremove\tSubcommand used to remove a patch.\n"));
        System.err.println(msgcat.getMessage("smpatch_remove_usage_3", "\t-h\tUsed to display help info for the remove subcommand.\n"));
	System.err.println(msgcat.getMessage("smpatch_remove_usage_4", "\t-i <patchid>\n\t\tUsed to specify the id of the patch to remove."));
	System.err.println();
    }


    private static void usageUpdate(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("usage_header", "Usage:"));
        System.err.println(msgcat.getMessage("smpatch_update_usage_1", "\tsmpatch update [-d patchdir] [-h] where:\n"));
        System.err.println(msgcat.getMessage("smpatch_update_usage_2", "\tupdate\tSubcommand used to download and install required\n\t\tpatches for the local host.\n"));
        System.err.println(msgcat.getMessage("smpatch_update_usage_3", "\t-d <patchdir>\n\t\tUsed to specify the directory  where the patches\n\t\tfrom SunSolve which are required by the local host\n\t\tare to be downloaded and installed from.\n"));
        System.err.println(msgcat.getMessage("smpatch_update_usage_4", "\t-h\tUsed to display help info for the update subcommand.\n"));
	System.err.println();
    }

    /**
     * Must run before any request method, since they all use model; main calls it right after
     * construction and exits 1 on PatchProException.
     */
    private void instantiateModel() throws PatchProException {
        // obtain the PatchPro model through the accessor
        new PatchProAccessor();
        model = PatchProAccessor.getPatchPro();
        // smpatch installs under the install-only policy (see defineValidPatchTypes), which the
        // model applies, with the status mail, to non-interactive sessions
        model.setInteractive(false);
    }

    /**
     * Checks that dir holds "<patch ID>.jar" for every patch in the list; each missing file is
     * printed with its 1-based position and the scan continues, so all gaps are reported in one
     * pass.
     */
    public boolean areAccessible(PatchList patches, File dir){
	boolean accessible = true;

	Patch p = null;
	File tmpfile = null;
	String fileName=null;
	
	try{
		for(int z = 0; z < patches.size(); z++){
			p = (IPatch) patches.getPatchAt(z);
			// For dir "/var/sadm/spool" and patch 123456-01 this checks
			// "/var/sadm/spool/123456-01.jar".
			fileName = dir + System.getProperty("file.separator") + 
				   p.getPatchID().getPatchID()  + ".jar";
			tmpfile = new File(fileName); 
	    		if(!(tmpfile.exists())){
				System.err.println(
					"(" + (z+1) + ") " +
					msgcat.getMessage("err_patch_missing", "Patch not found:") +
					" " + p.getPatchID().getPatchID());
				accessible = false;
	    		}
            		p = null;
            		fileName = null;
            		tmpfile = null;
		}
	} catch (NoSuchPatchException nsp) {
		// A position that the list cannot resolve stops the scan and counts as not accessible.
		System.err.println("Error: Invalid patch list detected");
		accessible = false;
	}

	return accessible;

    }

    /**
     * Builds the dependency closure for the requested IDs, reports which requested IDs were
     * dropped and which were added, checks the patch types against policy and that each patch file
     * is present in dir, then installs and summarizes problems.
     */
    public void addPatches(Vector pIds, File dir) {
        try {
	    System.out.println(msgcat.getMessage("machine_name", "On machine") + " " + hostMachine +" ...\n");
	    // Each model request is asynchronous; done is cleared before each request and set only
	    // by patchproDone, and this thread polls it every 2 seconds. The database is built for
	    // the abbreviated host once it is set, since the model keeps it in that host's session.
	    model.addListener(this);
	    done = false;
	    model.generateAbbreviatedHost();
	    while(!done){
	    	Thread.sleep(2000);
	    }

	    // The abbreviated host is only available after generateAbbreviatedHost has completed,
	    // which is why the wait above comes before this read.
	    ReadOnlyHost abbreviatedHost = model.getAbbreviatedHost();
	    model.setHost(abbreviatedHost);

	    done = false;
	    model.initializeDatabase();
	    while(!done){
	        Thread.sleep(2000);
	    }

	    // Obtained only after initializeDatabase completes, since the closure lookups below depend
	    // on the database.
	    PatchAccumulator accumulator = model.getPatchAccumulator();

	    PatchList unfilteredList = new PatchListImpl();

            for(int j=0; j < pIds.size(); j++){
		if (debug) {
                   System.out.println("Accumulating patches for " + pIds.elementAt(j));
                }
           	// Each pass replaces unfilteredList with the list the accumulator returns for that ID,
           	// so the steps below work on the list from the final call.
           	unfilteredList =
               	accumulator.getPatchClosure(new PatchID((String)pIds.elementAt(j)));

		if (debug) {
               	   System.out.println("The Total number of patches that were acculmulated so far is " + unfilteredList.size());

               	   for (int i = 0; i < unfilteredList.size(); i++){
                    	System.out.println(((IPatch)unfilteredList.getPatchAt(i)).getPatchID().getPatchID());
               	   }

               	   System.out.println(" -- " );
                }
	    }
		
	    System.out.println("");

	    Vector md = new Vector();
	    String t = null;
	    boolean match = false;

	    // Collects requested IDs that are absent from the resolved list, by comparing the ID
	    // strings; for request {A, B} and list {A, C}, B is reported as already installed or
	    // replaced.
	    for (int t5 = 0; t5 < pIds.size(); t5++) {

        	match = false;
        	t = (String)pIds.elementAt(t5);

              	for(int b = 0; b < unfilteredList.size(); b++) {

                    if (t.equals(unfilteredList.getPatchAt(b).getPatchID().getPatchID()))
                    {
                        match = true;
			break; 
			} 
                }

		if (!match) {
		     md.addElement(t);
		}

	    }

	    if (md.size() > 0) {

		System.out.println("\n" + msgcat.getMessage("download_excluded", "The following patch(es) are already installed or replaced by another patch:"));

		for (int t3 = 0; t3<md.size(); t3++) {
		    System.out.println("    " + md.elementAt(t3));
		}

		System.out.println("");
	    }

	    // An empty resolved list means there is nothing to install, so the method exits 2 before
	    // any policy or file check.
	    if(unfilteredList.size() == 0) {
               System.exit(2);
            }

	    // The reverse comparison: IDs in the list that were not requested. For request {A} and
	    // list {A, C}, C is reported as added for dependencies.
	    Vector n = new Vector();

	    for (int z = 0; z < unfilteredList.size(); z++) {
		String id = unfilteredList.getPatchAt(z).getPatchID().getPatchID();

	    	if (!pIds.contains(id)) {
		    n.addElement(id);
	    	}
	    }

	    if (n.size() > 0) {

	    	System.out.println("\n" + msgcat.getMessage("download_added", "The following patches were added due to patch dependencies:"));

	    	for (int w = 0; w<n.size(); w++) {
		    System.out.println("    " + n.elementAt(w));
		}

            	System.out.println("");
            }

	    // Reports patch types outside the install policy and stores the policy in a property; it
	    // does not stop the install itself.
	    defineValidPatchTypes(unfilteredList);

	    // Every patch file, including those added for dependencies, must already be in dir; a
	    // single missing file exits 2 before installPatches is called.
	    if(!areAccessible(unfilteredList, dir)){
		System.err.println(msgcat.getMessage("patches_not_found", "One or more patches could not be found."));
		System.exit(2);
            }

	    // Both properties are set before installPatches so the model sees the tool's request flag
	    // and the sequester directory chosen in main.
	    properties.setProperty("smpatch.request", "true");
	    properties.setProperty("patchpro.patch.sequester.directory", sequesterDirectory);
	    done = false;
	    model.installPatches(unfilteredList, dir);

	    while(!done){
	    	Thread.sleep(2000);
	    	if(debug) {
			System.out.print(".");
		}
	    }

	    // Exits 2 if the model recorded any exceptions; otherwise add returns and main exits 0.
	    problemSummary();

        } catch (NoSuchPatchException e) {
		// Raised when a list position cannot be resolved while IDs are compared; the message is
		// printed and the process exits 2.
		System.err.println(e.getMessage());
		System.exit(2);
        } catch (Exception e) {
	    	System.err.println(e.getMessage());
	    	e.printStackTrace();
	    	System.exit(2);
	}
    }

    /**
     * Resolves and reports the dependency closure exactly as addPatches does, then downloads the
     * whole list into dir and reports which patches could not be downloaded.
     */
    public void downloadPatches(Vector pIds, File dir) {
       try {
	    System.out.println(msgcat.getMessage("download_patches", "Downloading the requested patches"));
	    model.addListener(this);
	    done = false;
	    model.generateAbbreviatedHost();
	    while(!done){
	    	Thread.sleep(2000);
	    }

	    ReadOnlyHost abbreviatedHost = model.getAbbreviatedHost();
	    model.setHost(abbreviatedHost);

	    done = false;
	    model.initializeDatabase();
	    while(!done){
	        Thread.sleep(2000);
	    }

	    PatchAccumulator accumulator = model.getPatchAccumulator();

	    PatchList unfilteredList = new PatchListImpl();

            for(int j=0; j < pIds.size(); j ++){
		if (debug) {
               	    System.out.println("Accumulating patches for " + pIds.elementAt(j));
                }

               	unfilteredList =
               	accumulator.getPatchClosure(new PatchID((String)pIds.elementAt(j)));

		if (debug) {
               	   System.out.println("The Total number of patches that were acculmulated so far is " + unfilteredList.size());

               	   for (int i = 0; i < unfilteredList.size(); i++){
                    	System.out.println(((IPatch)unfilteredList.getPatchAt(i)).getPatchID().getPatchID());
               	   }

               	   System.out.println(" -- " );
                }
	    }
		
	    System.out.println("");

	    Vector md = new Vector();
	    String t = null;
	    boolean match = false;

	    for (int t5 = 0; t5 < pIds.size(); t5++) {

        	match = false;
        	t = (String)pIds.elementAt(t5);

              	for(int b = 0; b < unfilteredList.size(); b++) {
                    if (t.equals(unfilteredList.getPatchAt(b).getPatchID().getPatchID()))
                    {
                        match = true;
			break; 
			} 
                }

		if (!match) {
		     md.addElement(t);
		}
	    }

	    if (md.size() > 0) {

		System.out.println("\n" + msgcat.getMessage("download_excluded", "The following patch(es) are already installed or replaced by another patch:"));

		for (int t3 = 0; t3<md.size(); t3++) {
                    System.out.println("    " + md.elementAt(t3));
                }
	    }

	    Vector n = new Vector();

	    for (int z = 0; z < unfilteredList.size(); z++) {
		String id = unfilteredList.getPatchAt(z).getPatchID().getPatchID();

	    	if (!pIds.contains(id)) {
		    n.addElement(id);
	    	}
	    }

	    if (n.size() > 0) {

	    	System.out.println("\n" + msgcat.getMessage("download_added", "The following patches were added due to patch dependencies:"));

	    	for (int w = 0; w<n.size(); w++) {
		    System.out.println("    " + n.elementAt(w));
		}
            }


	    if(unfilteredList.size() == 0) {
               System.exit(2);
            }


	    // Every patch in the resolved list is marked as selected before the list is handed to the
	    // model.
	    for (int nn = 0; nn < unfilteredList.size(); nn++) {
		unfilteredList.setSelectionStatus(nn, true);
	    }

	    // No sequester property is set here, since this method downloads and never installs.
	    properties.setProperty("smpatch.request", "true");
	    done = false;
	    model.downloadPatches(unfilteredList, dir);

	    if (debug) {
	    	System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + dir.getPath()+"...");
	    }

	    while(!done){
	    	Thread.sleep(2000);
	    	if(debug){System.out.print(".");}
	    }

	    int num;		
	    num = checkForUnavailablePatches();

	    // The location is printed when at least one patch was downloaded: for 3 patches with 1
	    // unavailable it appears, and with all 3 unavailable it does not.
	    if (num != unfilteredList.size()) {
	    	System.out.println("\n" + msgcat.getMessage("download_done", "For downloaded patch(es) see") + " " + dir.getPath());
	    }

	 // Runs after the unavailable list is shown, so a download with recorded exceptions still ends
	 // with exit 2 from problemSummary.
	 problemSummary();
	
	 } catch (NoSuchPatchException e) {
	     	System.err.println(e.getMessage());
	     	System.exit(2);
	 } catch (Exception e) {
	    	System.err.println(e.getMessage());
		e.printStackTrace();
		System.exit(2);
	   }
    }

    /**
     * Assesses the patches this host needs and prints them; it returns the list, which may be
     * empty or, after an exception, still null.
     */
    public PatchList displayPatchList() {
        PatchList list = null;

	try{

	    System.out.println(msgcat.getMessage("host_needed_patches", "Assessing required patches for machine") + " " + hostMachine +" . " + msgcat.getMessage("please_wait", "Please wait ...") + "\n");

	    model.addListener(this);
	    done = false;
	    model.assessNeededPatches();


	    while(!done){
		Thread.sleep(2000);
		if(debug){System.out.print(".");}
	    }

	    // Read only after assessNeededPatches has completed; an empty list prints a notice instead
	    // of a table.
	    list = model.getNeededPatches();

	    if (list.size() > 0) {

		printPatchList(list);
		return list;

	    } else {
		System.out.println(msgcat.getMessage("no_required_patches", "No patches needed."));
		return list;
	    }

	} catch (InterruptedException e) {
            System.err.println(e.getMessage());
        } catch (NoResultException e) {
            System.err.println(e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
        }

	// Reached only after an exception, whose message or stack trace has been printed; main still
	// exits 0 for analyze.
	return list;

    }

    /**
     * Prints one line per patch as "<ID> <synopsis>"; an error attached to a position goes to
     * stderr under that line.
     */
    public void printPatchList(PatchList list) {
	Patch aPatch;

	// A single notice is printed before the list when any entry has an error.
	if (list.hasAnyErrors()) {
	    System.out.println(msgcat.getMessage("errorsFound", "Errors were found."));
	}

	for (int i=0; i<list.size(); i++) {
	    try {
		aPatch = list.getPatchAt(i);
                System.out.println(aPatch.getPatchID().getPatchID() + " " + aPatch.getPatchInfo().getSynopsis());

		// A position the list cannot resolve prints a generic message and the loop continues with
		// the next one.
		if (list.hasErrorAt(i)) {
		    System.err.println("    Error: " + list.getErrorAt(i));
		}

	    } catch (NoSuchPatchException e) {
		System.err.println(msgcat.getMessage("patchlist_non_existing_patch", "Error: The patch list contains a non-existing patch."));
   	    }
	} 
    }


    /**
     * Used by download when no IDs are given: assesses the needed patches, prints them, then
     * downloads all of them into dir, reporting any that were unavailable and the model's
     * problems.
     */
    public void downloadAllPatches(File dir) {
	PatchList temp = null;
	int num;

	try {
		System.out.println(msgcat.getMessage("host_needed_patches", "Assessing required patches for machine") + " " + hostMachine +" . " + msgcat.getMessage("please_wait", "Please wait ...") + "\n");

		properties.getProperty("patchpro.download.directory");

		model.addListener(this);
		done = false;
		model.assessNeededPatches();

		while(!done){
	    		Thread.sleep(2000);
            		if(debug){System.out.print(".");}
		}

		System.out.println("");

		// Unlike downloadPatches, this list is passed on without marking any selection and without
		// resolving dependencies.
		temp = model.getNeededPatches();

		if(temp.size() > 0) {

		    printPatchList(temp);

		    System.out.println();

		    System.out.println(msgcat.getMessage("download_host_patches", "Downloading the required patches for machine") + " " + hostMachine +". " + msgcat.getMessage("please_wait", "Please wait ..."));

		    if (temp.size() > 0) {

                    	failed = false;
                    	done = false;

			properties.setProperty("smpatch.request", "true");
			// The request flag is set just before the download, as in the other request paths.
			model.downloadPatches(temp, dir);

			if (debug) {System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + dir.getPath()+"...");}

			while(!done){
		    	    Thread.sleep(2000);
            		    if(debug){System.out.print(".");}
			}

			System.out.println("");

	 		// As in downloadPatches, the download location is shown only when at least one patch
	 		// arrived.
	 		num = checkForUnavailablePatches();

	 		if (num != temp.size()) {
			    System.out.println("\n" + msgcat.getMessage("download_done", "For downloaded patch(es) see") + " " + dir.getPath());
	 		}

                	problemSummary();

		} else {
		    System.out.println(msgcat.getMessage("no_required_patches", "No patches needed."));
		}

    	    } else {
                System.out.println(msgcat.getMessage("no_required_patches", "No patches needed."));
	    }

	} catch (InterruptedException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (NoResultException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (Exception e){
            e.printStackTrace();
            System.exit(2);
        }

    }

    /**
     * update: assesses the needed patches, downloads them into dir, stops with exit 2 if any could
     * not be downloaded, then checks the types against policy and installs the whole set.
     */
    public void installAllPatches(String dir) {

	PatchList needed = null;
        File dirfile=null;

	try{

	    model.addListener(this);
	    failed = false;
	    done = false;
	    // The request is issued before the message below is printed; since done was cleared first,
	    // the wait still covers the whole assessment.
	    model.assessNeededPatches();

	    System.out.println(msgcat.getMessage("host_needed_patches", "Assessing required patches for machine") + " " + hostMachine +" . " + msgcat.getMessage("please_wait", "Please wait ...") + "\n");

	    while(!done){
	        Thread.sleep(2000);
	        if(debug){System.out.print(".");}
	    }

	    System.out.println("");

	    int num;

	    needed = model.getNeededPatches();

	    if (needed.size() > 0) {

	    	properties.setProperty("smpatch.request", "true");

	    	printPatchList(needed);

	    	dirfile = new File(dir);

	    	System.out.println("\n" + msgcat.getMessage("download_host_patches", "Downloading the required patches for machine") + " " + hostMachine +". " + msgcat.getMessage("please_wait", "Please wait ..."));

	    	done = false;
	    	model.downloadPatches(needed, dirfile);

	    	if (debug) {
			System.out.println("\n" + msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + dir+"...");
		}
	    	while (!done) {
	    		Thread.sleep(2000);
	    		if(debug) {
				System.out.print(".");
			}
	    	}

	    	System.out.println("");

	    	num = checkForUnavailablePatches();

	    	// The install would need every downloaded file, so a single unavailable patch ends
	    	// update with exit 2 before anything is installed.
	    	if ( num > 0) {
	    		System.out.println("\n" + msgcat.getMessage("update_retry", "Please try to update your host again after the Sun Microsystems support provider confirms that the patches are now available"));
	    		System.exit(2);
	    	}

	    	// Called only after the download succeeded, and, as in add, it reports policy
	    	// mismatches without stopping the install that follows.
	    	defineValidPatchTypes(needed);

	    	properties.setProperty("patchpro.patch.sequester.directory", sequesterDirectory);
	    	done = false;
	    	// Installs from the same File the patches were just downloaded into.
	    	model.installPatches(needed, dirfile);

	    	if (debug) {
	    		System.out.println(msgcat.getMessage("installingPatches", "Installing patches from") + " " + dir+"...");
	    	}
	    	while(!done){
		    Thread.sleep(2000);
		    if(debug){System.out.print(".");}
	    	}

            	// Exits 2 if the model recorded problems; otherwise a blank line follows and main
            	// exits 0.
            	problemSummary();

            	System.out.println("");

	    } else {
		System.out.println(msgcat.getMessage("no_required_patches", "No patches required."));
	    }

        } catch (InterruptedException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (NoResultException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (Exception e){
            e.printStackTrace();
            System.exit(2);
        }
    }
   
    /**
     * Reads one patch ID per line from the file named lname; every line is checked, each bad one
     * is printed, and a single MalformedPatchException follows if any failed. A missing file
     * raises FileNotFoundException from the FileReader constructor.
     */
    public Vector createPatchList(String lname) throws FileNotFoundException, IOException, MalformedPatchException {
	boolean foundInvalidPatch=false;
	Vector tmpCollection = new Vector();

	FileReader file = new FileReader(new File(lname));
        BufferedReader text = new BufferedReader(file);
        String line;


	// Lines are used as read, so one with leading or trailing spaces fails the length checks in
	// isValidPatch.
	while (null != (line = text.readLine())) {
	    if (!isValidPatch(line)) {
		System.err.println(line + " " + msgcat.getMessage("err_patchid", "is an invalid patch. Please specify patch in XXXXXX-YY format where X and Y are numbers."));
                foundInvalidPatch=true;
          } else {
                tmpCollection.addElement(line);
          }
	}

	if (foundInvalidPatch) {
	    throw new MalformedPatchException("");
	}

	return tmpCollection;
    }

    /**
     * Same check as the file form, applied to IDs collected from -i options; the valid ones keep
     * their order.
     */
    public Vector createPatchList(Vector patches) throws MalformedPatchException {
	boolean containsInvalid = false;
	Vector tmpCollection = new Vector();

	for (int j=0; j<patches.size(); j++) {
	    if (!isValidPatch((String)patches.elementAt(j))) {
		System.err.println((String)patches.elementAt(j) + " " + msgcat.getMessage("err_patchid", "is an invalid patch. Please specify patch in XXXXXX-YY format where X and Y are numbers."));
		containsInvalid = true;
	    } else {
		tmpCollection.addElement(patches.elementAt(j));
	    }
        }

	if (containsInvalid) {
	    throw new MalformedPatchException("");
	}

	return tmpCollection;
    }

    /**
     * Prints the patches the model reports as not downloaded and returns how many there are; a
     * null list or a lookup exception counts as 0.
     */
    public int checkForUnavailablePatches(){
        Patch tmpPatch = null;

        try{
            PatchList unavailablePatches = model.getUnavailablePatches();
	    if (unavailablePatches != null) {

            	if(debug){System.out.println("\nThe number of patches that are not available: " + unavailablePatches.size());}

            	if(unavailablePatches.size() > 0){

		        System.out.println("\n" + msgcat.getMessage("downloaded_not", "The following patches were not downloaded. Contact your Sun Microsystems support provider for more information."));

		        for(int a = 0; a < unavailablePatches.size(); a++){
		    	    tmpPatch = unavailablePatches.getPatchAt(a);
		    	    System.out.println(tmpPatch.getPatchID().getPatchID());
		    	    tmpPatch = null;
		        }
            	}
	    }
	    // This count is what decides whether the download location is shown and whether update
	    // stops before installing.
	    return unavailablePatches != null ? unavailablePatches.size() : 0;

	} catch(NoResultException nrx){
            return 0;
	} catch (NoSuchPatchException nsp) {
	    return 0;
        }
    }

    /**
     * Gathers the distinct types of all patches, compares them with the colon-separated policy in
     * patchpro.install.types, prints a report if any type is not permitted, and stores the policy
     * as the install patch type property.
     */
    public void defineValidPatchTypes(PatchList patches)
			throws NoSuchPatchException
    {
       boolean fail = false;
       Vector foundTypes = new Vector();
       Vector patchIDs = new Vector();
       Vector types = new Vector();

       String jurisopt = new String();
       Vector jurisTypes = new Vector();

       Vector FoundPatchTypes = new Vector();

       // For each patch the types are also joined into one space-separated string, which is kept
       // beside its ID for the report below.
       for (int i=0; i<patches.size(); i++) {

            String nTypes = "";

            FoundPatchTypes = ((PatchInfoImpl)((IPatch)patches.getPatchAt(i)).getPatchInfo()).getProperties().getAllTypes();

            for(int p=0; p<FoundPatchTypes.size(); p++){
                    nTypes = nTypes + FoundPatchTypes.elementAt(p) + " ";

		    if (!foundTypes.contains(FoundPatchTypes.elementAt(p))) {
			foundTypes.addElement(FoundPatchTypes.elementAt(p));
		    }
            }

            if (debug) {
                System.out.println(((IPatch)patches.getPatchAt(i)).getPatchID().getPatchID() + ": " + nTypes);
            }

	    patchIDs.addElement(((IPatch)patches.getPatchAt(i)).getPatchID().getPatchID());
	    types.addElement(nTypes);

       }



       jurisopt = properties.getProperty("patchpro.install.types");

       // A policy of "a:b" yields types a and b and is displayed as "a,b"; an empty policy yields
       // one empty entry, so any patch that has a type fails the check.
       StringTokenizer strings = new StringTokenizer(jurisopt, ":");

       if (strings.hasMoreTokens()) {
                  while (strings.hasMoreTokens()) {
                        jurisTypes.addElement(strings.nextToken());
                  }
       } else {
                        jurisTypes.addElement("");
       }

       // One type outside the policy is enough to mark failure, and the scan stops at the first
       // one.
       for (int h=0; h<foundTypes.size(); h++) {

            if(!jurisTypes.contains((String)foundTypes.elementAt(h))) {
                fail = true;
                break;
            }
      }

      if(fail) {
	    	System.out.println(msgcat.getMessage("unable_to_install", "At least one patch cannot be installed due to patch attributes."));
	    	System.out.println();

	    	for (int j=0; j<patchIDs.size(); j++) {
			System.out.println("    " + patchIDs.elementAt(j) + "    " + types.elementAt(j));
	    	}

	    	System.out.println();

	    	if (jurisopt.length() > 0) {
	            System.out.println(msgcat.getMessage("display_patch_policy", "Policy permits the following patches to be installed:") + "\n    " + jurisopt.replace(':', ','));
	    	} else {
	    	    System.out.println(msgcat.getMessage("no_smpatch_policy", "Policy does not permit the installation of any patch."));
	    	}

	    	System.out.println("\n" + msgcat.getMessage("setup_policy_reference", "See \"pprosetup -i\" to change the patch installation policy.") + "\n\n");

      }

      // Set whether or not the check failed, so the model receives the policy as it stands.
      properties.setProperty("patchpro.patch.install.patchtype", jurisopt);

    } // end define valid patch type

    /**
     * Accepts IDs whose first two dash-separated tokens are exactly six digits and two digits:
     * "123456-01" passes, while "12345-01", "123456-1" and "123456" fail.
     */
    public boolean isValidPatch(String p) {
	String patchnum = "";
	String revnum = "";

	// StringTokenizer skips empty tokens and anything after the second token is not read, so
	// "-123456-01" and "123456-01-x" also pass.
	StringTokenizer pId = new StringTokenizer(p, "-");

	if (pId.hasMoreTokens()) {
	    patchnum = pId.nextToken();
	} else {
	    return false;
	}

	if (pId.hasMoreTokens()) {
	    revnum = pId.nextToken();
	} else {
	    return false;
	}

	if (patchnum.length() != 6) {
	    return false;
	}

	for (int p1=0; p1 < patchnum.length(); p1++) {
		if (!Character.isDigit(patchnum.charAt(p1))) {
		    return false;
		}
	}

	if (revnum.length() != 2) {
	    return false;
	}

	for (int p2=0; p2 < revnum.length(); p2++) {
	    if (!Character.isDigit(revnum.charAt(p2))) {
                return false;
            }
	}

	return true;
    }

    // PatchProListener methods
    public void patchproProgress(PatchProEvent ev) {}

    /**
     * The only place done is set; it ends whichever polling loop is waiting.
     */
    public void patchproDone(PatchProEvent ev)  {
        this.done = true;
    }

    /**
     * Reports the model's stored failure when the event comes from a PatchProModel, and a generic
     * error otherwise.
     */
    public void patchproFailed(PatchProEvent ev) {
        Object Obj = ev.getSource();
	Throwable error = null;

        if (Obj instanceof PatchProModel) {
            PatchProModel pp = (PatchProModel) Obj;
            error = pp.getPatchProFailure();
            System.err.println(msgcat.getMessage("patchProFailed", "Error: PatchPro failed:\n") + error.getMessage());
        } else {
	    System.err.println(msgcat.getMessage("err_event_not_model", "Error: Event source not PatchProModel"));
	}

	// Does not set done, so a waiting loop continues until patchproDone is called.
	failed = true;
    }

    /**
     * Writes the NUL character into the first len slots; len must not exceed ctext.length.
     */
    private void clearArray(char[] ctext, int len) {
	int i=0;
	while (i < len) {
	    ctext[i++] = 0;
	}
    }

    /**
     * Adds the model's exceptions to exceptionRepository and, if it then holds any, prints each
     * with its localized message and remedy to stderr and exits 2.
     */
    private void problemSummary() {
	String ourString = "";

	 // When the model returns no exception list, nothing is added or printed and the caller
	 // continues.
	 if (model.getPatchProExceptions() != null)	{
	     exceptionRepository.addAll(model.getPatchProExceptions());

             if (exceptionRepository.size() > 0) {

	     	System.err.println(msgcat.getMessage("diagnostic_info", "Problem Summary:"));

	         for (int sst = 0; sst < exceptionRepository.size(); sst++) {
	    	     ourString = ourString + "\n(" + (sst+1) + ") " +
			     ((PatchProException)exceptionRepository.elementAt(sst)).getLocalizedMessage();

                     ourString =  ourString + "\n" + ((PatchProException)exceptionRepository.elementAt(sst)).getLocalizedRemedy();

		     System.err.println(ourString);
		 }

		 // Any recorded exception ends the process here, so the callers' code after problemSummary
		 // runs only when there were none.
		 System.exit(2);
	     }
	 }

    }
}
