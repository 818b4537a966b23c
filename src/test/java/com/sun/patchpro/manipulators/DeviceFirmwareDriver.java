package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

/**
 * Runs one device firmware patch through the program as "smpatch update" does: the model
 * analyzes the sample host (its devices come from the StorADE inventory), then installs the patch
 * on the host ("host") or on the associate at the given address alone, through
 * GroupPatchBundleInstaller and the patch's manipulator; with "remove" the manipulator's remover
 * then takes it back. Prints "installed" or "install failed: <message>", the revisions that the
 * device stand-in keeps (its state file), then "removed" or
 * "remove failed: <message>". Usage: DeviceFirmwareDriver host|address patch-id [remove]
 */
public class DeviceFirmwareDriver implements PatchProListener {
    /**
     * Set by the listener callbacks on the model's thread while main polls it, so it must be
     * volatile.
     */
    private volatile boolean done;

    public void patchproDone(PatchProEvent e) { done = true; }
    public void patchproFailed(PatchProEvent e) { done = true; }
    public void patchproProgress(PatchProEvent e) { }

    public static void main(String[] args) throws Exception {
        String where = args[0], id = args[1];
        new PatchProAccessor();
        PatchProModel model = (PatchProModel) PatchProAccessor.getPatchPro();
        DeviceFirmwareDriver d = new DeviceFirmwareDriver();
        model.addListener(d);
        // The analysis runs asynchronously; done or failed both end the wait.
        model.assessNeededPatches();
        while (!d.done) Thread.sleep(200);

        // The target stays the primary unless an associate's address equals the first argument.
        Host primary = (Host) model.getHost(), target = primary;
        Patch patch = model.getPatch(new PatchID(id));
        PatchListImpl one = new PatchListImpl();
        one.addAndSelectIPatch(findNeeded(primary.getSessionData().getPatchesRequired(), id, patch));
        Enumeration e = primary.getAssociates();
        while (e.hasMoreElements()) {
            Host a = (Host) e.nextElement();
            PatchListImpl list = new PatchListImpl();
            if (a.getAddress().equals(where)) {
                list.addAndSelectIPatch(findNeeded(a.getSessionData().getPatchesRequired(), id, patch));
                target = a;
            }
            // Every associate's required list is replaced, and it is left empty unless that
            // associate is the target, so the install touches only the target.
            a.getSessionData().setPatchesRequired(list);
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "devicefw." + id);
        dir.mkdirs();
        File jar = new File(dir, id + ".jar");
        // REPLACE_EXISTING lets reruns reuse the same directory.
        Files.copy(new File("/var/patchrepo/" + id + ".jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Reset before the install, or the wait below would return at once.
        d.done = false;
        // For an associate target the primary gets an empty list; the patch reaches the associate
        // through its session data set above.
        model.installPatches(target == primary ? one : new PatchListImpl(), dir);
        while (!d.done) Thread.sleep(200);
        // installed: on the installed list; failed: on a list of failures, with the reason
        String failure = null;
        // List 9 means installed and lists 6 to 8 mean a failure. The last list holding the patch
        // wins. A patch on none of them is reported as installed.
        for (int listID = 6; listID <= 9; listID++) {
            PatchList list = target.getSessionData().getPatchList(listID);
            for (int i = 0; list != null && i < list.size(); i++)
                if (list.getPatchAt(i).getPatchID().getPatchID().equals(id))
                    failure = listID == 9 ? null : "" + list.getErrorAt(i);
        }
        System.out.println(failure == null ? "installed" : "install failed: " + failure);
        // the firmware revisions the device stand-in keeps, after the install
        for (String line : Files.readAllLines(new File("/var/opt/SUNWstade/DATA/devices.properties").toPath()))
            if (line.indexOf("evision=") != -1 || line.indexOf("Version=") != -1)
                System.out.println(line);

        if (args.length > 2 && args[2].equals("remove")) {
            // The jar is put back so the remover finds it in dir, whatever the install left there.
            Files.copy(new File("/var/patchrepo/" + id + ".jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Manipulator m = (Manipulator) patch.getPatchContents().getManipulator(dir, primary,
                    target == primary ? null : target, null, null);
            Remover r = (Remover) m.getRemover();
            r.run();
            System.out.println(r.getFailure() == null ? "removed" : "remove failed: " + r.getFailure().getMessage());
        }
        // Ends the process even if the model's threads are still running.
        System.exit(0);
    }

    /** The patch as the analysis listed it (with its realizations' components), else as the database has it. */
    private static IPatch findNeeded(PatchList list, String id, Patch patch) throws Exception {
        // The analysis' entry is preferred. The database patch is used only when the list is null
        // or lacks the ID.
        for (int i = 0; list != null && i < list.size(); i++)
            if (list.getPatchAt(i).getPatchID().getPatchID().equals(id))
                return list.getIPatchAt(i);
        return new IPatch(patch);
    }
}
