package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detects the single known version of Software.WebConsoleInfrastructure; each index in the
 * applicable array must match the position of its version string in the initialize call.
 */
public class Software_WebConsoleInfrastructureDetector
   extends RealizationDetectorPrtl
{
   /**
    * Analyzes a given host to determine its realization(s).
    * In this case, the detector has a single test to determine whether or not
    * the required web console packages are installed.
    * If the test is true then the detector will perform additional verification steps.
    *
    * @param host The RestrictedHost to be analyzed.
    */
   public void analyze(RestrictedHost host)
      throws DetectorFailedException
   {
      // Hosts that are not SunOS are left without any realization and no exception is raised.
      if (host.isOperatingSystem("SunOS"))
      {
         try
         {
            // There is one test per realization
            boolean[] applicable = new boolean[VERSION_COUNT];

            // Test for "version 2.2"
            if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWmcon", "2.2,REV=2004.10.08.04.07")) &&
                host.hasExactSoftwarePackage(new SoftwarePackage("SUNWmctag", "2.2,REV=2004.10.08.04.07")))
            {
               // Both packages must match this exact version and revision string; a newer revision
               // of either one leaves the realization unflagged.
               applicable[VERSION_2_2] = true;
            }

              // Verify realizations
            for (int i = 0; i < VERSION_COUNT; i++)
            {
               if (applicable[i])
               {
                  // The index i is used directly against applicableRealizations, so VERSION_2_2
                  // must equal the position of "2.2" in the constructor's version array.
                  Realization realization = (Realization)applicableRealizations.elementAt(i);
                  host.verifyRealization(realization);
                  // Alternatively, a detector may add an SHCObject directly to a
                  // realization which may then perform additional verification
                  // steps in its addObject method using this host.
               }
            }
         }
         catch (NoSuchRealizationException x)
         {
            // This can only happen if someone deleted or modified the realizations
            // in some way while the detector was running.
            throw new DetectorFailedException(x.getMessage());
         }
      }
   }


   /**
    * See RealizationDetectorPrtl comments for more on how to implement
    * the constructor and analyze method.
    */
   public Software_WebConsoleInfrastructureDetector()
      throws DetectorFailedException
   {
      // Initialize the detector with the realization's identifier and its known versions.
      super.initialize("Software.WebConsoleInfrastructure", new String[]
         {
            "2.2"
         });

      // Initialize the message that will be reported during the analysis phase.
      statusMessage = new String("Looking for Software.WebConsoleInfrastructure...");
   }

   // Constants used by this class
   private final int VERSION_2_2 = 0;

   /**
    * VERSION_COUNT sizes the applicable array, so it must stay one past the highest version index.
    */
   private final int VERSION_COUNT = VERSION_2_2 + 1;
}
