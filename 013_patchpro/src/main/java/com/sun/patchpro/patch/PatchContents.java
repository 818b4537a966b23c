package com.sun.patchpro.patch;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.Manipulator;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.NoSuchImageException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;

/**
 *	<code>PatchContents</code> contains information about the contents of
 *	a patch.
 */
public class PatchContents implements Serializable {
	static final long serialVersionUID = -3225839608246384625L;

    /**
     * Manipulator class names are built as package + host type + ["Rmt" + remote type] + patch
     * type + suffix.
     */
    private static final String defaultInstallerPackage = "com.sun.patchpro.util.";
    private static final String defaultInstallerSuffix = "PatchInstaller";
    private static final String manipulatorPackage = "com.sun.patchpro.manipulators.";
    private static final String manipulatorSuffix = "Manipulator";

    PatchImpl patch;
    /**
     * Transient because the log is not serialized; readObject fetches it again after
     * deserialization.
     */
    transient PatchProLog log;

    /**
     * Creates a new PatchContents object
     *
     * @param  patch       The patch whose contents are described
     * @param  name        Unused
     * @param  dir         Unused
     * @param  properties  Properties of the patch
     */
    public PatchContents(PatchImpl patch, String name, String dir,
			 PatchProperties properties) {
        this.patch = patch;
	log = PatchProLog.getInstance();

        // A null properties argument is logged with a stack trace, not rejected; construction
        // still goes on.
        if (properties == null) {
	    // track down null encounter
	    log.printStackTrace(this, 4, new Exception());
	}
    }

    /**
     *
     * @param  file      Patch file
     * @param  local     The local host
     * @param  remote    The remote host, or null
     * @param componentList Enumeration of hardware components
     * @param validationUtility Signature validation utility, or null
     * @return           Manipulator capable of installing the file
     * on the target host(s)
     * @exception  NoManipulatorException If no manipulator is found.
     */
    public Manipulable getManipulator(File file,
			Host local,
			Host remote, 
			Enumeration componentList,
                        SignatureValidationUtil validationUtility) 
    throws NoManipulatorException, NoSuchImageException {
	Manipulator m = getRealManipulator(local, remote, componentList, validationUtility);
	// Unlike the overload without a file, this one loads the file into the manipulator before
	// handing it back.
	m.constructCurrent(file);
        return (m);
    }
    /**
	*This method will return the new manipulator for
	*validating the patch jar file without constructing the current.
	*/
    public Manipulable getManipulator(Host local,
			Host remote, 
			Enumeration componentList,
                        SignatureValidationUtil validationUtility) 
throws NoManipulatorException{
	Manipulator m = getRealManipulator(local, remote, componentList, validationUtility);
        return (m);
    }
    protected Manipulator getRealManipulator(Host local,
			       Host remote,
			       Enumeration targetHardware,
                               SignatureValidationUtil validationUtility)
    throws NoManipulatorException {

	String patchType = patch.getPatchInfo().getType();
	String hostType = local.getType();
        String fullName;
	// For example, host type "Unix" and patch type "SunPatch" give Unix + SunPatch + Manipulator
	// locally, or UnixRmt + remote type + SunPatch + Manipulator when remote.
	if (remote == null) {
	// really local
	    fullName = new String(hostType + patchType);
	} else {
	// remote
	    fullName = new String(hostType + "Rmt" +
				  remote.getType() + patchType);
	}
        String name = new String(manipulatorPackage + fullName 
            + manipulatorSuffix);
        Manipulator m;
        try {
            try {
                // The class must have a public no-argument constructor and be a Manipulator;
                // anything else is reported as NoManipulatorException.
                m = (Manipulator) Class.forName(name).newInstance();
            } catch (ClassNotFoundException e) {
                // fall back to the default manipulator
		name = new String(manipulatorPackage + "Manipulator");
		Class theClass = Class.forName(name);
                m = (Manipulator) theClass.newInstance();
            }
        } catch (Exception e) {
	    // name holds the fallback class name when the fallback was attempted, so the message names
	    // the last class tried.
	    throw new NoManipulatorException("Cannot construct " + name);
        }
        m.setPatch(patch);
	// The target host is the remote one when given, otherwise the local host.
	if (remote == null) {
	    m.setHost(local);
	} else {
	    m.setHost(remote);
	}
	m.setTargetHardware(targetHardware);
		if (validationUtility != null) {
			m.setValidationUtility(validationUtility);
		}
        return m;
    }

    /**
     * Deserialize a PatchContents
     * @param stream The stream from which this is to be read
     */
    private void readObject(ObjectInputStream stream) throws IOException {
	try {
	    // Failures here are printed and passed on to the caller as an IOException.
	    stream.defaultReadObject();
	    log = PatchProLog.getInstance();
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	    throw (IOException) new IOException(e.toString()).initCause(e);
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw (IOException) new IOException(e.toString()).initCause(e);
	}
    }
}
