package com.sun.patchpro.util;

import static org.junit.Assert.assertEquals;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;

import org.junit.Test;

/** GroupPatchBundleInstaller sends the group's done event once every host has ended. */
public class GroupPatchBundleInstallerTest {

    @Test
    public void anIgnoredAssociateCountsAsDone() throws Exception {
        Host primary = new Host();
        Host associate = new Host();
        associate.setAddress("127.0.0.2");
        associate.getSessionData().setIgnoreStatus(true);
        primary.addAssociate(associate);

        final int[] done = { 0 };
        GroupPatchBundleInstaller installer = new GroupPatchBundleInstaller(null);
        installer.addListener(new InstallPatchListener() {
            public void installPatchProgress(InstallPatchEvent e) {
            }

            public void installPatchDone(InstallPatchEvent e) {
                done[0]++;
            }

            public void installPatchFailed(InstallPatchEvent e) {
            }
        });
        // The primary host has no patches to install, so its installer ends at once.
        installer.install(primary);
        assertEquals(1, done[0]);
    }
}
