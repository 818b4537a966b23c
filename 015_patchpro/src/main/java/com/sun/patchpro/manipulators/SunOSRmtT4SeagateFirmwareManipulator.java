/*
 * Picks an install strategy code for a firmware patch and hands installation to
 * SunOSRmtT4SeagateFirmwareInstaller; verifying and removing always throw. getStrategy reads the
 * patch's own properties and the PatchPro control properties. It starts from a refusal value (4
 * when installing, 3 otherwise) and lifts it to 1 once installIsAllowed passes. It then lowers the
 * value again for any patch trait needing a reboot, reconfiguration, single-user mode, interaction
 * or nonstandard handling. The reboot helpers read only the reboot-allowed flag and the reboot
 * time window.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.util.Enumeration;

/**
 *  This Manipulator class applies disk drive firmware
 *  to single bricks of the 6120.
 *
 *  The firmware is uploaded to the brick and then
 *  applied to the disk drives in the brick.
 */

public class SunOSRmtT4SeagateFirmwareManipulator extends Manipulator {
    
    public SunOSRmtT4SeagateFirmwareManipulator() 
    throws NoSuchImageException, 
    NoKeystorePresentException, 
    NoSigningCertException  {
    }
    
    public SunOSRmtT4SeagateFirmwareManipulator( 
            Patch p, 
            Host h, 
            SignatureValidationUtil secutil) 
    throws NoSuchImageException, 
    NoKeystorePresentException, 
    NoSigningCertException {
        super(p, h, ((Enumeration)null), secutil) ;
    }
    
    public Installable getInstaller() throws InstallFailedException {
        return new SunOSRmtT4SeagateFirmwareInstaller( this, properties) ;
    }
    
    public Verifiable getVerifier() throws VerifyFailedException {
        throw new VerifyFailedException("This Manipulator can't verify.") ;
    }
    
    public Removable getRemover() throws RemoveFailedException {
        throw new RemoveFailedException("This Manipulator can't remove.") ;
    }    
    
    
    /**
     * The else-if chains stop at the first match, but every branch of the install chain and of the
     * no-reboot chain sets the same value. There only whether some trait matches counts; order
     * matters only in the reboot-possible chain.
     */
    public int getStrategy(boolean install) {
        
        int s ;
        
        PatchProperties props = activePatch.getPatchInfo().getProperties() ;
        
        if ( install ) {
            s = 4 ;
        } else {
            s = 3 ;
        }
        
        // When installIsAllowed fails, the starting 4 or 3 is returned untouched.
        if ( properties.installIsAllowed(install) ) {
            
            s = 1 ;
            
            // mustFail can be true only when install is false (a discontinued, point or obsolete
            // patch), and that case yields 4 rather than the 3 this path otherwise uses.
            if ( mustFail( install, props) ) {
                s = 4 ;
            } else {
                if ( install ) {
                    
                    // When installing, the two reboot traits give 4 only without the matching
                    // permission, while single-user, reconfigure, interactive and nonstandard
                    // patches give 4 regardless.
                    if ( props.isRebootimmediate() && 
                            !properties.mayRebootimmediate(install) )
                    { s = 4 ; } else if (
                            props.isRebootafter()         
                            && !properties.mayRebootafter(install)      ) 
                    { s = 4 ; } else if (
                            props.isSingleuser()          ) 
                    { s = 4 ; } else if (
                            props.isReconfigimmediate()   ) 
                    { s = 4 ; } else if ( 
                            props.isReconfigafter()       ) 
                    { s = 4 ; } else if (
                            props.isInteractive()         ) 
                    { s = 4 ; } else if ( 
                            props.isNonstandard()         ) 
                    { s = 4 ; }
                    
                } else {
                    
                    // Example: with patchpro.control.reboot.allowed unset, a patch marked
                    // rebootafter gives 3, while one with none of these traits keeps 1.
                    if ( ! rebootIsPossible() ) {
                        // Reboot is not allowed.
                        // We can only install this patch if we
                        // don't need to reboot.
                        
                        if ( props.isRebootafter() ) 
                        { s = 3 ; } else if (
                                props.isRebootimmediate()     ) 
                        { s = 3 ; } else if (
                                props.isReconfigimmediate()   ) 
                        { s = 3 ; } else if (
                                props.isReconfigafter()       ) 
                        { s = 3 ; } else if ( 
                                props.isInteractive()         ) 
                        { s = 3 ; } else if ( 
                                props.isSingleuser()          ) 
                        { s = 3 ; } else if (
                                props.isNonstandard()         ) 
                        { s = 3 ; }
                        
                    } else {
                        
                        // With the permission, a rebootimmediate or rebootafter patch stays 1 if a
                        // reboot time window is set and drops to 2 if not; without it, it gives 3.
                        // rebootimmediate is tested first, so a patch marked with both is judged
                        // only by mayRebootimmediate.
                        if ( props.isRebootimmediate() ) {
                            if ( properties.mayRebootimmediate(install) ) {
                                if ( ! permittedToRebootNow() ) {
                                    s = 2 ;
                                }
                                
                            } else {
                                s = 3 ;
                            }
                        } else if ( props.isRebootafter() ) {
                            if ( properties.mayRebootafter(install) ) {
                                if ( ! permittedToRebootNow() ) {
                                    s = 2 ;
                                }
                            } else {
                                s = 3 ;
                            }
                            
                        } else if (
                                props.isReconfigimmediate()   ) 
                        {s = 3 ;} else if (
                                props.isReconfigafter()       ) 
                        {s = 3 ;} else if ( 
                                props.isInteractive()         ) 
                        {s = 3 ;} else if ( 
                                props.isSingleuser()          ) 
                        {s = 3 ;} else if (
                                props.isNonstandard()         )
                        {s = 3 ;} 
                    }
                    
                }
            }
        }
        
        if ( debug ) System.out.println( "getStrategy() returns " + s);
        return s;
    }
    
    //
    //  Helper functions
    //
    
    private boolean rebootIsPossible() {
        // getProperty is called without a default, so a missing reboot property means no reboot.
        return "true".equals(properties.getProperty("patchpro.control.reboot.allowed")) ;
    }
    
    /**
     * True only when reboot is allowed and patchpro.control.reboot.at.time holds something other
     * than the exact string 0:00-0:00. A null property or that string counts as no window.
     */
    private boolean permittedToRebootNow() {
        
        boolean permit = false ;
        
        boolean allowed = rebootIsPossible() ;
        int timeString = 0 ;
        String timewindow = 
            properties.getProperty("patchpro.control.reboot.at.time") ;
        
        if ( timewindow != null && timewindow.compareTo("0:00-0:00") != 0 ) {
            timeString = 2 ;
        }
        
        if ( allowed && timeString > 0 ) permit = true ;
        
        return permit ;
    }
    
    /**
     * Returns false for every call with install true; for other calls, true when the patch is
     * discontinued, a point patch or obsolete.
     */
    private boolean mustFail( boolean install, PatchProperties props) {
        
        boolean fail = false ;
        
        if ( !install ) {
            if ( props.isDiscontinued() 
                    || props.isPointpatch()
                    || props.isObsolete() )
            { fail = true ; } 
        }
        
        return fail ;
    }
}
