/*
 * Each test gives a fresh, empty Host to one scanner and calls its run method directly, with null
 * as the second constructor argument. The test then checks what the scanner added to the host:
 * applied patch IDs, packages with their exact versions, or the memory size, the driver names and
 * the boot firmware version.
 */
package com.sun.patchpro.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;

import org.junit.Test;

/**
 * The base data scanners that SunOSBaseData runs, each on the output of its command on the
 * installed sample host (stubs/solaris/install.sh): showrev -p, pkginfo -l and prtconf.
 */
public class SolarisScannersTest {

    @Test
    public void patchScannerAddsTheAppliedPatches() throws Exception {
        Host host = new Host();
        new SolarisPatchScanner(host, null).run();
        assertTrue(host.hasExactPatchID(new PatchID("119254-50")));
        assertTrue(host.hasExactPatchID(new PatchID("120900-04")));
        // The sample host lacks this patch ID, so hasExactPatchID must report it absent.
        assertFalse(host.hasExactPatchID(new PatchID("900101-01")));
    }

    @Test
    public void patchScannerReadsTheAlternateCommandWhenThePrimaryCannotStart() throws Exception {
        PatchProProperties properties = PatchProProperties.getInstance();
        // The primary command is pointed at a path that cannot be started, so any patches found
        // can only come from the alternate command. The finally block puts back the usual value
        // because the instance from getInstance is shared with the other tests.
        properties.setProperty("SunOS.command.get.patch.data", "/nonexistent/showrev -p");
        Host host = new Host();
        try {
            new SolarisPatchScanner(host, null).run();
        } finally {
            properties.setProperty("SunOS.command.get.patch.data", "/usr/bin/showrev -p");
        }
        assertTrue(host.hasExactPatchID(new PatchID("119254-50")));
    }

    @Test
    public void packageScannerAddsThePackagesWithTheirVersions() {
        Host host = new Host();
        new SolarisPackageScanner(host, null).run();
        assertTrue(host.hasExactSoftwarePackage(new SoftwarePackage("SUNWmcon", "2.2,REV=2004.10.08.04.07")));
        assertTrue(host.hasExactSoftwarePackage(new SoftwarePackage("SUNWppro", "2.3.1")));
        // The match uses the whole version string, so "2.3" does not match the installed "2.3.1".
        assertFalse(host.hasExactSoftwarePackage(new SoftwarePackage("SUNWppro", "2.3")));
    }

    @Test
    public void prtconfScannerReadsMemoryDriversAndBootFirmware() {
        Host host = new Host();
        new SolarisPrtconfScanner(host, null).run();
        assertEquals(2048, host.getMemorySizeMegabytes());
        assertTrue(host.hasDriver("SUNW,UltraSPARC-IIIi"));
        assertTrue(host.hasDriver("pci"));
        // This name is expected to be missing from the driver set that the scanner built from the
        // prtconf output.
        assertFalse(host.hasDriver("memory-controller"));
        assertEquals("4.22.33", host.getBootFirmware().toString());
    }
}
