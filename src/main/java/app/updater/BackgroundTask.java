/*
 * Dispatches by kind so that one Runnable type serves three jobs. Kind 1 and the manifest fetch
 * run on a worker thread and post their results to mainHandler as a PostDownloadTask or a
 * ManifestParser. Kind 0 is posted to the main thread by InstallTask to report a failed session.
 */
package app.updater;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/** Runs one of three jobs picked by kind: 0 reports a failed install,
 *  1 downloads and checks an update, anything else fetches the manifest. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final UpdatesActivity activity;
    public final Object payload;

    public BackgroundTask(UpdatesActivity t, Object p, int k) { kind = k; activity = t; payload = p; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The activity may have been destroyed while the session ran.
                if (!activity.isDestroyed()) {
                    activity.failWith((UpdateEntry) payload, R.string.failed_install);
                }
                break;
            }
            case 1: {
                UpdateEntry entry = (UpdateEntry) payload;
                // The cache name depends only on the package, so repeated downloads of one app use
                // the same path.
                File apkFile = new File(activity.getCacheDir(),
                        "update-" + entry.info.packageName + ".apk");
                // errorRes is preset so that an exception from downloadApk still reports a
                // download failure; a returned 0 means success.
                int errorRes = R.string.failed_download;
                try { errorRes = activity.downloadApk(entry, apkFile); }
                catch (IOException | NoSuchAlgorithmException ignored) {}
                ArrayList<String> apkFiles = new ArrayList<>();
                if (errorRes == 0) {
                    // Same pattern: if checkDownloadedApk throws, the result is the wrong-app
                    // error. apkFiles is handed to it, and if it stays empty, InstallTask treats
                    // the file as a single APK.
                    errorRes = R.string.failed_wrong_app;
                    try { errorRes = activity.checkDownloadedApk(entry, apkFile, apkFiles); }
                    catch (IOException | RuntimeException ignored) {}
                }
                // This is posted even on failure, so the main thread always receives the outcome
                // and can report errorRes.
                activity.mainHandler.post(
                        new PostDownloadTask(activity, apkFile, apkFiles, errorRes, entry));
                break;
            }
            default: {
                String payloadUrl = (String) payload;
                String manifestText = null;
                // A failed fetch leaves the text null, and ManifestParser reports that together
                // with the URL.
                try { manifestText = UpdatesActivity.fetchText(payloadUrl); } catch (IOException ignored) {}
                activity.mainHandler.post(new ManifestParser(activity, manifestText, payloadUrl));
                break;
            }
        }
    }
}
