/*
 * Checks a SunOS host for package SUNWunhlp at exactly version 3.0.0 and, if present, verifies the
 * 3.0 realization on the host; analyze fills one flag per version and verifies the realization at
 * each flagged index.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class Unity_OnlineHelpDetector extends RealizationDetectorPrtl{

  /**
   * Indexes both found and applicableRealizations, so it matches the position of "3.0" in the
   * array passed to initialize.
   */
  final private int VERSION_3_0 = 0;
  final private int VERSION_COUNT = 1;

  public Unity_OnlineHelpDetector() throws DetectorFailedException {
    initialize("Unity.OnlineHelp", new String[] {"3.0", });
    statusMessage = new String(
	"Looking for Unity.OnlineHelp...");
  };

  public void analyze(RestrictedHost host) throws DetectorFailedException {
    // Any other operating system returns at once, verifying nothing.
    if (!host.isOperatingSystem("SunOS")) {
      return;
    }

    try {
      boolean[] found = new boolean[VERSION_COUNT];

      if (host.hasExactSoftwarePackage(new SoftwarePackage(
	"SUNWunhlp", "3.0.0"))) {
	found[VERSION_3_0] = true;
      }

      for (int i = 0; i < VERSION_COUNT; i++) {
        if (found[i] == true) {
          host.verifyRealization((Realization) applicableRealizations.elementAt(i));
        }
      }

    } catch (NoSuchRealizationException exception) {
      // Only the message of the missing-realization exception is carried into the detector
      // failure.
      throw new DetectorFailedException(exception.getMessage());
    }
  }
}
