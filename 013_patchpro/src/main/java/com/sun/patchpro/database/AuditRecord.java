package com.sun.patchpro.database;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Generic audit file record object.  This object represents the
 * audit file record used to contain general information about all
 * installed patches.
 */
public class AuditRecord implements Serializable {
    /**
     * serialversionUID
     */
    static final long serialVersionUID = 123;

    /**
     * This is the field layout written by recordInstall and read back by the String constructor.
     */
    static final String auditRecordFormat = 
	      "<type>|<address>|<host attributes>|<patchid>|<patch attributes>";

    /**
     * The number of tokens expected in the AuditRecord String
     * (used for constructing an AuditRecord object from String)
     */
    protected int auditRecordTokenCount;

    /**
     * The Host associated with this audit record 
     */
    protected Host          targetHost;

    /**
     * The Patch associated with this audit record 
     */
    protected Patch         patch;

    /**
     * The address of the Host associated with this audit record 
     */
    protected String        targetHostAddress;

    /**
     * The type name of the Host associated with this audit record 
     */
    protected String        targetHostType;

    /**
     * The architecture of the Host associated with this audit record 
     */
    protected String        targetHostArchitecture;

    /**
     * The OS string of the Host associated with this audit record 
     */
    protected String        targetHostOS;

    /**
     * The os release string of the Host associated with this audit record 
     */
    protected String        targetHostOSRelease;

    /**
     * Constructs an <code>AuditRecord</code> object and
     * initialize the target <code>Host</code> and the
     * <code>Patch</code> object.
     *<p>
     * All of the Host specific attributes are derived directly from 
     * the <code>Host</code> object.
     *
     * @param targetHost    the target to which the patches were installed.
     * @param patch         the patch that was installed.
     */
    public
    AuditRecord(Host targetHost, Patch patch) {
	// Note that we fetch the OSArchitectureName and the OSName
	// through the static methods on the Host base class.
	this(targetHost.getAddress(),
	     targetHost.getType(),
	     Host.getOSArchitectureName(),
	     Host.getOSName(),
	     targetHost.getOSRelease(),
	     patch);

	// Only this constructor keeps the Host object; the other constructors leave targetHost null.
	this.targetHost = targetHost;
    }

    /**
     * Constructs an <code>AuditRecord</code> object from
     * a string representation.  The string representation
     * must contain the target Host and Patch specific informatiion
     * using the delimiter ('|') to separate information by type.
     *<p>
     * The <i>string</i> starts with a record type token, followed
     * by these tokens separated by the delimiter.
     *<ol>
     * <li>the target host address
     * <li>the target host attributes
     * <li>the patch id
     * <li>the patch attributes
     * <li>the patch type
     *</ol>
     * The target host attributes are <i>all</i> specified as a 
     * comma-delimited string.
     *<ol>
     * <li>the host type
     * <li>the host architecture
     * <li>the operating system
     * <li>the operating system release
     *</ol>
     * A simple example of a <i>auditRecord</i> string 
     * for a patch installation to the <i>"testhost"</i> host is
     * <pre>
     *   auditRecord = "general|testhost|standalone,sparc,solaris,2.6|113583-06|SUNW SUNWkvm|SunOS"
     *
     *   record = new AuditRecord(auditRecord);
     * </pre>
     *
     * @param auditRecordString	String representation of AuditRecord object.
     *
     * @exception AuditRecordParsingException when auditRecordString
     *        is not parsable.
     */
    public 
    AuditRecord(String auditRecordString) throws AuditRecordParsingException { 


	StringTokenizer string_tokenizer;
	
	// StringTokenizer drops empty fields, so writers store empty values as the literal "null" to
	// keep later fields in position.
	string_tokenizer = new StringTokenizer(auditRecordString, "|");
	
	// On a short record the fields are cleared before the throw, but the caller gets no object
	// anyway.
	if (string_tokenizer.countTokens() < 6) {
	    targetHostAddress = "";
	    targetHostType = "";
	    targetHostArchitecture	= "";
	    targetHostOS = "";
	    targetHostOSRelease = "";
	    patch = null;
	    
	    throw new AuditRecordParsingException("This audit record is not parsable: " + auditRecordString,
						  AuditRecordParsingException.NOT_ENOUGH_TOKENS);
	}
	
	// The leading record-type token, such as "general", is not stored.
	string_tokenizer.nextToken ();
	String strTargetHostAddress = string_tokenizer.nextToken();
	String strTargetHostType = string_tokenizer.nextToken();
	String strPatchID = string_tokenizer.nextToken();
	String strPatchAttributes = string_tokenizer.nextToken();
	String strPatchType = string_tokenizer.nextToken();
	// A stored patch type of "null" is read back as "SunOS".
	if (strPatchType.compareTo ("null") == 0)
	    strPatchType ="SunOS";
	
	// The host attributes are four comma-separated values in the order type, architecture, OS,
	// release.
	string_tokenizer = new StringTokenizer(strTargetHostType, ",");
	
	String strHostType         = string_tokenizer.nextToken();
	String strHostArchitecture = string_tokenizer.nextToken();
	// If hostArchitecture is set to "null" set it to ""
	if (strHostArchitecture.compareTo ("null") == 0)
	    strHostArchitecture ="";
	String strHostOS           = string_tokenizer.nextToken();
	String strHostOSRelease    = string_tokenizer.nextToken();
	
	PatchProperties props = new PatchProperties(strPatchAttributes);
	PatchInfoImpl pinfo = new PatchInfoImpl();
	pinfo.setType (strPatchType);
	pinfo.setProperties(props);
	
	PatchID pid = null;

	// A malformed patch id is ignored, and the patch is then built with a null PatchID.
	try {
	    pid = new PatchID(strPatchID);
	} catch (MalformedPatchException mpe) {
	}

	PatchImpl pi = new PatchImpl(pinfo, pid);

	// The fields are assigned only after every token has been read, so a parse failure leaves none
	// of them set from this string.
	targetHostAddress = strTargetHostAddress;
	targetHostType    = strHostType;
	targetHostArchitecture	= strHostArchitecture;
	targetHostOS      = strHostOS;
	targetHostOSRelease = strHostOSRelease;
	patch = pi;
    }
    
    /**
     * Constructs an <code>AuditRecord</code> object from 
     * individual string arguments.
     *
     * @param strHostAddress      the address of the host
     * @param strHostType         the type of host (e.g., standalone, dmp)
     * @param strHostArchitecture the host architecture 
     * @param strHostOS           the host operating system (e.g., Solaris)
     * @param strHostOSRelease    the host OS release (e.g., 2.6)
     * @param patch               the patch object
     *
     */
    public 
    AuditRecord(String strHostAddress,
		String strHostType,
		String strHostArchitecture,
		String strHostOS,
		String strHostOSRelease,
		Patch  patch)
    {
	this.targetHostAddress    = strHostAddress;
	this.targetHostType       = strHostType;
	this.targetHostArchitecture	  = strHostArchitecture;
	this.targetHostOS         = strHostOS;
	this.targetHostOSRelease  = strHostOSRelease;
	this.patch                = patch;
    }
    
    /**
     * Get the host address.
     */
    public String
    getTargetHostAddress() {
	return targetHostAddress;
    }
    
    /**
     * Get the host type.
     */
    public String
    getTargetHostType() {
	return targetHostType;
    }
    
    /**
     * Get the host architecture.
     */
    public String 
    getTargetHostArchitecture() {
	return targetHostArchitecture;
    }

    /**
     * Get the Host OS string.
     */
    public String
    getTargetHostOS() {
	return targetHostOS;
    }

    /**
     * Get the Host OS release string.
     */
    public String
    getTargetHostOSRelease() {
	return targetHostOSRelease;
    }

    /**
     * Get the patch object of this audit record
     */
    public Patch
    getPatch() {
	return patch;
    }
    

    /**
     * Writes an audit record to the audit log.
     *<p>
     * The installation audit log entry consists of these pieces of 
     * information with a '|' character separating each piece:
     * <br>
     * 	1. the string "general"
     * <br>
     *  2. the host address
     * <br>
     * 	3. the Host attributes
     * <br>
     * 	4. the primary patch number
     * <br>
     * 	5. the patch type tokens (more than one token) separated by spaces.
     * <br>
     * 	6. the patch type
     * <br>
     * 	7. the patch install status, if given
     * <br>
     */

    public void
    recordInstall(File auditLogFile, String configState) {
	// Each type is followed by a space, so the types "SUNW" and "SUNWkvm" produce "SUNW SUNWkvm "
	// with a trailing space.
	Vector patchTypes = patch.getPatchInfo().getProperties().getAllTypes();
	String patchTypeTokens = "";
	String patchInstallStatus = ""; 
	for (int i = 0; i < patchTypes.size(); i++) {
	    patchTypeTokens += (String) patchTypes.elementAt(i) + " ";
	}

	String currComp = patch.getPatchInfo().getType();
	// With a non-null configState the line gets a seventh "|status" field; with null the line has
	// six fields.
	if (configState != null)
	  patchInstallStatus = "|" + configState;

	try {
	    // The file is opened in append mode, so each call adds exactly one line to the log.
	    FileWriter aFileWriter = new FileWriter(auditLogFile.getPath (), true);
	    System.out.println ("AuditRecord.write: about to write to: " + auditLogFile.getPath ());
	    
	    String hostArchitecture = getTargetHostArchitecture ();
	    // An empty architecture is written as "null" so the comma field survives tokenizing on
	    // read.
	    if (hostArchitecture.compareTo ("") == 0)
		hostArchitecture = "null";
	    
	    System.out.println ("AuditRecord - hostArchitecture: " + hostArchitecture);
	    aFileWriter.write("general" +
			      "|" + getTargetHostAddress () +
			      "|" + getTargetHostType () + "," + 
			      hostArchitecture + "," + 
			      getTargetHostOS () + "," +
			      getTargetHostOSRelease () + 
			      "|" + patch.getPatchID ().getPatchID () +
			      "|" + patchTypeTokens + "|" + 
			      currComp +  patchInstallStatus );
	    aFileWriter.write("\n");
	    aFileWriter.flush ();
	    aFileWriter.close();
	} catch (IOException e) {
	    // Write errors are printed rather than thrown, so callers cannot tell whether the line was
	    // recorded.
	    e.printStackTrace();
	}
	
    }
    
    /**
     * Writes a backout audit record to the audit log, in the same
     * format as <code>recordInstall</code> with the status "done".
     */

    public void
    recordBackout(File auditLogFile) {
	// A backout uses the same line layout as an install, with "done" as the status.
	recordInstall (auditLogFile, "done");
    }

}
