package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;

import java.io.File;

/**
 * This class is responsible for updating the firmware image(s) on one or more SEAGATE drives belonging to a 6120 partner pair.
 *
 * @see Manipulator
 * @see Installable
 * @see SunOSRmtT4DiskDriveInstallerPrtl
 */

public class SunOSRmtT4PPSeagateFirmwareInstaller
	extends SunOSRmtT4DiskDriveInstallerPrtl
	{


	/**
	 * Constructor.
	 *
	 * @param manipulator   Enclosing Manipulator.
	 * @param properties    User properties.
	 * @throws InstallFailedException
	 */

	public SunOSRmtT4PPSeagateFirmwareInstaller( Manipulator manipulator, PatchProProperties properties )
		throws InstallFailedException
		{
		super( manipulator, properties );
		}


	/**
	 * Install a patch on the T4 partner pair.
	 */

	public void install()
		 {
		 // Four progress units: one after extraction, two during the install steps and one at the
		 // end.
		 initializeProgress( 0, 4 );

		 File extractedDir = null;

		 try
			{
			extractedDir = extractPatch();
			}

		 catch (Exception e)
			{
			log.printStackTrace(this, 2, e);
			// Code 57 is reported and the install stops without counting any more progress.
			issueFail( new PatchInstallFailedException( 57 ) );
			return;
			}

		 incrementProgress( 1 );

		 try
			{
			if (debug)
				{
				System.out.println("Apply disk drive command procedure for 6120 partner pair at " + manipulator.getHost().getAddress());
				// Two units at once, matching the two increments of the real path.
				incrementProgress( 2 );
				}

			else
				{
				// Set-up install
				getDiskDriveFirmwareImages(extractedDir);
				incrementProgress( 1 );

				// Upload image(s)
				uploadFirmwareImages( manipulator.getHost().getAddress() );
				incrementProgress( 1 );

				// Apply image
				applyDiskDriveFirmwareImage( manipulator.getHost().getAddress() );
				}
			}

		 catch (InteractiveSessionException ise)
			{
			log.printStackTrace(this, 2, ise);
			issueFail( new PatchInstallFailedException( ise.getMessage() ) );
			}

		 // This also runs after a failure, so the progress total is always reached.
		 incrementProgress( 1 );
		 }
	}
