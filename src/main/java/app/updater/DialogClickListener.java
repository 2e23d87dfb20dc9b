/*
 * Handles the positive button of the two dialogs that ManifestParser builds. Kind 0 starts removal
 * of the listed packages. Any other kind switches to the home entry, installing or updating it
 * first when needed.
 */
package app.updater;

import android.content.DialogInterface;

import ca.velvavik.streamboxupdates.UpdatesActivity;

/** The cleanup (kind 0) and home-switch (kind 1) dialog buttons. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdatesActivity activity;

    public DialogClickListener(UpdatesActivity t, int k) { kind = k; activity = t; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.startRemoval();
                break;
            default:
                // The click is ignored while a download or install is running, so the queue in
                // progress is not disturbed.
                if (activity.currentItem != null) return;
                UpdateEntry home = activity.findHomeItem();
                if (home == null) return;

                // autoSwitch (go Home and finish after the removal) is set before either branch;
                // pendingSwitch (switch once the queue is empty) only when a download comes first.
                activity.autoSwitch = true;
                if (UpdateUtils.classifyUpdate(home.info, home.installedVersion) == 3) {
                    // Already installed and up to date: nothing to download.
                    activity.openHomeChooser();
                } else {
                    // Install or update it first.
                    activity.pendingSwitch = true;
                    activity.enqueueDownload(home);
                    activity.processNextDownload();
                }
                break;
        }
    }
}
