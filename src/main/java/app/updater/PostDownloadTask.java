/*
 * Runs on the main thread after BackgroundTask's download step and decides the next stage. It
 * drops the file if the activity is gone, reports the error resource, starts an uninstall that
 * InstallResultReceiver later follows with the install, or starts InstallTask on a new thread. The
 * file and the split list are stored on the activity first, so the receiver can pick them up again
 * after an uninstall.
 */
package app.updater;

import android.content.pm.PackageInstaller;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Runs on the main thread after a download: reports a failure, removes the
 *  old app first, or hands off to the install thread. */
public final class PostDownloadTask implements Runnable {
    public final UpdatesActivity activity;
    public final File apkFile;
    public final List<String> apkFiles;
    public final int errorRes;
    public final UpdateEntry entry;

    public PostDownloadTask(UpdatesActivity a, File f, ArrayList<String> files, int err, UpdateEntry e) {
        activity = a; apkFile = f; apkFiles = files; errorRes = err; entry = e;
    }

    @Override
    public final void run() {
        // These are stored before the checks below because InstallResultReceiver reads apkFile and
        // pendingFiles to start the install once the uninstall succeeds.
        activity.apkFile = apkFile;
        activity.pendingFiles = apkFiles;
        if (activity.isDestroyed()) {
            // The activity is gone: drop the downloaded file.
            activity.discardApkFile();
            return;
        }
        if (errorRes != 0) {
            activity.failWith(entry, errorRes);
            return;
        }
        // The old app is removed first only when it is installed (non-negative stored version) and
        // the manifest marks it as needing an uninstall. uninstallingFirst tells the receiver that
        // the next result belongs to this uninstall.
        if (entry.info.needsUninstall && entry.installedVersion >= 0) {
            activity.uninstallingFirst = true;
            entry.statusView.setText(R.string.action_removing);
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            installer.uninstall(entry.info.packageName, activity.buildDoneIntent().getIntentSender());
            return;
        }
        entry.statusView.setText(R.string.action_installing);
        // Writing the session does file I/O, so it runs off the main thread.
        new Thread(new InstallTask(activity, entry, apkFile, apkFiles),
                "updates-install").start();
    }
}
