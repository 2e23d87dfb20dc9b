/*
 * Receives the status broadcast for every uninstall and install session this code starts, and
 * routes it by the activity's state fields, checked in order. The order is: a request for user
 * confirmation, a batch removal in progress (currentRemovalPackage), a single row removal
 * (pendingItem), and then the current update. For the update, uninstallingFirst marks the result of
 * the uninstall started by PostDownloadTask, after which the install thread is launched with the
 * file and split list kept on the activity. Any other result is the install's own, which either
 * advances the queue or reports a failure.
 */
package app.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import ca.velvavik.streamboxupdates.R;
import ca.velvavik.streamboxupdates.UpdatesActivity;

public final class InstallResultReceiver extends BroadcastReceiver {
    public final UpdatesActivity activity;

    public InstallResultReceiver(UpdatesActivity a) { activity = a; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        // The system needs the user to confirm. The confirmation screen is launched and the final
        // status arrives in a later broadcast, so no state changes here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }

        // A batch removal is running: a failed status, or a package that is
        // still installed, is recorded before going on to the next one.
        if (activity.currentRemovalPackage != null) {
            // A getVersionCode result of 0 or more means the package is still present, so even a
            // reported success is recorded in keptPackages when the package remains.
            if (status != PackageInstaller.STATUS_SUCCESS
                    || activity.getVersionCode(activity.currentRemovalPackage) >= 0) {
                activity.keptPackages.add(activity.currentRemovalPackage);
            }
            activity.removeNext();
            return;
        }

        // pendingItem is cleared first so that another removal can be clicked once this result is
        // shown.
        if (activity.pendingItem != null) {
            PackageRemoval target = activity.pendingItem;
            activity.pendingItem = null;
            // Success is judged by whether the package is still installed, not by the status code.
            boolean removed = activity.getVersionCode(target.packageName) < 0;
            // Leave remove mode once nothing is left to remove.
            if (activity.getRemovableApps().isEmpty()) activity.removeMode = false;
            activity.updateStorageInfo();
            activity.refreshList();
            activity.statusView.setVisibility(View.VISIBLE);
            activity.statusView.setText(activity.getString(
                    removed ? R.string.remove_done : R.string.remove_kept, target.label));
            return;
        }

        UpdateEntry entry = activity.currentItem;
        if (entry == null) return;

        // uninstallingFirst is reset before acting, so the next broadcast, from the install, takes
        // the else branch.
        if (activity.uninstallingFirst) {
            boolean success = (status == PackageInstaller.STATUS_SUCCESS);
            activity.uninstallingFirst = false;
            if (success) {
                entry.statusView.setText(R.string.action_installing);
                new Thread(new InstallTask(activity, entry, activity.apkFile, activity.pendingFiles),
                        "updates-install").start();
            } else {
                activity.failWith(entry, R.string.failed_uninstall);
            }
        } else {
            // The system's message is used for failure codes not listed below, falling back to the
            // generic install failure text.
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                // Installed: drop the downloaded file and go on with the queue.
                activity.discardApkFile();
                activity.processNextDownload();
            } else {
                switch (status) {
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                        activity.failWith(entry, R.string.failed_cancelled); break;
                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                        activity.failWith(entry, R.string.failed_conflict); break;
                    case PackageInstaller.STATUS_FAILURE_STORAGE:
                        activity.failWith(entry, R.string.failed_space); break;
                    default:
                        activity.failItem(entry,
                                message != null ? message
                                                : activity.getString(R.string.failed_install));
                        break;
                }
            }
        }
    }
}
