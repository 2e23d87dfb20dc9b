/*
 * Handles the toolbar buttons, with each instance fixed to one action code. The install-all action
 * acts only when nothing is running: it queues every entry classified as an older installed
 * version and then starts the queue. Toggling remove mode and opening settings are likewise
 * refused while work is running.
 */
package app.updater;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import ca.velvavik.streamboxupdates.UpdatesActivity;

import java.util.ArrayList;
import java.util.Iterator;

/** Toolbar actions: 0 installs all updates, 1 goes back, 2 toggles remove
 *  mode, anything else opens the storage settings. */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final UpdatesActivity activity;

    public ActionClickListener(UpdatesActivity t, int a) { action = a; activity = t; }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                if (activity.currentItem == null) {
                    // Updates that need an uninstall first go last.
                    ArrayList<UpdateEntry> normal = new ArrayList<>();
                    ArrayList<UpdateEntry> uninstallFirst = new ArrayList<>();
                    Iterator<UpdateEntry> it = activity.listedItems.iterator();
                    while (it.hasNext()) {
                        UpdateEntry entry = it.next();
                        // Only installed entries with an older version (class 1) are queued;
                        // entries that are not installed or are up to date are skipped.
                        if (UpdateUtils.classifyUpdate(entry.info, entry.installedVersion) != 1) continue;
                        if (entry.info.needsUninstall) uninstallFirst.add(entry);
                        else normal.add(entry);
                    }
                    // Both lists keep the order of listedItems: with A (needs an uninstall), B
                    // and C, the queue becomes B, C, A.
                    it = normal.iterator();
                    while (it.hasNext()) activity.enqueueDownload(it.next());
                    it = uninstallFirst.iterator();
                    while (it.hasNext()) activity.enqueueDownload(it.next());
                    activity.processNextDownload();
                }
                break;
            case 1:
                activity.onBackPressed();
                break;
            case 2:
                // The toggle is refused mid-operation so the list is not rebuilt under a running
                // update or removal.
                if (activity.currentItem != null || activity.pendingItem != null) return;
                activity.removeMode = !activity.removeMode;
                activity.refreshList();
                break;
            default: {
                if (activity.currentItem != null) return;
                // Devices without an internal storage screen fall back to the general settings
                // screen.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                break;
            }
        }
    }
}
