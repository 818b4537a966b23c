package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * This class composes an Installer, Verifier and Remover
 * and uses those components to implement an Manipulator appropriate
 * for patches that update Seagate Disk Drive Firmware associated
 * with a Sun Storage Tek T4 Partner Pair.
 * 
 * <p>This class uses the following PatchProProperties:
 * <ul>
 *   <li>patchpro.control.reboot.allowed
 *   <li>patchpro.control.reboot.at.time
 * </ul>
 * 
 * @see Manipulator
 */

public class SunOSRmtT4PPSeagateFirmwareManipulator
	extends Manipulator
	{

	/**
	 * No-args constructor.
	 * @throws NoSuchImageException
	 * @throws NoKeystorePresentException 
	 * @throws NoSigningCertException 
	 */ 
	public SunOSRmtT4PPSeagateFirmwareManipulator()
		throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
		{
		}


	/**
	 * Class constructor
	 *
	 * @param patch          The patch this Manipulator does something to.
	 * @param host           The host on which activities take place.
	 * @param signatureUtil  Signature validation utility.
	 * @throws NoSuchImageException
	 * @throws NoSigningCertException 
	 * @throws NoKeystorePresentException 
	 */

	public SunOSRmtT4PPSeagateFirmwareManipulator(Patch patch, Host host, SignatureValidationUtil signatureUtil)
		throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
		{
		// The third constructor argument is always null for this Manipulator.
		super(patch, host, null /*(this is here to match super)*/, signatureUtil);
		}


	/*--------------------- Manipulator Interface Methods ----------------------*/

	/**
	 * Get the Installer for this Patch.
	 */
	public Installable getInstaller() throws InstallFailedException
	    {
		return new SunOSRmtT4PPSeagateFirmwareInstaller(this, properties);
		}

	
	/**
	 * This Manipulator has no Verifier; always raises VerifyFailedException.
	 */
	public Verifiable getVerifier() throws VerifyFailedException
	    {
		throw new VerifyFailedException("This Manipulator can't verify.");
		}
	
	
	/**
	 * This Manipulator has no Remover; always raises RemoveFailedException.
	 */
	public Removable getRemover() throws RemoveFailedException
	    {
		throw new RemoveFailedException("This Manipulator can't remove.");
		}
	
	
	/**
	 * What can we do to this patch and host? 
	 * @param install true for an install, false for a remove
	 */
	public int getStrategy(boolean install)
		{
		PatchProperties properties = activePatch.getPatchInfo().getProperties();
		// When the user properties do not allow the operation, an install gets 4 and a remove gets
		// 3.
		int strategy = install ? 4 : 3;

		if ( this.properties.installIsAllowed(install) )
			{
		    // Start at 1; the checks below may only lower this to 4, 3 or 2.
		    strategy = 1;
			if ( mustFail(install, properties) )
				{
				strategy = 4;
				}
			else
			    {	
		        if ( install )
					{
					// For an install, a reboot flag keeps 1 only when the user properties permit
					// that reboot; a single-user, reconfigure, interactive or nonstandard patch
					// always gets 4.
					if ( properties.isRebootimmediate() && !this.properties.mayRebootimmediate(install))
						{
					    strategy = 4;
						}
					else if ( properties.isRebootafter() && !this.properties.mayRebootafter(install) )
						{
						strategy = 4;
						}
					else if ( properties.isSingleuser() )
						{
						strategy = 4;
						}
					else if ( properties.isReconfigimmediate() )
						{
						strategy = 4;
						}
					else if ( properties.isReconfigafter() )
						{
						strategy = 4;
						}
					else if ( properties.isInteractive())
						{
						strategy = 4;
						}
					else if ( properties.isNonstandard() )
						{
						strategy = 4;
						}
					}
				else
					{
					// For a remove with reboot not allowed, any of these flags gives 3.
					if (!rebootIsPossible())
						{
						if ( properties.isRebootafter() )
							{
							strategy = 3;
							}
						else if ( properties.isRebootimmediate() )
							{
							strategy = 3;
							}
						else if ( properties.isReconfigimmediate() )
							{
							strategy = 3;
							}
						else if ( properties.isReconfigafter() )
							{
							strategy = 3;
							}
						else if ( properties.isInteractive() )
							{
							strategy = 3;
							}
						else if ( properties.isSingleuser() )
							{
							strategy = 3;
							}
						else if ( properties.isNonstandard())
							{
							strategy = 3;
							}
						}
					else if ( properties.isRebootimmediate() )
						{
						// A permitted immediate reboot gives 1 if a reboot window is set,
						// otherwise 2.
						if ( this.properties.mayRebootimmediate(install) )
							{
							if (!permittedToRebootNow())
								{
								strategy = 2;
								}
							}
						else
							{
							strategy = 3;
							}
						}
					else if ( properties.isRebootafter() )
						{
						if ( this.properties.mayRebootafter(install) )
							{
							if (!permittedToRebootNow())
								{
								strategy = 2;
								}
							}
						else
							{
							strategy = 3;
							}
						}
					else if ( properties.isReconfigimmediate() )
						{
						strategy = 3;
						}
					else if ( properties.isReconfigafter() )
						{
						strategy = 3;
						}
					else if ( properties.isInteractive() )
						{
						strategy = 3;
						}
					else if ( properties.isSingleuser() )
						{
						strategy = 3;
						}
					else if ( properties.isNonstandard() )
						{
						strategy = 3;
						}
					}
		       }	
           }
		
		// Debug output goes to stdout.
		if (debug)
			System.out.println("getStrategy() returns " + strategy);
			
		return strategy;
		}
	
	/**
	 * True if rebooting is allowed.
	 * @return boolean
	 */
	private boolean rebootIsPossible()
		{
		// Only the exact, case-sensitive string "true" enables reboot; a missing property counts
		// as false.
		return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
		}
	
	
	/**
	 * @return boolean (true only if the Reboot window has been configured to non zero values
	 * <i>and</i> it is allowed to reboot).
	 */
	private boolean permittedToRebootNow()
		{
		boolean permitted = false;

		boolean rebootIsPossible = rebootIsPossible();
		int rebootWindowDuration = 0;
		String rebootTime = properties.getProperty("patchpro.control.reboot.at.time");
		// A missing value or exactly "0:00-0:00" means no window; any other string counts as a
		// window, and its format is not checked.
		if ( rebootTime != null && rebootTime.compareTo("0:00-0:00") != 0 ) 
			{
			// Any value above zero will do; 2 only marks that a window is set.
			rebootWindowDuration = 2;
			}
		if (rebootIsPossible && rebootWindowDuration > 0)
			{
			permitted = true;
			}
		return permitted;
		}


	/**
	 *  Apply logic for pre-requisite check and modify the strategy to be returned.
	 *
	 * @param install - boolean, true if the strategy is to be returned for an install, false if it is to be returned for a remove
	 * @return boolean
	 */
	private boolean mustFail(boolean install, PatchProperties properties)
		{
		boolean result = false;

		// If removing a patch then fail if the patch is discontinued, a point patch or obsolete.
		if ( !install )
			{
			// Only a remove can fail here; for an install this always returns false.
			if ( properties.isDiscontinued() || properties.isPointpatch() || properties.isObsolete() )
				{
				result = true;
				}
			}
		return result;
		}
	} // end SunOSRmtT4PPSeagateFirmwareManipulator class
