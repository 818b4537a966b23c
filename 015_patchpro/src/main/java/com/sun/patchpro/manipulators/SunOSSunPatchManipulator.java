/*
 * Decides how a system patch may be applied and supplies the installer that runs it. Verify and
 * remove always throw, and defer moves the current image into a sequester directory. getStrategy
 * turns the patch's traits and the PatchPro permissions into a code from 1 to 4. When the result
 * is 1 for a patch needing reconfiguration, it sets a flag that SunOSSunPatchInstaller reads after
 * a successful run, so getStrategy has to run before install for /reconfigure to be created.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class SunOSSunPatchManipulator extends Manipulator
{
    //private instance variables:
    private boolean reconfigureFlag = false;
    
    public SunOSSunPatchManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
    }
    
    public SunOSSunPatchManipulator(Patch p, Host h, SignatureValidationUtil secUtil) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
        // Do the base class initialization
        // Patch patch, Host h, Enumeration en, SignatureValidationUtil secUtil
        super(p, h, ((Enumeration) null), secUtil);
    }
    
    public Installable getInstaller() throws InstallFailedException
    {
        return new SunOSSunPatchInstaller(this, properties);
    }
    
    public Verifiable getVerifier() throws VerifyFailedException
    {
        throw new VerifyFailedException("This Manipulator can't verify.");
    }
    
    public void defer() throws CannotDeferException
    {
        String   sequesterDirName = null;
        
        if ( sequesterDirName == null ) {
            
            sequesterDirName =				// try to set defer directory to a property
            properties.getProperty( "patchpro.patch.sequester.directory", "/var/spool/pkg/patchproSequester"); 
            
        }
        
        File sequesterDir = new File(sequesterDirName);
        
        System.out.println(msgcat.getMessage("PatchBundleInstaller.defering","Defering") + " " + currentImage.getPath());
        
        try
        {
            // The image keeps its file name inside the sequester directory; an image named foo
            // lands at sequesterDir/foo.
            File toFile = new File(sequesterDir, currentImage.getName());
            move(toFile);
        } catch (IOException e)
        {
            // Any IOException from move is rethrown as CannotDeferException carrying only its
            // message.
            throw new CannotDeferException(e.getMessage());
        }
    }
    
    public Removable getRemover() throws RemoveFailedException
    {
        throw new RemoveFailedException("This Manipulator can't remove.");
    }
    
    // Template method
    
    public int getStrategy(boolean install)
    {
        int s;
        
        // import the patch properties
        PatchProperties props = activePatch.getPatchInfo().getProperties();
        
        // This is the value returned when installIsAllowed fails: 4 for install, 3 otherwise.
        if (install)
        {
            s = 4;
        } else
        {
            s = 3;
        }
        
        if (properties.installIsAllowed(install))
        {
            s = 1;
            
            // mustFail is true only on the non-install path, yet it yields 4 there rather than the
            // 3 used elsewhere on that path.
            if (mustFail(install, props))
            {
                s = 4;
            } else
            {
                // When installing, each trait leads to 4 only if its permission is missing, and
                // nonstandard leads to 4 unconditionally. Example: a singleuser patch with
                // maySingleuser true and no other trait keeps 1.
                if (install)
                {
                    // I don't discriminate between warning and non-warning cases
                    
                    if (props.isDiscontinued() && !properties.mayDiscontinued(install)) { s = 4; } else if (props.isPointpatch() && !properties.mayPointpatch(install)) { s = 4; } else if (props.isObsolete() && !properties.mayObsolete(install)) { s = 4; } else if (props.isInteractive() && !properties.mayInteractive(install)) { s = 4; } else if (props.isSingleuser() && !properties.maySingleuser(install)) { s = 4; } else if (props.isRebootimmediate() && !properties.mayRebootimmediate(install)) { s = 4; } else if (props.isReconfigimmediate() && !properties.mayReconfigimmediate(install)) { s = 4; } else if (props.isRebootafter() && !properties.mayRebootafter(install)) { s = 4; } else if (props.isReconfigafter() && !properties.mayReconfigafter(install)) { s = 4; } else if (props.isNonstandard()) { s = 4; }
                    
                } else
                {
                    // rebootIsPossible needs both the allowed flag and a time window. Without
                    // them, single-user, rebootafter and reconfigafter patches give 3 only when
                    // not permitted, while immediate reboot or reconfigure, nonstandard and
                    // interactive patches always give 3.
                    if (!rebootIsPossible())
                    {
                        // Reboot is not allowed. We can only install now if we don't need to reboot.
                        
                        if (props.isSingleuser() && !properties.maySingleuser(install)) { s = 3; } else if (props.isRebootafter() && !properties.mayRebootafter(install)) { s = 3; } else if (props.isReconfigafter() && !properties.mayReconfigafter(install)) { s = 3; } else if (props.isRebootimmediate() || props.isReconfigimmediate() || props.isNonstandard() || props.isInteractive()) { s = 3; }
                    } else
                    {
                        // Reboot is allowed
                        
                        if (props.isInteractive())
                        {
                            // Only the first trait in the order interactive, single-user,
                            // rebootafter, reconfigafter, rebootimmediate, reconfigimmediate,
                            // nonstandard decides: permitted gives 2, otherwise 3. An interactive
                            // patch that is also rebootafter gives 2 whenever mayInteractive
                            // holds, even if mayRebootafter does not.
                            if (properties.mayInteractive(install)) { s = 2; } else { s = 3; }
                        } else if (props.isSingleuser())
                        {
                            if (properties.maySingleuser(install)) { s = 2; } else { s = 3; }
                        } else if (props.isRebootafter())
                        {
                            if (properties.mayRebootafter(install)) { s = 2; } else { s = 3; }
                        } else if (props.isReconfigafter())
                        {
                            if (properties.mayReconfigafter(install)) { s = 2; } else { s = 3; }
                        } else if (props.isRebootimmediate())
                        {
                            if (properties.mayRebootimmediate(install)) { s = 2; } else { s = 3; }
                        } else if (props.isReconfigimmediate())
                        {
                            if (properties.mayReconfigimmediate(install)) { s = 2; } else { s = 3; }
                        } else if (props.isNonstandard())
                        {
                            s = 3;
                        }
                    }
                }
            }
        }
        
        // The flag is set for install and non-install calls alike and is never cleared, so a later
        // call returning another value leaves it true.
        if ((s == 1) && (props.isReconfigafter() || props.isReconfigimmediate()))
        {
            this.reconfigureFlag = true;
        }
        
        if (debug) System.out.println("getStrategy() returns " + s);
        
        // Logged at level 7 regardless of the debug setting.
        log.println(this, 7, "getStrategy() returns " + s);
        
        return s;
    }
    
    public boolean isReconfigureRequired()
    {
        return reconfigureFlag;
    }
    
    //
    //  Helper functions
    //
    
    private boolean rebootIsPossible()
    {
        // Unlike the firmware manipulator's version, this one also requires a reboot time window:
        // the property must be non-null and differ from the exact string 0:00-0:00.
        boolean allowed = "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
        boolean timeString = false;
        String timewindow = properties.getProperty("patchpro.control.reboot.at.time");
        
        if (timewindow != null && timewindow.compareTo("0:00-0:00") != 0)
        {
            timeString = true;
        }
        
        return (allowed && timeString);
    }
    
    
    /**
     * Returns false for every call with install true; otherwise true for a discontinued, point or
     * obsolete patch.
     */
    private boolean mustFail(boolean install, PatchProperties props)
    {
        boolean fail = false;
        
        if (!install)
        {
            if ((props.isDiscontinued()) || (props.isPointpatch()) || (props.isObsolete())) { fail = true; }
        }
        
        return fail;
    }
    
    
}
