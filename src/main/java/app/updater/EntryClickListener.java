/*
 * Adds the clicked entry to the activity's download queue; if nothing is running it also starts
 * processing, otherwise the entry waits its turn.
 */
package app.updater;

import android.view.View;

import ca.velvavik.streamboxupdates.UpdatesActivity;

/** Click handler for an update row: queues the entry and starts it when
 *  nothing is running. */
public final class EntryClickListener implements View.OnClickListener {
    public final UpdatesActivity activity;
    public final UpdateEntry entry;

    public EntryClickListener(UpdatesActivity a, UpdateEntry e) { activity = a; entry = e; }

    @Override
    public final void onClick(View v) {
        if (activity.currentItem != null) {
            // Clicking the running entry again, or one already queued, adds no duplicate.
            if (activity.currentItem != entry && !activity.downloadQueue.contains(entry)) {
                activity.enqueueDownload(entry);
            }
        } else {
            activity.enqueueDownload(entry);
            activity.processNextDownload();
        }
    }
}
