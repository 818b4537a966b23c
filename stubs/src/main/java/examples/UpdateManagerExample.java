// Example only, not product code: runs the Update Manager helpers of com.sun.swup.client.common
// on this host. UpdateMgrUtil reads the zone and, through "smpatch get", the patch set and patch
// source that name the analysis result; LocalCache copies that result into the user's local
// cache ($HOME/.softwareupdate/<asset id or host id>/); NAUtils starts the notification agent
// (swupnot), disables it (which stops it), enables it (which starts it again) and tells its state.
package examples;

import com.sun.swup.client.common.LocalCache;
import com.sun.swup.client.common.NAUtils;
import com.sun.swup.client.common.UpdateMgrUtil;

/**
 * Usage: UpdateManagerExample info | cache | start | disable | enable | status
 */
public class UpdateManagerExample {
    public static void main(String[] args) {
        String command = args.length > 0 ? args[0] : "info";
        if (command.equals("info")) {
            System.out.println("global zone: " + UpdateMgrUtil.isRunningInGlobalZone());
            String patchSet = UpdateMgrUtil.getCollectionName();
            System.out.println("patch set: " + patchSet);
            if (patchSet != null) {
                System.out.println("analysis result: " + UpdateMgrUtil.getInstance().getStoredDataFile(patchSet));
            }
        } else if (command.equals("cache")) {
            LocalCache.initInfo(false);
            LocalCache.refreshFQNewAnalysisFile(false);
            if (LocalCache.getFullyQualifiedNewAnalysisFile(false) == null) {
                System.out.println("no analysis result: smpatch gives no patch set or patch source");
                System.exit(1);
            }
            int rc = LocalCache.saveAnalysisResult(false);
            System.out.println("copied " + LocalCache.getFullyQualifiedNewAnalysisFile(false) + " to "
                + LocalCache.getFullyQualifiedSaveAnalysisFile(false) + ": " + (rc == 0 ? "ok" : "failed"));
            System.exit(rc);
        } else if (command.equals("start")) {
            NAUtils.startNotApp(false);
        } else if (command.equals("disable")) {
            NAUtils.disableNotApp(false);
        } else if (command.equals("enable")) {
            NAUtils.enableNotApp(false);
        } else if (command.equals("status")) {
            System.out.println("notifier enabled: " + NAUtils.isNotAppEnabled(false));
            System.out.println("local cache: " + NAUtils.getFullyQualifiedLocalCachePath(false));
            System.out.println("notifier running: " + NAUtils.isNotAppRunning(false));
        } else {
            System.err.println("usage: UpdateManagerExample info | cache | start | disable | enable | status");
            System.exit(2);
        }
    }
}
