/*
 * Runs on its own thread, started by PostDownloadTask or by InstallResultReceiver after an
 * uninstall, and installs one entry through a PackageInstaller session. A plain download is
 * streamed in as base.apk. For a split archive, each listed entry is streamed out of the zip under
 * its own name, so the session receives all splits together. Committing hands the outcome to the
 * intent sender from buildDoneIntent, which InstallResultReceiver handles; only an exception
 * before that posts BackgroundTask kind 0 to report the failure.
 */
package app.updater;

import android.content.pm.PackageInstaller;
import android.os.Build;

import ca.velvavik.streamboxupdates.UpdatesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Writes the downloaded APK, or each APK of a split archive, into an install
 *  session and commits it. */
public final class InstallTask implements Runnable {
    public final UpdatesActivity activity;
    public final UpdateEntry entry;
    public final File apkFile;
    public final List<String> apkFiles;

    public InstallTask(UpdatesActivity a, UpdateEntry e, File f, List<String> files) {
        activity = a; entry = e; apkFile = f; apkFiles = files;
    }

    @Override
    public final void run() {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(entry.info.packageName);
            // The whole file length is used, which for a split archive is the zip's size rather
            // than the sum of its entries.
            params.setSize(apkFile.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the session asks not to require user action.
                InstallSessionHelper.disableUserAction(params);
            }

            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                if (apkFiles.isEmpty()) {
                    // Plain APK - write the file as base.apk.
                    try (InputStream in = new FileInputStream(apkFile);
                         OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        // fsync makes the written bytes durable before the stream closes and the
                        // session is committed.
                        session.fsync(out);
                    }
                } else {
                    // Split package - feed every listed apk inside as its own
                    // entry of the one session.
                    try (ZipFile zip = new ZipFile(apkFile)) {
                        Iterator<String> it = apkFiles.iterator();
                        while (it.hasNext()) {
                            String name = it.next();
                            ZipEntry apkEntry = zip.getEntry(name);
                            try (InputStream in = zip.getInputStream(apkEntry);
                                 OutputStream out = session.openWrite(name, 0, apkEntry.getSize())) {
                                byte[] buffer = new byte[65536];
                                int read;
                                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                                session.fsync(out);
                            }
                        }
                    }
                }
                // The commit happens only after all writes; the install result arrives later as a
                // broadcast, not from this call.
                session.commit(activity.buildDoneIntent().getIntentSender());
            } catch (IOException | RuntimeException e) {
                // A session that failed before its commit is abandoned, so that it doesn't stay
                // behind and count toward the installer's limit; the failure is reported below.
                session.abandon();
                throw e;
            } finally {
                // The session is closed whether the commit happened or an exception broke out of
                // the writes.
                session.close();
            }
            // Success returns here, so reaching the post below means an exception occurred.
            return;
        } catch (IOException | RuntimeException e) {
            // The session failed: report it on the main thread below.
        }
        // The failure is posted to mainHandler so that it is reported on the main thread.
        activity.mainHandler.post(new BackgroundTask(activity, entry, 0));
    }
}
