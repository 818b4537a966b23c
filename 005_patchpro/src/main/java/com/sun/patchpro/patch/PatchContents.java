package com.sun.patchpro.patch;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.Manipulator;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.NoSuchImageException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.util.Enumeration;

/**
 * The contents of the various patches, e.g., files, packages, etc.
 * <code>PatchContents</code> is agnostic to the way it is used. Its
 * only functionality is to dereference the actual contents of the
 * patches. <code>PatchContents</code> is immutable.
 */
public class PatchContents implements java.io.Serializable {
	
	
    /**
     * Fixed serial version so serialized instances stay readable as long as the fields are
     * compatible.
     */
    static final long serialVersionUID = -3225839608246384625L;
	
    private static final String defaultInstallerPackage = "com.sun.patchpro.util.";
    private static final String defaultInstallerSuffix = "PatchInstaller";

    private static final String manipulatorPackage = "com.sun.patchpro.manipulators.";
    private static final String manipulatorSuffix = "Manipulator";
    PatchImpl patch;
    /**
     * The log is transient and is restored in readObject, since it is not written with the object.
     */
    transient PatchProLog log;
        
    /**
     * Construct a new <code>PatchContents</code> object from the parameters 
     * provided.
     */
    public PatchContents(PatchImpl patch, String basecode, String revision,
         PatchProperties props) {
	    this.patch = patch;
	    log = PatchProLog.getInstance();
	    // A null properties object is only logged with a stack trace; construction still succeeds.
	    if(props == null)
	    	log.printStackTrace(this,4,new Exception());
    }

	public Manipulable getManipulator(File workspace, Host targetHost, Host currentHost, Enumeration targetHardware, SignatureValidationUtil sigval)
        throws NoManipulatorException, NoSuchImageException {
		
		// The manipulator class name is built by convention: package + host type + (for a remote
		// host, "Rmt" + current host type) + patch type + "Manipulator". For example, host type A
		// and patch type P give com.sun.patchpro.manipulators.APManipulator.
		String cprefix = new String();
		String classname = new String();
        String patchType = patch.getPatchInfo().getType();
        String hostType = targetHost.getType();
        
		
	if(currentHost == null) {
			cprefix = new String(hostType+patchType);
			
	} else {
			cprefix = new String(hostType+"Rmt"+currentHost.getType()+patchType);
			
	}	
		
        classname = classname.concat(manipulatorPackage);
        classname = classname.concat(cprefix);
        classname = classname.concat(manipulatorSuffix);
		
		Manipulator manipulator;
		
		try {
     		try {
		     	manipulator = (Manipulator)Class.forName(classname).newInstance();
 		} catch(ClassNotFoundException e) {
		     // When no specific class exists, the generic Manipulator class in the same package is
		     // used instead.
		     classname = new String(manipulatorPackage+ "Manipulator");
			 Class configClass = Class.forName(classname);  
		     manipulator = (Manipulator)configClass.newInstance();
		}
        }catch(Exception e) {
			/**
			 * We have a path to a manipulator but it cannot be constructed.
			 */
			throw new NoManipulatorException ("Cannot construct " + classname);
		} 
        
		// The patch and workspace are set before the host because constructCurrent runs first, in
		// this order.
		manipulator.setPatch(this.patch);
		manipulator.constructCurrent(workspace);
		
		// For a remote operation the manipulator acts through the current host, not the target.
		if (currentHost == null)
			manipulator.setHost(targetHost);
		else 
			manipulator.setHost(currentHost);
			
		manipulator.setTargetHardware(targetHardware);
        manipulator.setValidationUtility(sigval);
        
        return manipulator;
		
	}
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
        try {
	    in.defaultReadObject();
	    // Re-creates the transient log after deserialization; failures are printed and passed on
	    // to the caller as an IOException.
	    log = PatchProLog.getInstance();
	    
        } catch(java.lang.ClassNotFoundException cnfe) {
	    cnfe.printStackTrace();
	    throw (java.io.IOException) new java.io.IOException(cnfe.toString()).initCause(cnfe);
        } catch(java.io.IOException ioe) {
	    throw ioe;
        } catch(Exception e) {
    	e.printStackTrace();
    	throw (java.io.IOException) new java.io.IOException(e.toString()).initCause(e);
    }
}

}
