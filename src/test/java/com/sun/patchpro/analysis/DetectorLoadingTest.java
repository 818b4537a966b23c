/*
 * Checks that the detectors jar passes the cache check. Then loads each class named in the jar's
 * detector list through DetectorClassLoader and requires that the loader itself defined the class.
 * Each class must also have a no-argument constructor and yield a RealizationDetector.
 */
package com.sun.patchpro.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The realization detectors come from the detectors jar of the sample patch repository
 * (stubs/make-repository.sh): its detector.list names them, DetectorClassLoader defines them.
 */
public class DetectorLoadingTest {

    private static final File JAR = new File("/var/patchrepo/Misc/detectors.jar");

    @Test
    public void everyListedDetectorLoadsFromTheJar() throws Exception {
        assertTrue(HostAnalyzer.isDetectorCacheValid(JAR));

        // The program's own classes hold the detectors too; this parent hides them.
        ClassLoader parent = new ClassLoader(HostAnalyzer.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing every name in the detectors package makes the parent fail, so loadClass
                // can only find the class in the jar, and the assertSame below proves that.
                if (name.startsWith("com.sun.patchpro.detectors.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        DetectorClassLoader loader = new DetectorClassLoader(JAR, parent);
        BufferedReader list = new BufferedReader(new InputStreamReader(
            loader.getResourceAsStream(HostAnalyzer.DETECTORLIST)));
        // The first line of the list is the number of names that follow, one per line; the loop
        // counts the names so the two can be compared.
        int count = Integer.parseInt(list.readLine().trim());
        int loaded = 0;
        for (String name; (name = list.readLine()) != null; loaded++) {
            Class<?> detector = loader.loadClass(name);
            assertSame(name, loader, detector.getClassLoader());
            assertTrue(name, detector.getDeclaredConstructor().newInstance() instanceof RealizationDetector);
        }
        // A positive count keeps an empty list, with a count of 0 and no names, from passing the
        // equality check.
        assertTrue(count > 0);
        assertEquals(count, loaded);
    }
}
